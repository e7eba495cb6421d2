/*
 * Extends RecyclerView only to drop its adapter when the view is detached from its window; the
 * constructors pass straight through.
 */
package com.dormevan.songs.lasthits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true also removes and recycles the current
        // item views along with the adapter.
        swapAdapter(null, true);
    }

}
