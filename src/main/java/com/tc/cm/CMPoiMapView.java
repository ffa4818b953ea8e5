/*
 * Places child views by geographic coordinates instead of layout rules. addMarker stores a
 * latitude and longitude in each child's layout params. onLayout fits the bounding box of all
 * points into the view and records each point's pixel position. onDraw paints a background grid,
 * an optional polyline through the points in child order, and a dot at each point. Layout and
 * drawing share pointXs and pointYs, so the dots and the line always match the last layout.
 */
package com.tc.cm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands in for the Baidu map view of the POI map and the walking map (the map SDK is a renderer
 * and is not rebuilt): a plain area on which each marker view stands with its foot on its point's
 * latitude/longitude, scaled so that all points fit. A dot marks each point; a line joins the
 * points in their order when setLineShown(true).
 */
public class CMPoiMapView extends ViewGroup {

	private Paint paint;
	private boolean isLineShown;
	/**
	 * Pixel positions of the points, indexed like the children and replaced on every layout.
	 */
	private float[] pointXs = new float[0];
	private float[] pointYs = new float[0];

	public CMPoiMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A ViewGroup skips onDraw by default; this enables it for the grid, line and dots.
		setWillNotDraw(false);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/** Puts the marker view on the map with its bottom centre at this point. */
	public void addMarker(View marker, double latitude, double longitude) {
		addView(marker, new MarkerLayoutParams(latitude, longitude));
	}

	public void setLineShown(boolean isLineShown) {
		this.isLineShown = isLineShown;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// AT_MOST lets each marker take its natural size, capped at the size of the map.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		pointXs = new float[count];
		pointYs = new float[count];
		if (count == 0) {
			return;
		}

		// Longitude is narrowed by the cosine of the latitude, so that a metre counts the same
		// both ways.
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
		int maxMarkerWidth = 0, maxMarkerHeight = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			MarkerLayoutParams params = (MarkerLayoutParams) child.getLayoutParams();
			minLat = Math.min(minLat, params.latitude);
			maxLat = Math.max(maxLat, params.latitude);
			minLng = Math.min(minLng, params.longitude);
			maxLng = Math.max(maxLng, params.longitude);
			maxMarkerWidth = Math.max(maxMarkerWidth, child.getMeasuredWidth());
			maxMarkerHeight = Math.max(maxMarkerHeight, child.getMeasuredHeight());
		}
		// Example: at latitude 60 the cosine is 0.5, so a degree of longitude spans half the
		// pixels of a degree of latitude.
		double lngFactor = Math.cos(Math.toRadians((minLat + maxLat) / 2));
		double spanX = (maxLng - minLng) * lngFactor;
		double spanY = maxLat - minLat;

		// The markers keep a margin from the edges.
		int dot = dotRadius();
		int margin = dot * 4;
		float left = maxMarkerWidth / 2f + margin;
		// The top reserves room for the tallest marker standing above its dot, so a marker at the
		// northmost point stays inside the view.
		float top = maxMarkerHeight + dot + margin;
		float areaWidth = Math.max(0, getWidth() - 2 * left);
		float areaHeight = Math.max(0, getHeight() - top - margin);
		// The smaller of the two fits wins, so the whole box fits. A zero span on one axis leaves
		// the other axis to decide; a single point (both spans 0) gets scale 0, which puts every
		// point at the centre.
		double scale = Double.MAX_VALUE;
		if (spanX > 0) {
			scale = areaWidth / spanX;
		}
		if (spanY > 0) {
			scale = Math.min(scale, areaHeight / spanY);
		}
		if (scale == Double.MAX_VALUE) {
			scale = 0;
		}
		// Example: width 1080 and left 100 give areaWidth 880 and centreX 540; the middle of the
		// box maps to this point.
		float centreX = left + areaWidth / 2;
		float centreY = top + areaHeight / 2;
		double midX = (minLng + maxLng) / 2 * lngFactor;
		double midY = (minLat + maxLat) / 2;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			MarkerLayoutParams params = (MarkerLayoutParams) child.getLayoutParams();
			pointXs[i] = (float) (centreX + (params.longitude * lngFactor - midX) * scale);
			// Subtracted because latitude grows northward while screen y grows downward.
			pointYs[i] = (float) (centreY - (params.latitude - midY) * scale);
			int childLeft = Math.round(pointXs[i] - child.getMeasuredWidth() / 2f);
			// The marker's bottom sits one dot radius above the point, so it does not cover the
			// dot.
			int childTop = Math.round(pointYs[i] - dot - child.getMeasuredHeight());
			child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A plain grid, so the area reads as a map.
		int step = dotRadius() * 8;
		paint.setColor(Color.rgb(0xD6, 0xD0, 0xC0));
		paint.setStrokeWidth(1);
		for (int x = step; x < getWidth(); x += step) {
			canvas.drawLine(x, 0, x, getHeight(), paint);
		}
		for (int y = step; y < getHeight(); y += step) {
			canvas.drawLine(0, y, getWidth(), y, paint);
		}

		if (isLineShown) {
			paint.setColor(Color.rgb(0x1E, 0x6F, 0xD9));
			paint.setStrokeWidth(dotRadius() / 2f);
			// Starting at 1 joins each point to the one before it, so fewer than two points draw
			// no line.
			for (int i = 1; i < pointXs.length; i++) {
				canvas.drawLine(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i], paint);
			}
		}
		paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
		for (int i = 0; i < pointXs.length; i++) {
			canvas.drawCircle(pointXs[i], pointYs[i], dotRadius(), paint);
		}
	}

	private int dotRadius() {
		// Five density-independent pixels, truncated to whole pixels.
		return (int) (5 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Carries a child's coordinates. onLayout casts every child's params to this type, so children
	 * have to be added through addMarker.
	 */
	private static class MarkerLayoutParams extends ViewGroup.LayoutParams {
		final double latitude;
		final double longitude;

		MarkerLayoutParams(double latitude, double longitude) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}
}
