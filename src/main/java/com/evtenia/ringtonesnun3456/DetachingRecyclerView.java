/*
 * A RecyclerView that drops its adapter when it leaves the window, so a detached list no longer
 * holds the adapter or its item views.
 */
package com.evtenia.ringtonesnun3456;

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
		super.onDetachedFromWindow();

		// Passing null with true removes and recycles the current item views and leaves the view
		// with no adapter.
		swapAdapter(null, true);
	}
}
