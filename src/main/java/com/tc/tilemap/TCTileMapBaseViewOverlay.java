/*
 * The map calls these hooks through instanceof checks in addTCTileMapOverlay, onViewportChanged
 * and release. Drawing and taps keep the base class defaults unless a subclass overrides them.
 */
package com.tc.tilemap;

/**
 * An overlay made of child views of the map. The map calls onAdd2TCTileMapView once when the
 * overlay is added, refresh after that and after every change of the viewport (pan, zoom, size),
 * and onRemoveFromTCTileMapView on release. refresh places the views with map2Screen.
 */
public abstract class TCTileMapBaseViewOverlay extends TCTileMapOverlay {

	protected abstract void onAdd2TCTileMapView(TCTileMapView tcTileMapView);

	protected abstract void refresh(TCTileMapView tcTileMapView);

	protected abstract void onRemoveFromTCTileMapView(TCTileMapView tcTileMapView);
}
