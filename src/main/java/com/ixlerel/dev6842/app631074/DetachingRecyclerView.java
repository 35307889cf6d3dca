/*
 * A RecyclerView that drops its adapter whenever it is detached from a window, so a removed list
 * no longer keeps its adapter or item views attached.
 */
package com.ixlerel.dev6842.app631074;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with true recycles the existing item views first.
        swapAdapter(null, true);
    }

}
