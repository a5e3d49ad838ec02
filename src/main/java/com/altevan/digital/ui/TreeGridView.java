/*
 * Extends GridView with a relayout call that replays the size-change layout at the current size,
 * and a measure step that, when a BookCursorAdapter's cursor is closed, asks the adapter's
 * FlatFragment to init its loader and installs that fragment's adapter before measuring.
 */
package com.altevan.digital.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import app.adapter.BookCursorAdapter;
import app.fragment.base.FlatFragment;

/**
 * <BR>Class: TreeGridView
 * <BR>Description: GridView class for relayout of cursor data.
 */
public class TreeGridView extends GridView {

    public TreeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void relayout() {
        super.setFastScrollEnabled(true);
        // Passing the current width and height as both the new and old sizes redoes size-dependent
        // layout without a real resize.
        int width = getWidth(),
                height = getHeight();
        super.onSizeChanged(width, height, width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter adapter = getAdapter();

        if (adapter instanceof BookCursorAdapter) {
            BookCursorAdapter bookCursorAdapter = (BookCursorAdapter) adapter;
            // reload the data and swap in a fresh adapter once the cursor has been closed
            if (bookCursorAdapter.getCursor() != null && bookCursorAdapter.getCursor().isClosed()) {
                FlatFragment flatFragment = bookCursorAdapter.getCursorData();
                flatFragment.initLoader();

                setAdapter(flatFragment.getAdapter());
            }
        }

        // Runs after any adapter swap, so the measure pass uses the newly set adapter.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
