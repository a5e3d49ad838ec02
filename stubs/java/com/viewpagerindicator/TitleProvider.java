// Stand-in for ViewPagerIndicator 2.x's TitleProvider (an apklib that no registry here serves as a jar).
// Only the one member app.BookListFragmentAdapter implements: the title shown for a pager page.
package com.viewpagerindicator;

public interface TitleProvider {
    String getTitle(int position);
}
