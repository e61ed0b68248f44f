/*
 * Retries view background loads that ran out of memory. loadViewBackgroundResource queues each
 * failed view and resource pair; checkOutOfMemory or sendLoadResourceDelayMessage schedule the
 * handler, which retries the oldest pair after 500 ms and the rest at 100 ms intervals while the
 * queue is non-empty. releaseResourcesInView frees backgrounds and image bitmaps in a whole view
 * tree.
 */
package com.belneza.connect;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class OutOfMemoryManager {

	public static final int OUT_OF_MEMORY_MSG = 1;
	public static final int OUT_OF_MEMORY_TIMER = 500;
	public static final int OUT_OF_MEMORY_FAST_TIMER = 100;

	private ArrayList<ViewAndResource> mOutOfMemoryList = new ArrayList<ViewAndResource>();
	private Handler mOutOfMemoryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == OUT_OF_MEMORY_MSG) {

				if (mOutOfMemoryList.size() > 0) {

					// A retry that fails again is appended before the remove, so removing index 0
					// still drops the pair just retried.
					ViewAndResource info = mOutOfMemoryList.get(0);
					loadViewBackgroundResource(info.getView(),
							info.getResource());
					mOutOfMemoryList.remove(0);

					if (mOutOfMemoryList.size() > 0) {
						mOutOfMemoryHandler.sendEmptyMessageDelayed(
								OUT_OF_MEMORY_MSG, OUT_OF_MEMORY_FAST_TIMER);
					}
				}
			}
		}

	};

	public void checkOutOfMemory() {

		if (mOutOfMemoryHandler != null) {
			if (mOutOfMemoryList.size() > 0) {
				mOutOfMemoryHandler.sendEmptyMessageDelayed(OUT_OF_MEMORY_MSG,
						OUT_OF_MEMORY_TIMER);
			}
		}
	}

	public void sendLoadResourceDelayMessage() {

		if (mOutOfMemoryHandler != null) {
			// Schedules even with an empty queue; the handler then does nothing.
			mOutOfMemoryHandler.sendEmptyMessageDelayed(OUT_OF_MEMORY_MSG,
					OUT_OF_MEMORY_TIMER);
		}
	}

	public boolean loadViewBackgroundResource(View view, int resource) {

		boolean bLoad = true;
		try {
			view.setBackgroundResource(resource);
		} catch (java.lang.OutOfMemoryError e) {
			mOutOfMemoryList.add(new ViewAndResource(view, resource));
			bLoad = false;
		}
		return bLoad;
	}

	/**
	 * Walks children before the parent, clearing every background in the tree and the bitmap of
	 * each ImageView.
	 */
	public static void releaseResourcesInView(View view) {
		if (view != null) {
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				int count = group.getChildCount();
				for (int index = 0; index < count; index++)
					releaseResourcesInView(group.getChildAt(index));
			}
			view.setBackgroundResource(0);
			if (view instanceof ImageView) {
				((ImageView) view).setImageBitmap(null);
			}
		}
	}

	private class ViewAndResource {
		private View view;
		private int resource;

		public ViewAndResource(View view, int resource) {
			this.view = view;
			this.resource = resource;
		}

		private View getView() {
			return view;
		}

		private int getResource() {
			return resource;
		}
	}
}
