/*
 * Keeps its own list of items and turns each item's anchor into a screen rectangle at the time of
 * each draw or tap. So markers keep their pixel size at every zoom, and a tap hits exactly what
 * was drawn.
 */
package com.tc.tilemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import java.util.ArrayList;

/**
 * Markers drawn on the map in list order, the last one on top. A tap on a visible marker's bitmap
 * goes to onItemTap, the topmost marker first, and is then not reported as a map click.
 */
public class TCTileMapItemizedOverlay<T extends TCTileMapOverlayItem> extends TCTileMapOverlay {

	private ArrayList<T> overlayItems = new ArrayList<T>();

	/**
	 * The items are copied; null starts empty.
	 */
	public TCTileMapItemizedOverlay(ArrayList<T> overlayItems) {
		// Later changes to the caller's list do not reach this overlay.
		if (overlayItems != null) {
			this.overlayItems.addAll(overlayItems);
		}
	}

	public void addTCTileMapOverlayItem(T overlayItem) {
		overlayItems.add(overlayItem);
		refresh();
	}

	/**
	 * Appends a copy of the list's items; the list itself is not kept.
	 */
	public void addTCTileMapOverlayItems(ArrayList<T> overlayItems) {
		this.overlayItems.addAll(overlayItems);
		refresh();
	}

	public T getTCTileMapOverlayItem(int index) {
		return overlayItems.get(index);
	}

	/**
	 * Items after index move down by one, so indices held elsewhere shift.
	 */
	public void removeTCTileMapOverlayItem(int index) {
		overlayItems.remove(index);
		refresh();
	}

	public void clear() {
		overlayItems.clear();
		refresh();
	}

	public int size() {
		return overlayItems.size();
	}

	public boolean isEmpty() {
		return overlayItems.isEmpty();
	}

	/**
	 * Redraws the map this overlay is on; does nothing before it is added.
	 */
	public void refresh() {
		if (tcTileMapView != null) {
			tcTileMapView.invalidate();
		}
	}

	/**
	 * Called when the visible item at index is tapped.
	 */
	protected void onItemTap(int index) {
	}

	@Override
	void draw(Canvas canvas, TCTileMapView tcTileMapView) {
		// Forward order, so later items are painted over earlier ones.
		for (int i = 0; i < overlayItems.size(); i++) {
			T overlayItem = overlayItems.get(i);
			if (!overlayItem.isVisible()) {
				continue;
			}
			Bitmap bitmap = overlayItem.prepareDrawer();
			if (bitmap == null) {
				continue;
			}
			Point point = tcTileMapView.map2Screen(overlayItem.getPoint().x, overlayItem.getPoint().y);
			canvas.drawBitmap(bitmap, point.x + overlayItem.getOffsetX(), point.y + overlayItem.getOffsetY(), null);
		}
	}

	@Override
	boolean onTap(TCTileMapView tcTileMapView, int x, int y) {
		// Backward order, so the item drawn on top gets the tap first.
		for (int i = overlayItems.size() - 1; i >= 0; i--) {
			T overlayItem = overlayItems.get(i);
			if (!overlayItem.isVisible()) {
				continue;
			}
			Bitmap bitmap = overlayItem.prepareDrawer();
			if (bitmap == null) {
				continue;
			}
			Point point = tcTileMapView.map2Screen(overlayItem.getPoint().x, overlayItem.getPoint().y);
			int left = point.x + overlayItem.getOffsetX();
			int top = point.y + overlayItem.getOffsetY();
			// Half-open box. With the anchor at pixel (100, 200), an offset of (-16, -32) and a
			// 32x32 bitmap, x 84..115 and y 168..199 hit, and x 116 misses.
			if (x >= left && x < left + bitmap.getWidth() && y >= top && y < top + bitmap.getHeight()) {
				onItemTap(i);
				return true;
			}
		}
		return false;
	}
}
