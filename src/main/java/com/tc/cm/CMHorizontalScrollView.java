/*
 * Shows one card per gallery entry in a horizontal row inside a scroll view, and turns free
 * scrolling into paging. initDatas builds the cards so each fills one page, then resets to the
 * first card. When the finger lifts or the touch is cancelled, onTouchEvent picks a target page
 * from how far the scroll moved off the current page and smooth-scrolls there. onSizeChanged
 * resizes the cards and re-aligns the row to the current page. All three paths go through
 * setCurrent, which updates currentIndex and notifies the page listener only when the index
 * actually changes.
 */
package com.tc.cm;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.view.TCImageView;

import java.util.ArrayList;

/**
 * The bottom gallery's strip of POI cards, one card per page of the view's width. A drag settles
 * on the nearest page, or the next one in the drag's direction; each new current card is
 * reported.
 */
public class CMHorizontalScrollView extends HorizontalScrollView {

	public interface CurrentImageChangeListener {
		void onCurrentImgChanged(int position, View viewIndicator);
	}

	/**
	 * which: index of the current card; pre: its number counted from 1; currentView: the card.
	 */
	public interface CurrentPageChangeListener {
		void onPageChanged(int which, int pre, View currentView);
	}

	/**
	 * pos: index into the list given to initDatas.
	 */
	public interface OnItemClickListener {
		void onItemClick(View v, int pos);
	}

	// a drag of more than this part of a page turns the page
	private static final float PAGE_TURN_FRACTION = 0.2f;

	/**
	 * Sole child of the scroll view; each card is one of its children, so a child index equals the
	 * card's list position.
	 */
	private LinearLayout container;
	/**
	 * Index of the page last reported; it is -1 right after initDatas, so the following
	 * setCurrent(0) always reports.
	 */
	private int currentIndex;
	private CurrentPageChangeListener pageChangeListener;
	private OnItemClickListener onItemClickListener;

	public CMHorizontalScrollView(Context context) {
		this(context, null);
	}

	public CMHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		// A WRAP_CONTENT width lets the row grow to the sum of the card widths, which is what
		// makes it scrollable.
		addView(container, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setPageChangeListener(CurrentPageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Replaces the cards with one per entry (cover, name, prices, coupon mark when important) and
	 * goes back to the first, reporting it.
	 */
	public void initDatas(Context context, ArrayList<CMBottomGallery.GalleryData> galleryDatas) {
		container.removeAllViews();
		scrollTo(0, 0);
		LayoutInflater inflater = LayoutInflater.from(context);
		int pageWidth = getPageWidth();
		for (int i = 0; i < galleryDatas.size(); i++) {
			CMBottomGallery.GalleryData galleryData = galleryDatas.get(i);
			View item = inflater.inflate(R.layout.layout_bottom_gallery_item, container, false);
			// Card width plus its horizontal margins equals one page, so page n starts at scrollX
			// n * pageWidth; onTouchEvent and onSizeChanged rely on that offset.
			item.getLayoutParams().width = pageWidth - getMarginWidth(item);
			((TCImageView) item.findViewById(R.id.tc_bottom_gallery_item_img)).setImageURL(galleryData.coverUrl);
			item.findViewById(R.id.cm_coupon).setVisibility(galleryData.important > 0 ? View.VISIBLE : View.GONE);
			TextView lowestPriceText = (TextView) item.findViewById(R.id.cm_bottom_gallery_item_lowest_price_text);
			TextView listPriceText = (TextView) item.findViewById(R.id.cm_bottom_gallery_item_list_price_text);
			// a price of 0 is not known and not shown; the list price is struck through
			if (galleryData.lowestPrice > 0) {
				lowestPriceText.setText("¥" + galleryData.lowestPrice + "起");
				lowestPriceText.setVisibility(View.VISIBLE);
			} else {
				lowestPriceText.setVisibility(View.GONE);
			}
			if (galleryData.listPrice > 0) {
				listPriceText.setText("¥" + galleryData.listPrice);
				listPriceText.setPaintFlags(listPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				listPriceText.setVisibility(View.VISIBLE);
			} else {
				listPriceText.setVisibility(View.GONE);
			}
			((TextView) item.findViewById(R.id.cm_bottom_gallery_item_name_text)).setText(galleryData.name);
			// Copied into a final local so each click listener keeps its own index.
			final int position = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(v, position);
					}
				}
			});
			container.addView(item);
		}
		// Forces setCurrent(0) past its no-change check even when the old current was 0; with an
		// empty list it reports index 0 with a null view.
		currentIndex = -1;
		setCurrent(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The default drag and fling handling runs first; the snap below then overrides wherever
		// that scroll would have ended.
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int pageWidth = getPageWidth();
			// Example: pageWidth 1000, currentIndex 2 and scrollX 2350 give offset 350, above the
			// 200 threshold, so target is 2 + max(1, round(0.35)) = 3; scrollX 1100 gives offset
			// -900 and target 2 - round(0.9) = 1.
			float offset = getScrollX() - currentIndex * pageWidth;
			int target = currentIndex;
			if (Math.abs(offset) > pageWidth * PAGE_TURN_FRACTION) {
				target = currentIndex + (offset > 0 ? 1 : -1) * Math.max(1, Math.round(Math.abs(offset) / pageWidth));
			}
			// Clamped to the existing cards; with no cards this gives max(0, -1) = 0.
			target = Math.max(0, Math.min(container.getChildCount() - 1, target));
			smoothScrollTo(target * pageWidth, 0);
			setCurrent(target);
		}
		return handled;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a real width change resizes the cards; a height-only change or a zero width leaves
		// them as they are.
		if (w != oldw && w > 0) {
			for (int i = 0; i < container.getChildCount(); i++) {
				View item = container.getChildAt(i);
				item.getLayoutParams().width = w - getMarginWidth(item);
			}
			container.requestLayout();
			// Math.max covers currentIndex -1. The scroll is posted so it runs after the new
			// layout has widened the row, because HorizontalScrollView clamps scrollTo to the
			// current content width.
			final int x = Math.max(0, currentIndex) * w;
			post(new Runnable() {
				@Override
				public void run() {
					scrollTo(x, 0);
				}
			});
		}
	}

	/**
	 * Reports the card at index as current if it is not already; with no cards, reports none.
	 */
	private void setCurrent(int index) {
		if (index == currentIndex) {
			return;
		}
		currentIndex = index;
		View currentView = container.getChildAt(index);
		if (pageChangeListener != null) {
			// pre is the 1-based number of the card, or 0 when index has no card.
			pageChangeListener.onPageChanged(index, currentView == null ? 0 : index + 1, currentView);
		}
	}

	/**
	 * Before the first layout getWidth() is 0, so the screen width serves as the page width.
	 */
	private int getPageWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The cast holds because the cards were inflated with the LinearLayout container as parent, so
	 * their params are LinearLayout params, which carry margins.
	 */
	private static int getMarginWidth(View item) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
		return layoutParams.leftMargin + layoutParams.rightMargin;
	}
}
