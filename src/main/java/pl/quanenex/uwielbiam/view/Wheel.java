/*
 * A ListView that snaps rows to its top edge once scrolling stops. It listens to its own
 * scrolling: onScroll keeps the first visible row, and on idle it aligns either that row or the
 * next to the top, then stores the row under the view's centre.
 */
package pl.quanenex.uwielbiam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

import pl.quanenex.uwielbiam.R;

public class Wheel extends ListView implements AbsListView.OnScrollListener {

	int firstItem;
	/**
	 * Number of equal slots the view height is split into; only the snap check uses it.
	 */
	private int itemsDisplayed = 3;
	private int currentCenter;
	private boolean adjusting = false;

	public Wheel(Context context) {
		super(context);
		init();
	}

	public Wheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Wheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public int getItemsDisplayed() {
		return itemsDisplayed;
	}

	public void setItemsDisplayed(int itemsDisplayed) {
		this.itemsDisplayed = itemsDisplayed;
	}

	private void init() {
		setOnScrollListener(this);
		setDividerHeight(0);
		setScrollingCacheEnabled(false);
		setBackgroundDrawable(getContext().getResources().getDrawable(
				R.drawable.wheel_bg));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		firstItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			Log.i("scrollStateChanged", "Idle");
			if (adjusting) {
				adjusting = false;
			} else {
				// Snap to the item that covers the middle of the top slot
				int checkHeight = getHeight() / (itemsDisplayed * 2);
				int indexAtCheckHeight = pointToPosition(
						(getWidth() / 2),
						checkHeight);
				// The first row still covers that point, so it is at most half scrolled off and
				// stays; otherwise the next row snaps up.
				if (indexAtCheckHeight == firstItem) {
					setSelectionFromTop(firstItem, 0);
				} else {
					setSelectionFromTop(firstItem + 1, 0);
				}
				// pointToPosition gives INVALID_POSITION (-1) when no row lies at the centre.
				setCurrentCenter(pointToPosition(
						(getWidth() / 2),
						(getHeight() / 2)));
			}
		}
	}

	public int getCurrentCenter() {
		return currentCenter;
	}

	public void setCurrentCenter(int currentCenter) {
		this.currentCenter = currentCenter;
	}
}
