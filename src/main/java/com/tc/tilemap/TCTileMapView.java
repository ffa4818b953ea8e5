/*
 * Keeps a viewport, a centre in map units and a scale, and turns it into tiles in onDraw.
 * drawTiles picks the level nearest the scale, draws cached bitmaps and queues the missing ones on
 * one background thread, whose results are posted back and cause a redraw. Touches go first to
 * child views, and the rest drive a gesture detector for pan and taps and a scale detector for
 * pinch, which snaps to a whole level when it ends. Every viewport change passes through
 * onViewportChanged, which clamps the centre, places the view overlays and tells the listener.
 * Zooming waits until init has run and the view has a size.
 */
package com.tc.tilemap;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A map shown from square tiles of TILE_SIZE pixels stored as files:
 * tilesRoot + tilesPrefix + level + "_" + col + "_" + row + (isTileJpgOrPng ? ".jpg" : ".png").
 * Level 0 is the full-resolution map (most zoomed in; one map unit is one pixel). Level L is the
 * map scaled by 2^-L, cut into tiles from its top-left corner, so the last column and row may be
 * narrower. The maximum level is the smallest L at which the whole map fits the view. Where a tile
 * is missing the background colour shows. Listener coordinates are map units.
 */
public class TCTileMapView extends AbsoluteLayout {

	public static interface TCTileMapViewListener {
		void onMapMove();

		void onClick(int x, int y);

		void onDoubleClick(int x, int y);

		void onZoom();

		void onSingleTouchDown(int x, int y);

		void onMapLoaded();
	}

	private static final int TILE_SIZE = 256;
	// 70% white over the tiles, below the overlays, while overlays are highlighted
	private static final int HIGHLIGHT_MASK_COLOR = 0xB3FFFFFF;
	/**
	 * Length of setCenter's slide, in milliseconds.
	 */
	private static final int CENTER_ANIMATION_TIME = 300;
	// room left around a span for the markers drawn at its edges
	private static final int SPAN_MARGIN_DP = 40;

	private int mapWidth;
	private int mapHeight;
	private String tilesPrefix;
	private String tilesRoot;
	private boolean isTileJpgOrPng;
	private int bgColor;

	// the map point at the centre of the view, in map units
	private float centerX;
	private float centerY;
	// screen pixels per map unit: 2^-currentLevel, or in between during a pinch
	private float scale = 1f;
	/**
	 * The level of the last snap. During a pinch the tiles come from the level nearest scale,
	 * which can differ from this.
	 */
	private int currentLevel;
	private int maxLevel;
	/**
	 * False from init until the first known size. setLevel, pinch and tile drawing all wait for
	 * it.
	 */
	private boolean levelsReady;
	private boolean mapLoadPending;
	private boolean touchEnabled = true;
	private boolean highlightOverlays;
	/**
	 * Once set, viewport updates, touch handling and posted tile results all stop.
	 */
	private boolean released;

	private TCTileMapViewListener tcTileMapViewListener;
	private ArrayList<TCTileMapOverlay> overlays = new ArrayList<TCTileMapOverlay>();
	private View touchHighlightView;

	private Handler handler = new Handler(Looper.getMainLooper());
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * selfGotDown is set when a DOWN reaches this view's onTouchEvent, which happens only if no
	 * child took it. childTookDown keeps that result for the rest of the gesture.
	 */
	private boolean selfGotDown;
	private boolean childTookDown;
	/**
	 * True once a drag or pinch has begun. It suppresses the tap and makes onInterceptTouchEvent
	 * take the gesture away from children.
	 */
	private boolean moving;
	private boolean scaling;
	private float lastFocusX;
	private float lastFocusY;
	private ValueAnimator centerAnimator;

	/**
	 * Keyed by tile file path, which includes the level, column and row.
	 */
	private LruCache<String, Bitmap> tileCache;
	/**
	 * Paths that failed to decode. They are never asked for again until the next init.
	 */
	private HashSet<String> missingTiles = new HashSet<String>();
	/**
	 * Paths already queued, so that a redraw does not queue the same tile twice.
	 */
	private HashSet<String> loadingTiles = new HashSet<String>();
	/**
	 * Volatile because each draw replaces it on the UI thread while the loader thread reads it.
	 */
	private volatile Set<String> wantedTiles = new HashSet<String>();
	/**
	 * Raised by init, so loads queued for the previous map are dropped when they come back.
	 */
	private int tilesGeneration;
	private ExecutorService tileLoader;
	private Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private RectF tileRect = new RectF();

	public TCTileMapView(Context context) {
		this(context, null);
	}

	public TCTileMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A ViewGroup skips onDraw unless this is cleared, and the tiles are painted there.
		setWillNotDraw(false);
		touchHighlightView = new View(context);
		touchHighlightView.setVisibility(View.GONE);
		// Added as the first child, so later children such as pop views are drawn over it.
		addView(touchHighlightView, new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
		// The budget is a tenth of the heap, counted in bytes. A 256 MiB heap gives 26843545
		// bytes, room for 204 full 256x256 RGB_565 tiles of 131072 bytes each.
		tileCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 10)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				if (!childTookDown && tcTileMapViewListener != null) {
					Point point = screen2Map((int) e.getX(), (int) e.getY());
					tcTileMapViewListener.onSingleTouchDown(point.x, point.y);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scaling || e2.getPointerCount() > 1) {
					return true;
				}
				if (!moving) {
					moving = true;
					touchHighlightView.setVisibility(View.GONE);
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the last position minus the new one, so dragging left moves the
				// centre right on the map. Dividing converts pixels to map units: at scale 0.25, a
				// 10 px drag moves 40 units.
				centerX += distanceX / scale;
				centerY += distanceY / scale;
				onViewportChanged();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (!childTookDown && !moving) {
					tap((int) e.getX(), (int) e.getY());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (!childTookDown && tcTileMapViewListener != null) {
					Point point = screen2Map((int) e.getX(), (int) e.getY());
					tcTileMapViewListener.onDoubleClick(point.x, point.y);
				}
				return true;
			}
		});
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				if (!levelsReady) {
					return false;
				}
				scaling = true;
				moving = true;
				touchHighlightView.setVisibility(View.GONE);
				getParent().requestDisallowInterceptTouchEvent(true);
				lastFocusX = detector.getFocusX();
				lastFocusY = detector.getFocusY();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The map point under the last focus moves to the new focus.
				float mapX = screen2MapX(lastFocusX);
				float mapY = screen2MapY(lastFocusY);
				// Scale stays between the maximum level and level 0. With maxLevel 2 that is 0.25
				// to 1.
				scale = Math.max(1f / (1 << maxLevel), Math.min(1f, scale * detector.getScaleFactor()));
				lastFocusX = detector.getFocusX();
				lastFocusY = detector.getFocusY();
				// This solves map2ScreenX(mapX) == focus, so the point that was under the fingers
				// stays under them.
				centerX = mapX - (lastFocusX - getWidth() / 2f) / scale;
				centerY = mapY - (lastFocusY - getHeight() / 2f) / scale;
				onViewportChanged();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				scaling = false;
				// Snaps to the nearest level. Scale 0.3 gives log2(3.33) = 1.74, so level 2. Scale
				// 0.6 gives 0.74, so level 1.
				int level = (int) Math.round(Math.log(1 / scale) / Math.log(2));
				setLevel(level, lastFocusX, lastFocusY);
			}
		});
		if (Build.VERSION.SDK_INT >= 19) {
			// double-tap-and-drag would fight the double tap that zooms in
			scaleGestureDetector.setQuickScaleEnabled(false);
		}
	}

	/**
	 * Shows a map of mapWidth x mapHeight map units from the tiles named as in the class comment,
	 * on bgColor. The level goes to the maximum and the centre to the map's middle once the view
	 * has a size; onMapLoaded follows once, posted. May be called again for another map. The
	 * sixth argument is false at every caller and changes nothing.
	 */
	public void init(int mapWidth, int mapHeight, String tilesPrefix, String tilesRoot, boolean isTileJpgOrPng, boolean unused, int bgColor) {
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.tilesPrefix = tilesPrefix;
		this.tilesRoot = tilesRoot;
		this.isTileJpgOrPng = isTileJpgOrPng;
		this.bgColor = bgColor;
		tilesGeneration++;
		tileCache.evictAll();
		missingTiles.clear();
		loadingTiles.clear();
		wantedTiles = new HashSet<String>();
		// One daemon thread is made once and kept across inits, so tiles decode one at a time in
		// the order they were queued.
		if (tileLoader == null) {
			tileLoader = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "TCTileMapView tiles");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		stopCenterAnimation();
		centerX = mapWidth / 2f;
		centerY = mapHeight / 2f;
		levelsReady = false;
		currentLevel = 0;
		maxLevel = 0;
		scale = 1f;
		mapLoadPending = true;
		// Without a size, computeLevels waits for onSizeChanged.
		if (getWidth() > 0 && getHeight() > 0) {
			computeLevels();
		}
		invalidate();
	}

	public void setTCTileMapViewListener(TCTileMapViewListener tcTileMapViewListener) {
		this.tcTileMapViewListener = tcTileMapViewListener;
	}

	/**
	 * Adds on top of the overlays added before.
	 */
	public void addTCTileMapOverlay(TCTileMapOverlay overlay) {
		overlays.add(overlay);
		overlay.tcTileMapView = this;
		// A view overlay gets its child added and placed at once.
		if (overlay instanceof TCTileMapBaseViewOverlay) {
			((TCTileMapBaseViewOverlay) overlay).onAdd2TCTileMapView(this);
			((TCTileMapBaseViewOverlay) overlay).refresh(this);
		}
		invalidate();
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public int getCurrentZoomLevel() {
		return currentLevel;
	}

	public int getMaxZoomLevel() {
		return maxLevel;
	}

	/**
	 * Centres the view on a map point. With animate the map slides there; the new position holds
	 * at once for map2Screen.
	 */
	public void setCenter(int mapX, int mapY, boolean animate) {
		// The current scroll minus the shift of the picture. Once the centre moves, scrolling by
		// this much keeps the old picture in place. For example, a move of 200 units at scale 0.5
		// starts the scroll at -100, and it then eases to 0.
		float dx = (mapX - centerX) * scale;
		float dy = (mapY - centerY) * scale;
		float fromScrollX = getScrollX() - dx;
		float fromScrollY = getScrollY() - dy;
		stopCenterAnimation();
		centerX = mapX;
		centerY = mapY;
		onViewportChanged();
		// A view that is not laid out yet jumps without a slide.
		if (animate && getWidth() > 0) {
			startCenterAnimation(fromScrollX, fromScrollY);
		}
	}

	public void zoomIn() {
		setLevel(currentLevel - 1, getWidth() / 2f, getHeight() / 2f);
	}

	public void zoomOut() {
		setLevel(currentLevel + 1, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * One level closer, keeping the map point where it is on screen.
	 */
	public void zoomIn(int mapX, int mapY) {
		setLevel(currentLevel - 1, map2ScreenX(mapX), map2ScreenY(mapY));
	}

	/**
	 * Goes to the level, clamped to [0, max], keeping the centre.
	 */
	public void zoomTo(int level) {
		setLevel(level, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * Shows the box of map units at the most zoomed-in level where it fits with a margin, centred.
	 * Before the view has a size only the centre moves.
	 */
	public void setSpan(int left, int top, int right, int bottom) {
		if (!levelsReady) {
			centerX = (left + right) / 2f;
			centerY = (top + bottom) / 2f;
			return;
		}
		int margin = (int) (SPAN_MARGIN_DP * getResources().getDisplayMetrics().density);
		// At density 3 the margin is 120 px, so a 1080 px wide view leaves max(840, 540) = 840 px.
		int availableWidth = Math.max(getWidth() - 2 * margin, getWidth() / 2);
		int availableHeight = Math.max(getHeight() - 2 * margin, getHeight() / 2);
		int level = 0;
		// With 840 px available, a span 2000 units wide fails at level 0 (2000) and level 1
		// (1000), and fits at level 2 (500), provided the height also fits.
		while (level < maxLevel && ((right - left) / (float) (1 << level) > availableWidth || (bottom - top) / (float) (1 << level) > availableHeight)) {
			level++;
		}
		boolean zoomed = level != currentLevel;
		currentLevel = level;
		// Scale is set directly here, and then setCenter runs onViewportChanged.
		scale = 1f / (1 << level);
		setCenter((left + right) / 2, (top + bottom) / 2, false);
		if (zoomed && tcTileMapViewListener != null) {
			tcTileMapViewListener.onZoom();
		}
	}

	/**
	 * Map units to pixels from the view's top-left corner.
	 */
	public Point map2Screen(int mapX, int mapY) {
		return new Point(Math.round(map2ScreenX(mapX)), Math.round(map2ScreenY(mapY)));
	}

	/**
	 * Pixels from the view's top-left corner to map units.
	 */
	public Point screen2Map(int x, int y) {
		return new Point(Math.round(screen2MapX(x)), Math.round(screen2MapY(y)));
	}

	public int mapDistance2Screen(int mapDistance) {
		// At level 2, 400 map units are 100 px.
		return Math.round(mapDistance * scale);
	}

	public void setTouchHighlightAreaBackground(int resId) {
		touchHighlightView.setBackgroundResource(resId);
	}

	/**
	 * Places the touch highlight with its top-left corner at a map point and a size in pixels.
	 */
	public void updateTouchAreaLayout(int mapX, int mapY, int width, int height) {
		Point point = map2Screen(mapX, mapY);
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) touchHighlightView.getLayoutParams();
		layoutParams.x = point.x;
		layoutParams.y = point.y;
		layoutParams.width = width;
		layoutParams.height = height;
		touchHighlightView.setLayoutParams(layoutParams);
	}

	/**
	 * Shows the touch highlight until the finger lifts or starts to move.
	 */
	public void showTouchHighlightAreaBackground() {
		touchHighlightView.setVisibility(View.VISIBLE);
	}

	/**
	 * Veils the tiles so that the overlays stand out.
	 */
	public void highlightOverlays() {
		highlightOverlays = true;
		invalidate();
	}

	public void disHighlightOverlays() {
		highlightOverlays = false;
		invalidate();
	}

	public boolean isMapHighlightOverlays() {
		return highlightOverlays;
	}

	/**
	 * The map no longer pans, zooms or reports gestures; touches go to the view's own click
	 * handling and its parents.
	 */
	public void disableTouch() {
		touchEnabled = false;
	}

	/**
	 * Stops tile loading, drops the tiles and removes the overlays. No callbacks follow.
	 */
	public void release() {
		released = true;
		tcTileMapViewListener = null;
		// Drops the posted map-loaded, refresh and tile results.
		handler.removeCallbacksAndMessages(null);
		stopCenterAnimation();
		if (tileLoader != null) {
			tileLoader.shutdownNow();
		}
		tileCache.evictAll();
		for (TCTileMapOverlay overlay : overlays) {
			if (overlay instanceof TCTileMapBaseViewOverlay) {
				((TCTileMapBaseViewOverlay) overlay).onRemoveFromTCTileMapView(this);
			}
			overlay.tcTileMapView = null;
		}
		overlays.clear();
	}

	private float map2ScreenX(float mapX) {
		// With centerX 2000, scale 0.25 and width 1080, map x 2400 gives 400 * 0.25 + 540 = 640.
		return (mapX - centerX) * scale + getWidth() / 2f;
	}

	private float map2ScreenY(float mapY) {
		return (mapY - centerY) * scale + getHeight() / 2f;
	}

	private float screen2MapX(float x) {
		return (x - getWidth() / 2f) / scale + centerX;
	}

	private float screen2MapY(float y) {
		return (y - getHeight() / 2f) / scale + centerY;
	}

	private void computeLevels() {
		maxLevel = 0;
		// The level halves the map until both sides fit. A 4000x3000 map in a 1080x1920 view needs
		// level 2 (1000x750), so scale is 0.25.
		while (mapWidth / (float) (1 << maxLevel) > getWidth() || mapHeight / (float) (1 << maxLevel) > getHeight()) {
			maxLevel++;
		}
		// The first size after init starts at the whole map. Later size changes keep the level
		// unless it is now above the maximum.
		if (!levelsReady) {
			levelsReady = true;
			currentLevel = maxLevel;
		} else if (currentLevel > maxLevel) {
			currentLevel = maxLevel;
		}
		scale = 1f / (1 << currentLevel);
		if (mapLoadPending) {
			// The old post is removed first, so at most one is pending.
			handler.removeCallbacks(mapLoadedRunnable);
			handler.post(mapLoadedRunnable);
		}
	}

	private Runnable mapLoadedRunnable = new Runnable() {
		@Override
		public void run() {
			// The flag makes onMapLoaded fire once per init, even across several size changes.
			if (mapLoadPending) {
				mapLoadPending = false;
				if (tcTileMapViewListener != null) {
					tcTileMapViewListener.onMapLoaded();
				}
			}
		}
	};

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			onViewportChanged();
		}
	};

	/**
	 * Sets the level, clamped, keeping the map point under (focusX, focusY) in place, and tells
	 * the listener if the level changed.
	 */
	private void setLevel(int level, float focusX, float focusY) {
		if (!levelsReady) {
			return;
		}
		level = Math.max(0, Math.min(maxLevel, level));
		float mapX = screen2MapX(focusX);
		float mapY = screen2MapY(focusY);
		boolean zoomed = level != currentLevel;
		currentLevel = level;
		scale = 1f / (1 << level);
		// Same formula as in onScale. With the focus at the view centre, the centre is kept.
		centerX = mapX - (focusX - getWidth() / 2f) / scale;
		centerY = mapY - (focusY - getHeight() / 2f) / scale;
		onViewportChanged();
		if (zoomed && tcTileMapViewListener != null) {
			tcTileMapViewListener.onZoom();
		}
	}

	/**
	 * Keeps the centre on the map, places the view overlays again and redraws.
	 */
	private void onViewportChanged() {
		if (released) {
			return;
		}
		// The centre is clamped, not the edges, so up to half a view of background can show past
		// the map.
		centerX = Math.max(0, Math.min(mapWidth, centerX));
		centerY = Math.max(0, Math.min(mapHeight, centerY));
		for (int i = 0; i < overlays.size(); i++) {
			if (overlays.get(i) instanceof TCTileMapBaseViewOverlay) {
				((TCTileMapBaseViewOverlay) overlays.get(i)).refresh(this);
			}
		}
		invalidate();
		if (tcTileMapViewListener != null) {
			tcTileMapViewListener.onMapMove();
		}
	}

	/**
	 * Draws the content shifted by the given scroll, which then eases back to 0.
	 */
	private void startCenterAnimation(final float fromScrollX, final float fromScrollY) {
		// Scrolling shifts the tiles and the child views together, since drawTiles reads the
		// scroll too.
		scrollTo(Math.round(fromScrollX), Math.round(fromScrollY));
		centerAnimator = ValueAnimator.ofFloat(1f, 0f);
		centerAnimator.setDuration(CENTER_ANIMATION_TIME);
		centerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				scrollTo(Math.round(fromScrollX * fraction), Math.round(fromScrollY * fraction));
			}
		});
		centerAnimator.start();
	}

	private void stopCenterAnimation() {
		if (centerAnimator != null) {
			centerAnimator.cancel();
			centerAnimator = null;
		}
		// The scroll is always reset to 0, because the coordinate conversions assume no scroll.
		scrollTo(0, 0);
	}

	private void tap(int x, int y) {
		// Top overlay first. The first one that takes the tap stops the loop and no click is
		// reported.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(this, x, y)) {
				return;
			}
		}
		if (tcTileMapViewListener != null) {
			Point point = screen2Map(x, y);
			tcTileMapViewListener.onClick(point.x, point.y);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mapWidth > 0 && w > 0 && h > 0) {
			computeLevels();
			// view overlays call requestLayout, so they are placed after this layout pass
			handler.post(refreshRunnable);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!touchEnabled || released) {
			// With touch off or after release, the map behaves as a plain layout.
			return super.dispatchTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			selfGotDown = false;
			moving = false;
			// Any slide still running ends on touch, so screen points match the map again.
			stopCenterAnimation();
		}
		super.dispatchTouchEvent(ev);
		if (action == MotionEvent.ACTION_DOWN) {
			// a child view (a pop-up's button) that took the touch keeps the tap to itself
			childTookDown = !selfGotDown;
		}
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touchHighlightView.setVisibility(View.GONE);
		}
		// The scale detector runs first so that scaling is already set when onScroll checks it.
		// Both detectors see events that children took as well.
		scaleGestureDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		// Always true, so the rest of the gesture keeps coming here.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return touchEnabled && (moving || scaling);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled) {
			return super.onTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			selfGotDown = true;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Background first, then the tiles, the veil and the overlays. Child views are drawn after
		// onDraw.
		canvas.drawColor(bgColor);
		if (levelsReady) {
			drawTiles(canvas);
		}
		if (highlightOverlays) {
			canvas.drawColor(HIGHLIGHT_MASK_COLOR);
		}
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this);
		}
	}

	/**
	 * Draws the tiles of the level nearest the scale over the visible area, asking for the ones
	 * not loaded yet. Requests for tiles that went out of view are dropped.
	 */
	private void drawTiles(Canvas canvas) {
		// The level is rounded from the scale, so in mid-pinch at 0.3 the level-2 tiles are
		// stretched to 1024 * 0.3 = 307.2 px.
		int level = Math.max(0, Math.min(maxLevel, (int) Math.round(Math.log(1 / scale) / Math.log(2))));
		int tileMapSize = TILE_SIZE << level;
		float tileScreenSize = tileMapSize * scale;
		// Rounds up, to count the narrow last column. At level 2, tiles cover 1024 units, so a
		// 4000-unit map has 4 columns and the last one covers 928 units.
		int cols = (mapWidth + tileMapSize - 1) / tileMapSize;
		int rows = (mapHeight + tileMapSize - 1) / tileMapSize;
		// The range uses the visible area including the scroll, so tiles are not missing during a
		// slide.
		int col0 = Math.max(0, (int) Math.floor(screen2MapX(getScrollX()) / tileMapSize));
		int col1 = Math.min(cols - 1, (int) Math.floor(screen2MapX(getScrollX() + getWidth()) / tileMapSize));
		int row0 = Math.max(0, (int) Math.floor(screen2MapY(getScrollY()) / tileMapSize));
		int row1 = Math.min(rows - 1, (int) Math.floor(screen2MapY(getScrollY() + getHeight()) / tileMapSize));
		HashSet<String> wanted = new HashSet<String>();
		for (int row = row0; row <= row1; row++) {
			for (int col = col0; col <= col1; col++) {
				String path = tilesRoot + tilesPrefix + level + "_" + col + "_" + row + (isTileJpgOrPng ? ".jpg" : ".png");
				Bitmap tile = tileCache.get(path);
				if (tile != null) {
					float left = map2ScreenX(col * tileMapSize);
					float top = map2ScreenY(row * tileMapSize);
					// The size comes from the bitmap, so a narrow last tile keeps its width. The
					// 928-unit column is a 232 px bitmap drawn 232 px wide at scale 0.25.
					tileRect.set(left, top, left + tile.getWidth() * tileScreenSize / TILE_SIZE, top + tile.getHeight() * tileScreenSize / TILE_SIZE);
					canvas.drawBitmap(tile, null, tileRect, tilePaint);
				} else if (!missingTiles.contains(path)) {
					wanted.add(path);
					if (loadingTiles.add(path)) {
						loadTile(path);
					}
				}
			}
		}
		// Tiles queued before that have left the view are skipped when their turn comes.
		wantedTiles = wanted;
	}

	/**
	 * The tile file's bitmap, or null if there is no such file or it does not decode.
	 */
	private static Bitmap decodeTile(String path, BitmapFactory.Options options) {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path);
			return BitmapFactory.decodeStream(inputStream, null, options);
		} catch (IOException e) {
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void loadTile(final String path) {
		final int generation = tilesGeneration;
		tileLoader.execute(new Runnable() {
			@Override
			public void run() {
				// A skipped path is not decoded. Because it is not marked missing, a later draw
				// can queue it again.
				final boolean skipped = !wantedTiles.contains(path);
				Bitmap bitmap = null;
				if (!skipped) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					if (isTileJpgOrPng) {
						// RGB_565 needs half the bytes of ARGB_8888 and has no alpha, which JPEG
						// tiles never carry.
						options.inPreferredConfig = Bitmap.Config.RGB_565;
					}
					bitmap = decodeTile(path, options);
				}
				final Bitmap tile = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A result for an earlier map is dropped whole. init already cleared that
						// map's sets.
						if (released || generation != tilesGeneration) {
							return;
						}
						loadingTiles.remove(path);
						if (tile != null) {
							tileCache.put(path, tile);
							invalidate();
						} else if (!skipped) {
							missingTiles.add(path);
						}
					}
				});
			}
		});
	}
}
