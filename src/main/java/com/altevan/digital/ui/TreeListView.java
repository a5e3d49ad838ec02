package com.altevan.digital.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * <BR>Class: TreeListView
 * <BR>Description: ListView class for relayout of cursor data; the list twin of TreeGridView.
 */
public class TreeListView extends ListView {

    public TreeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void relayout() {
        // Fast scroll is switched on again with every relayout.
        super.setFastScrollEnabled(true);
        int width = getWidth(),
                height = getHeight();
        // Passing an unchanged size as the old size makes the list lay itself out again at its
        // current dimensions.
        super.onSizeChanged(width, height, width, height);
    }
}
