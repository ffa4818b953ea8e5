/*
 * Gives TCTileMapView's onDraw loop and tap loop one package-private pair of hooks to call on
 * every overlay. The defaults draw nothing and decline every tap.
 */
package com.tc.tilemap;

import android.graphics.Canvas;

/**
 * Base of everything added with TCTileMapView.addTCTileMapOverlay. Overlays are drawn and offered
 * taps in the order they were added, the last one on top.
 */
public abstract class TCTileMapOverlay {

	/** The map this overlay was added to, or null before it is added. */
	TCTileMapView tcTileMapView;

	/**
	 * Draws onto the map's canvas, above the tiles and below the map's child views.
	 */
	void draw(Canvas canvas, TCTileMapView tcTileMapView) {
	}

	/**
	 * A tap at view-local pixel (x, y). Returns true if the overlay took it, so the map does not
	 * report it as a click.
	 */
	boolean onTap(TCTileMapView tcTileMapView, int x, int y) {
		// Declining passes the tap to the overlay below, and in the end to the listener's onClick.
		return false;
	}
}
