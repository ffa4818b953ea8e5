/*
 * Keeps a map anchor, pixel offsets and a visible flag. Its owner draws it through prepareDrawer,
 * which runs initOffset once before the offsets are first read. The bitmap itself is never cached
 * here.
 */
package com.tc.tilemap;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * One marker of a TCTileMapItemizedOverlay: the bitmap from getDrawer() drawn with its top-left
 * corner at the anchor's screen point plus (offsetX, offsetY) pixels. The anchor is in map units.
 */
public abstract class TCTileMapOverlayItem {

	private Point point;
	private int offsetX;
	private int offsetY;
	/**
	 * Raised by either setter. Setting only X leaves Y at 0, and initOffset then never runs.
	 */
	private boolean offsetSet;
	private boolean visible = true;

	public TCTileMapOverlayItem(Point point) {
		this.point = point;
	}

	/**
	 * The bitmap to draw now, or null to draw nothing. Asked again on every draw.
	 */
	protected abstract Bitmap getDrawer();

	/**
	 * Sets the default offsets. Called once before the item is first drawn, and only if no offset
	 * was set before.
	 */
	protected abstract void initOffset();

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
		offsetSet = true;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
		offsetSet = true;
	}

	int getOffsetX() {
		return offsetX;
	}

	int getOffsetY() {
		return offsetY;
	}

	public Point getPoint() {
		return point;
	}

	/**
	 * A hidden item is neither drawn nor tapped. The owner refreshes the overlay afterwards.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	boolean isVisible() {
		return visible;
	}

	/**
	 * Calls getDrawer() rather than prepareDrawer(), so initOffset may use it without recursion.
	 * For example, setOffsetX(-getWidth() / 2) centres the marker.
	 */
	public int getWidth() {
		Bitmap bitmap = getDrawer();
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		Bitmap bitmap = getDrawer();
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	/**
	 * The bitmap to draw, with the offsets initialised first. The offsets are read after this,
	 * since getDrawer() may set them.
	 */
	Bitmap prepareDrawer() {
		if (!offsetSet) {
			// The flag is raised before the call, so initOffset runs at most once, even when it
			// calls the setters.
			offsetSet = true;
			initOffset();
		}
		return getDrawer();
	}
}
