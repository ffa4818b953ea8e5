/*
 * Hosts a tile-map child fragment and surrounds it with action-bar items, zoom, locate and notice
 * buttons and a bottom gallery, switching between a metro mode and a business mode through
 * setMapMode. onCreateView builds the views, adds the child map, and binds CMService; when the
 * service connects, refreshCellNoticeBtn shows or hides the notice icon from the service's route
 * state. Map callbacks set zoom-button alpha, open the route screen, and slide the controls around
 * the gallery. doLocate runs one location request, whose shared listener turns the fix into a
 * station on the map and then stops the client. setMapMode touches views and the child map, so it
 * must follow onCreateView.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.tc.TCActivityAbstractClass;
import com.tc.TCFragment;
import com.tc.TCService.TCServiceBinder;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMApplication;
import com.tc.cm.CMBottomGallery;
import com.tc.cm.CMBottomGallery.CMBottomGalleryCloseListener;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.activity.CMLinesActivity;
import com.tc.cm.activity.CMMainMapActivity;
import com.tc.cm.activity.CMMultiSearchActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.fragment.CMMainFragment.BusinessData;
import com.tc.cm.fragment.CMTileMapFragment.CMTileMapFragmentListener;
import com.tc.cm.fragment.CMTileMapFragment.Route;

import java.util.ArrayList;

public class CMMainMapFragment extends TCFragment implements OnClickListener {
	/**
	 * Created in onCreateView and removed in onDestroyView; zoom, popup, highlight and mode calls
	 * are forwarded to it.
	 */
	private CMTileMapFragment main_tilemap_fragment;

	private ImageView mainmap_notice, mainmap_zoom_in, mainmap_zoom_out;
	private CMBottomGallery mainmap_bottom_gallery;
	private View mainmap_bottom_center_area, mainmap_zoom_area, mainmap_locate;

	/**
	 * Request code for the station search started from onClick; onActivityResult shows the chosen
	 * station's popup on an OK result.
	 */
	private static final int CALL_SEARCH_STATION = 7;
	/**
	 * Public request code; an OK result under it makes onActivityResult reset the marked station.
	 */
	public static final int CALL_SELECT_MARKING_LINE = 17;

	/**
	 * Null until onServiceConnected assigns it, which is why onResume and setMapMode check it
	 * before refreshing the notice icon.
	 */
	private CMService cmService;

	private CMData.Metro metro;

	private CMApplication cmApplication;

	private Dialog guideDialog;

	private Animation mainmapAnimation;

	/**
	 * True for metro mode, false for business mode; stays false until setMapMode is called.
	 */
	private boolean isMetroOrBusinessMode;

	/**
	 * Assigned only in the business branch of setMapMode; onClick reads it to choose the tracking
	 * page name.
	 */
	private String businessCategory;

	/**
	 * Created only in metro mode, so the code that refreshes its title checks it for null first.
	 */
	private CMTileSearchFragment tileSearchFragment;

	private LocationClient locationClient;
	private BDLocationListener locationListener;
	/**
	 * Set when doLocate starts a request and cleared at the end of the listener callback, so
	 * repeated taps do not start overlapping requests.
	 */
	private boolean isLocating;
	/** The running locate's isComingAuto, read by the listener that is built once. */
	private boolean isAutoLocate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		metro = CMData.getInstance().getMetro();
		cmApplication = (CMApplication) getActivity().getApplication();

		View view = inflater.inflate(R.layout.fragment_mainmap, null);
		initTCActionbarFromView(view);
		enableImmersiveMode(false);

		setLeftAction(R.drawable.tc_action_bar_back, TCActivityAbstractClass.DEFAULT_BG, new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		mainmap_notice = (ImageView) view.findViewById(R.id.mainmap_notice);
		mainmap_notice.setOnClickListener(this);

		mainmap_zoom_in = (ImageView) view.findViewById(R.id.mainmap_zoom_in);
		mainmap_zoom_in.setOnClickListener(this);

		mainmap_zoom_out = (ImageView) view.findViewById(R.id.mainmap_zoom_out);
		mainmap_zoom_out.setOnClickListener(this);
		// Zoom-out starts dimmed (150 of 255) until onMapZoom reports the real level.
		mainmap_zoom_out.setAlpha(150);

		mainmap_locate = view.findViewById(R.id.mainmap_locate);
		mainmap_locate.setOnClickListener(this);

		mainmap_zoom_area = view.findViewById(R.id.mainmap_zoom_area);
		mainmap_bottom_center_area = view.findViewById(R.id.mainmap_bottom_center_area);
		view.findViewById(R.id.mainmap_stations).setOnClickListener(this);
		view.findViewById(R.id.mainmap_search).setOnClickListener(this);

		// commit schedules the transaction instead of running it at once, so the setters called on
		// the child right after run before its view exists.
		main_tilemap_fragment = new CMTileMapFragment();
		getChildFragmentManager().beginTransaction()
				.add(R.id.mainmap_fragment_container, main_tilemap_fragment)
				.commit();

		main_tilemap_fragment.setIsDoDjisktra(false);

		main_tilemap_fragment.setCMTileMapListener(new CMTileMapFragmentListener() {

			@Override
			public void onStationSelect() {
				if (tileSearchFragment != null)
					tileSearchFragment.refreshTitle();
			}

			@Override
			public void onRouteComputed(Route route) {
				startActivity(new Intent(getActivity(), CMRouteActivity.class));
			}

			@Override
			public void onMapZoom(int maxLevel, int level) {
				// Example: with maxLevel 3 and level 0, zoom-in is dimmed to 150 and zoom-out is
				// 255; at level 3 the reverse holds.
				if (level == 0)
					mainmap_zoom_in.setAlpha(150);
				else
					mainmap_zoom_in.setAlpha(255);
				if (level == maxLevel)
					mainmap_zoom_out.setAlpha(150);
				else
					mainmap_zoom_out.setAlpha(255);
			}

			@Override
			public void onMapHotelItemEvent(final int hightLightStationId, boolean isShowBottomGallery) {
				if (isShowBottomGallery) {
					mainmap_bottom_gallery.show(hightLightStationId, "hotel");
					
					// Skipped when the zoom area is already gone, so opening the gallery a second
					// time does not replay the slide.
					if (mainmap_zoom_area.getVisibility() != View.GONE) {
						Animation inAnim = new TranslateAnimation(0, 0, mainmap_bottom_gallery.getHeight(), 0);
						inAnim.setDuration(CMBottomGallery.DURATION);
						inAnim.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								mainmap_zoom_area.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						// One animation object drives both views, and its end listener hides only
						// the zoom area.
						mainmap_zoom_area.startAnimation(inAnim);
						mainmap_locate.startAnimation(inAnim);
					}
				} else {
					mainmap_bottom_gallery.dismiss();
					Animation inAnim = new TranslateAnimation(0, 0, -mainmap_bottom_gallery.getHeight(), 0);
					inAnim.setDuration(CMBottomGallery.DURATION);
					inAnim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							mainmap_zoom_area.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					mainmap_locate.startAnimation(inAnim);
				}
			}

		});

		// Bound on the application context, and onDestroyView unbinds on that same context, as the
		// platform requires.
		getHostActivty().getApplicationContext().bindService(new Intent(getHostActivty(), CMService.class), tcServiceConnection,
				Service.BIND_AUTO_CREATE);

		showAStation = false;

		mainmap_bottom_gallery = (CMBottomGallery) view.findViewById(R.id.mainmap_bottom_gallery);
		// Closing the gallery from its own control clears the hotel highlight and runs the same
		// restore slide as the dismiss branch above.
		mainmap_bottom_gallery.setTCBottomGalleryCloseListener(new CMBottomGalleryCloseListener() {
			@Override
			public void onTCBottomGalleryClose() {
				main_tilemap_fragment.disHighlightStationHotel();
				Animation inAnim = new TranslateAnimation(0, 0, -mainmap_bottom_gallery.getHeight(), 0);
				inAnim.setDuration(CMBottomGallery.DURATION);
				inAnim.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mainmap_zoom_area.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				mainmap_locate.startAnimation(inAnim);
			}
		});
		// The gallery starts hidden until a hotel item asks for it.
		mainmap_bottom_gallery.dismiss();

		return view;
	}

	/**
	 * Metro mode installs a bookmark action and a CMTileSearchFragment title. Business mode
	 * installs a list action that opens a web POI list only when getDetailURL returns a URL, plus
	 * a tap-only search title. The hotel category also starts an automatic locate, and the mode is
	 * then forwarded to the child map.
	 */
	public void setMapMode(boolean isMetroOrBusinessMode, final String businessCategory, ArrayList<BusinessData> businessDatas) {
		this.isMetroOrBusinessMode = isMetroOrBusinessMode;
		// The service may have connected before the mode was known.
		if (cmService != null)
			refreshCellNoticeBtn();
		mainmap_bottom_center_area.setVisibility(isMetroOrBusinessMode ? View.VISIBLE : View.GONE);
		if (isMetroOrBusinessMode) {
			setRightAction(R.drawable.cm_action_bar_fav, TCActivityAbstractClass.DEFAULT_BG, new OnClickListener() {

				@Override
				public void onClick(View v) {
					((CMMainMapActivity) getHostActivty()).showRight();
					TCTrackAgent.onFlurryEvent("Bookmark");
				}
			});

			tileSearchFragment = new CMTileSearchFragment();
			tileSearchFragment.setOnInitListener(new TCStatusListener() {
				@Override
				public void onTCStatus(boolean isOk, Object obj) {
					// The search title's height is set from the left action button's measured
					// height once the search fragment reports that it has initialised.
					tileSearchFragment.setHeight(tc_action_bar_left_btn.getMeasuredHeight());
					tileSearchFragment.refreshTitle();
				}
			});
			tileSearchFragment.setOnClearListener(new TCStatusListener() {
				@Override
				public void onTCStatus(boolean isOk, Object obj) {
					// Clearing the search makes the map re-check its current status.
					main_tilemap_fragment.checkCurrentStatus();
				}
			});
			setMidAction(tileSearchFragment);
		} else {
			setRightAction(R.drawable.tc_action_bar_list, TCActivityAbstractClass.DEFAULT_BG, new OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = CMWebAppActivity.getDetailURL(businessCategory);
					if (url != null) {
						startActivity(new Intent(cmApplication, CMWebAppActivity.class)
								.putExtra("KEY_IS_POI_LIST", true)
								.putExtra("WEBVIEW_URL", url)
								.putExtra("KEY_POI_CATEGORY", businessCategory));
					}

					TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName
							+ ("hotel".equals(businessCategory) ? "开房页" : "饭局页"), "地图列表图标点击");
				}
			});
			// Only the title text is used, because its edit area is hidden and a tap opens the
			// multi-search screen.
			View searchView = getActivity().getLayoutInflater().inflate(R.layout.layout_title_multisearch, null);
			searchView.findViewById(R.id.title_multisearch_et_area).setVisibility(View.GONE);
			searchView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(cmApplication, CMMultiSearchActivity.class).putExtra("KEY_POI_CATEGORY",
							businessCategory));

					TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName
							+ ("hotel".equals(businessCategory) ? "开房页" : "饭局页"), "地图搜索框");
				}
			});
			setMidAction(searchView);

			this.businessCategory = businessCategory;

			TextView title_multisearch_tv = (TextView) searchView.findViewById(R.id.title_multisearch_tv);
			// Categories other than hotel and food keep the layout's default title text.
			if ("hotel".equals(businessCategory))
				title_multisearch_tv.setText("输入地铁站搜索附近酒店");
			else if ("food".equals(businessCategory))
				title_multisearch_tv.setText("输入地铁站搜索附近餐厅");
			
			// isComingAuto is true here, so an out-of-city or failed fix quietly calls
			// showLocate(0) instead of warning the user.
			if ("hotel".equals(businessCategory)) {
				doLocate(true);
			}

		}

		main_tilemap_fragment.setMapMode(isMetroOrBusinessMode, businessCategory, businessDatas);
	}

	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, TCServiceBinder binder) {
			cmService = (CMService) binder.getTCService();
			refreshCellNoticeBtn();
		}

	};

	@Override
	public void onDestroyView() {
		// Locating is cancelled first so the listener is unregistered before the map goes away.
		// The child is removed with commitAllowingStateLoss, which tolerates running after state
		// is saved, and the application's route is then cleared.
		cancelLocate();
		getHostActivty().getApplicationContext().unbindService(tcServiceConnection);
		getChildFragmentManager().beginTransaction().remove(main_tilemap_fragment).commitAllowingStateLoss();
		cmApplication.setRouteEmpty();
		super.onDestroyView();
	}

	/**
	 * Set when onActivityResult shows a searched station. Because that result arrives before
	 * onResume, the flag makes the next onResume skip checkCurrentStatus once; it is then reset.
	 */
	private boolean showAStation;

	@Override
	public void onResume() {
		super.onResume();
		if (cmService != null)
			refreshCellNoticeBtn();

		// Example: in business mode with cmApplication.startStation set, the screen switches to
		// metro mode with no category or data.
		if (!isMetroOrBusinessMode && (cmApplication.startStation != null || cmApplication.endStation != null))
			setMapMode(true, null, null);
		if (tileSearchFragment != null)
			tileSearchFragment.refreshTitle();
		if (isMetroOrBusinessMode && !showAStation)
			main_tilemap_fragment.checkCurrentStatus();
		showAStation = false;
	}

	public int getRightBtnWidth() {
		return tc_action_bar_right_btn.getWidth();
	}

	/**
	 * Only metro mode changes the icon. With no autoNoticeRoute the icon is hidden and its
	 * animation cleared. Otherwise the red icon is used when noticeBgColor equals cm_notice_red
	 * and the green one for any other color, and a pulse animation, created once and reused, is
	 * started.
	 */
	private void refreshCellNoticeBtn() {
		if (isMetroOrBusinessMode) {
			if (cmService.autoNoticeRoute == null) {
				mainmap_notice.setAnimation(null);
				mainmap_notice.setVisibility(View.GONE);
			} else {
				if (null == mainmapAnimation) {
					mainmapAnimation = CMMainFragment.getNoticeAnimation(cmApplication);
				}
				if (cmService.noticeBgColor == getResources().getColor(R.color.cm_notice_red))
					mainmap_notice.setImageResource(R.drawable.cm_mainmap_notice_red);
				else
					mainmap_notice.setImageResource(R.drawable.cm_mainmap_notice_green);
				mainmap_notice.startAnimation(mainmapAnimation);
				mainmap_notice.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (CALL_SELECT_MARKING_LINE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				main_tilemap_fragment.resetMarkedStation();
			}
		} else if (CALL_SEARCH_STATION == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra defaults to station id 0, and a null lookup is ignored without
				// showing anything.
				Station station = metro.stations.get(data.getIntExtra("KET_STATION_RESULT", 0));
				if (null != station) {
					main_tilemap_fragment.showPopView(station);
					showAStation = true;
				}
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The toast appears on every call, even while a request is already running. Only the first
	 * call sets the options (high accuracy, bd09ll coordinates, 5000 ms scan span, with address)
	 * and requests a fix. isComingAuto is copied into isAutoLocate because the listener is built
	 * once and reads the field.
	 */
	private void doLocate(final boolean isComingAuto) {
		Toast.makeText(getActivity(), "定位中......", Toast.LENGTH_SHORT).show();
		if (!isLocating) {
			isLocating = true;
			isAutoLocate = isComingAuto;
			if (locationClient == null)
				locationClient = new LocationClient(getActivity());
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationMode.Hight_Accuracy);// 设置定位模式
			option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
			option.setScanSpan(5000);// 设置发起定位请求的间隔时间
			option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
			locationClient.setLocOption(option);
			locationClient.start();
			// The listener is built once and kept. It is registered again on each request because
			// cancelLocate unregisters it after every reply.
			if (locationListener == null) {
				locationListener = new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						// Double.MIN_VALUE in either coordinate counts as no fix. For an in-city
						// fix, metro mode pops up the nearest station and business mode passes its
						// id to showLocate. An out-of-city fix shows nothing on an auto request,
						// and on a manual one shows a retry toast when the city is empty or a
						// dialog naming the city otherwise.
						if (null != location && location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
							if (metro.isBaiduLoactionInThisCity(location.getLatitude(), location.getLongitude())) {
								Station station = metro.getNearestStation(location.getLatitude(), location.getLongitude(), true);
								if (isMetroOrBusinessMode)
									main_tilemap_fragment.showPopView(station);
								else
									main_tilemap_fragment.showLocate(station.stationId);
							} else if (isAutoLocate) {
								main_tilemap_fragment.showLocate(0);
							} else {
								if (TextUtils.isEmpty(location.getCity()))
									Toast.makeText(getActivity(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
								else
									new AlertDialog.Builder(getActivity())
											.setTitle("提示")
											.setMessage(getString(R.string.cm_location_wrong_warnning, location.getCity(), location.getCity()))
											.setPositiveButton(android.R.string.ok, null)
											.show();
							}
							// The success event is recorded for every valid fix, inside or outside
							// the city.
							TCTrackAgent.onFlurryEvent("LocatedSuccessfully");
						} else {
							if (isAutoLocate)
								main_tilemap_fragment.showLocate(0);
							Toast.makeText(getActivity(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
						}
						// Stopping after the first reply makes each doLocate yield one result,
						// even though a 5000 ms scan span was set.
						cancelLocate();
						isLocating = false;
					}
				};
			}
			locationClient.registerLocationListener(locationListener);
			locationClient.requestLocation();
		}
	}

	/**
	 * Safe to call before any locate ran, because both the client and the listener start null.
	 */
	private void cancelLocate() {
		if (locationClient != null) {
			if (locationListener != null)
				locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}
	}

	@Override
	public void onClick(View v) {
		// The suffix is empty unless the category is hotel or food, so in metro mode the tracking
		// labels use the city name alone.
		String pageName = "";
		if ("hotel".equals(businessCategory))
			pageName = "开房页地图";
		else if ("food".equals(businessCategory))
			pageName = "饭局页地图";

		switch (v.getId()) {
		case R.id.mainmap_notice:
			// Copies the route that the service keeps for its notice into the application, then
			// opens the route screen marked as coming from history.
			cmApplication.setRoute(cmService.startStation, cmService.startName, cmService.startCategory, cmService.startPoiId,
					cmService.startLatitude, cmService.startLongitude, cmService.endStation, cmService.endName, cmService.endCategory,
					cmService.endPoiId, cmService.endLatitude, cmService.endLongitude, cmService.djisktraModeMoreEffectOrLessExchange);
			startActivity(new Intent(getActivity(), CMRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", true));
			TCTrackAgent.onFlurryEvent("Alarm");
			break;
		case R.id.mainmap_stations:
			startActivity(new Intent(getActivity(), CMLinesActivity.class));
			TCTrackAgent.onFlurryEvent("StationBtn");
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "车站");

			break;
		case R.id.mainmap_search:
			// Opened for a result, which onActivityResult matches by CALL_SEARCH_STATION.
			startActivityForResult(new Intent(cmApplication, CMMultiSearchActivity.class).putExtra(
					"KET_IS_STATION_OR_POI", true), CALL_SEARCH_STATION);
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "搜索");

			break;
		case R.id.mainmap_locate:
			// A manual locate (isComingAuto false) warns the user when the fix is outside the
			// city.
			doLocate(false);
			TCTrackAgent.onFlurryEvent("Locate");
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + pageName, "定位");
			TCTrackAgent.onGoogleAgentEvent("地铁图", "定位");
			break;
		case R.id.mainmap_zoom_in:
			main_tilemap_fragment.zoomIn();
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + pageName, "放大");
			break;
		case R.id.mainmap_zoom_out:
			main_tilemap_fragment.zoomOut();
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + pageName, "缩小");
			break;
		default:
			break;
		}
	}
}
