/*
 * Sets the column count of a grid: on wide screens it chooses the count whose column width is
 * closest to the screen width divided by the count given at construction, and on narrow screens it
 * keeps that count. The count is recomputed when the grid is attached to a RecyclerView; if the
 * view has no width yet, a one-shot global layout listener recomputes it after layout. The
 * RecyclerView is held weakly and cleared on detach.
 */
package com.ixlerel.dev6842.app631074;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Empty while detached, in which case computeSpanCount returns the base count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
	protected int spanCount;
	protected final int initialSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		initialSpanCount = spanCount;
	}
	
	/**
	 * Example: screen 1200 and base 3 give a target width of 400. With a recycler 1600 wide, 3
	 * columns give 533 (diff 133), 4 give 400 (diff 0) and 5 give 320 (diff 80); the diff grows,
	 * so the result is 4. At most nine counts are tried, and equal diffs keep the earlier count.
	 * The base count must not be zero.
	 */
	protected final int computeSpanCount(int initialSpanCount) {
		RecyclerView recycler = recyclerRef.get();
		if (recycler == null) return initialSpanCount;
		if (recycler.getWidth() == 0) {
			// very early on, the recycler's width won't be set up
			// make sure that it will be
			recycler.getViewTreeObserver().addOnGlobalLayoutListener(
				new SpanCountListener(recycler));
			return initialSpanCount;
		}
		Context context = recycler.getContext();
		if (ThemeUtils.isWideScreen(context)) {
			// wide screen - compute optimal span count
			int recyclerWidth = recycler.getWidth();
			int screenWidth = ThemeUtils.getScreenWidth(context);
			int optimalColumnWidth = screenWidth / initialSpanCount;
			int finalSpanCount = initialSpanCount;
			int smallestDiff = Integer.MAX_VALUE;
			int currentDiff = Integer.MAX_VALUE;
			for (int addCount = 0; addCount < 9; addCount++) {
				int currentTestSpanCount = initialSpanCount + addCount;
				currentDiff = Math.abs(recyclerWidth / currentTestSpanCount - optimalColumnWidth);
				if (currentDiff < smallestDiff) {
					smallestDiff = currentDiff;
					finalSpanCount = currentTestSpanCount;
				} else if (currentDiff > smallestDiff) {	// we have ideal span count
					return finalSpanCount;
				}
			}
			return finalSpanCount;
		} else {
			// narrow screen -- return the initial span count and leave
		}
		return initialSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<> (view);
		// The count given at construction is the base, so a recompute never builds on its last result.
		setSpanCount(computeSpanCount(initialSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<> (null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The listener removes itself first so it runs only once, after the first layout
				// gives the view a width.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			// The cast requires that the view still uses a GridLayoutManager when layout
			// completes.
			layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
		}

	}

}
