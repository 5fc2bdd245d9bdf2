/*
 * A RecyclerView that drops its adapter when it is removed from its window, passing true to
 * swapAdapter so the existing item views are removed and recycled.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        // The base detach runs first, then the adapter is cleared, so after a reattach the list
        // stays empty until an adapter is set again.
        super.onDetachedFromWindow();
        //swap out the adapter when detached
        swapAdapter(null, true);
    }
}
