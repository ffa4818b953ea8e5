/*
 * Wraps one child view of the map. The map's view overlay hooks add it as an AbsoluteLayout child,
 * move its layout position on every viewport change, and remove it on release. The stored map
 * point and offset decide the position. A hidden view is not moved.
 */
package com.tc.tilemap;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * A pop-up view kept at a map point: its top-left corner sits at the point's screen position plus
 * the offset. It is hidden until showPopView. The view's own children keep their clicks.
 */
public class TCTileMapPopViewOverlay extends TCTileMapBaseViewOverlay {

	private View popView;
	private int width;
	private int height;
	private int offsetX;
	private int offsetY;
	private int mapX;
	private int mapY;
	private Object tag;

	/**
	 * width and height are in pixels; 0 lets the view take its own size.
	 */
	public TCTileMapPopViewOverlay(View popView, int width, int height) {
		this.popView = popView;
		this.width = width;
		this.height = height;
		// Hidden from the start, so refresh() skips it until showPopView.
		popView.setVisibility(View.GONE);
	}

	/**
	 * Sets the default offset. Called when the overlay is added to a map, after the view is
	 * measurable.
	 */
	protected void initOffset() {
	}

	public void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/**
	 * The width the view measures to now, with its current content.
	 */
	public int getWidth() {
		measure();
		return popView.getMeasuredWidth();
	}

	/**
	 * The height the view measures to now, with its current content.
	 */
	public int getHeight() {
		measure();
		return popView.getMeasuredHeight();
	}

	private void measure() {
		// A positive size is imposed exactly. Zero lets the view wrap its content with no limit.
		int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = height > 0 ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		popView.measure(widthSpec, heightSpec);
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * Shows the view at the map point. If it would not fit in the map view, the map is centred on
	 * the point.
	 */
	public void showPopView(TCTileMapView tcTileMapView, int mapX, int mapY) {
		this.mapX = mapX;
		this.mapY = mapY;
		popView.setVisibility(View.VISIBLE);
		// The view is made visible before refresh(), because refresh() skips hidden views and
		// would leave the old position.
		refresh(tcTileMapView);
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) popView.getLayoutParams();
		// Example: with a 1080 px wide map view, a pop at x 900 and 300 px wide reaches 1200, so
		// the map recentres. The slide moves through onViewportChanged, which places the pop
		// again. A map view not yet laid out has width 0 and is skipped.
		if (tcTileMapView.getWidth() > 0
				&& (layoutParams.x < 0 || layoutParams.y < 0 || layoutParams.x + getWidth() > tcTileMapView.getWidth() || layoutParams.y + getHeight() > tcTileMapView.getHeight())) {
			tcTileMapView.setCenter(mapX, mapY, true);
		}
	}

	public void hidePopView() {
		popView.setVisibility(View.GONE);
	}

	public int getVisibility() {
		return popView.getVisibility();
	}

	@Override
	protected void onAdd2TCTileMapView(TCTileMapView tcTileMapView) {
		// The child starts at (0, 0) with the fixed size or wrap_content. refresh() sets its real
		// position.
		tcTileMapView.addView(popView, new AbsoluteLayout.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
				height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
		initOffset();
	}

	@Override
	protected void refresh(TCTileMapView tcTileMapView) {
		if (popView.getVisibility() != View.VISIBLE) {
			return;
		}
		Point point = tcTileMapView.map2Screen(mapX, mapY);
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) popView.getLayoutParams();
		// AbsoluteLayout places children from their layout params, so requestLayout() is needed
		// before the move takes effect.
		layoutParams.x = point.x + offsetX;
		layoutParams.y = point.y + offsetY;
		popView.requestLayout();
	}

	@Override
	protected void onRemoveFromTCTileMapView(TCTileMapView tcTileMapView) {
		tcTileMapView.removeView(popView);
	}
}
