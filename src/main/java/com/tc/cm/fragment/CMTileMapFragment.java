/*
 * Hosts the metro map screen. It draws the tile map, opens a station pop-up on tap, pins the start
 * and end stations, and runs a Dijkstra search over the metro graph to get a Route. In business
 * mode it also shows hotel or food bubbles, merged with promotion data from a cache file and a
 * server. Map taps go through getClickStation to showPopView or the business handlers, and the
 * pop-up buttons write the shared start and end stations and call checkStartAndEnd.
 * checkStartAndEnd redraws the markers and either draws the current route or starts doDjisktra,
 * which calls it again once done. setMapMode must run before business bubbles can appear, because
 * it creates the lists they are built from.
 */
package com.tc.cm.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFragment;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro.LineStationDest;
import com.tc.cm.CMData.Metro.Node;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.fragment.CMMainFragment.BusinessData;
import com.tc.cm.fragment.CMMainFragment.Food;
import com.tc.cm.fragment.CMMainFragment.Hotel;
import com.tc.net.TCNetUtil;
import com.tc.tilemap.TCTileMapBaseViewOverlay;
import com.tc.tilemap.TCTileMapItemizedOverlay;
import com.tc.tilemap.TCTileMapOverlayItem;
import com.tc.tilemap.TCTileMapPopViewOverlay;
import com.tc.tilemap.TCTileMapView;
import com.tc.view.TCImageView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns one TCTileMapView and all of its overlays. It is also the click listener for
 * the station pop-up's buttons, which onClick tells apart by view id.
 */
public class CMTileMapFragment extends TCFragment implements View.OnClickListener
{
    /**
     * Host callback. Every call site checks it for null, so events are dropped until
     * setCMTileMapListener has been called.
     */
    private CMTileMapFragmentListener      tileMapFragmentListener;
    /**
     * Created in onCreateView and returned as the fragment's whole view; onDestroyView releases
     * it.
     */
    private TCTileMapView                  main_map_tilemap;
    private CMData.Metro                   metro;
    /**
     * Holds the start pin and the end pin, plus the line dots and transfer pins when a route is
     * shown. checkStartAndEnd clears and refills it on every call.
     */
    private TCTileMapItemizedOverlay<CMMapOverlayItem>                     mapItemizedOverlay;
    /**
     * Created lazily by resetMarkedStation, together with markStations.
     */
    private TCTileMapItemizedOverlay<CMMapOverlayItem>                     markedStationItemizedOverlay;
    /**
     * Hotel or food bubbles for business mode. updateBusinessPops decides which of them are
     * visible at the current zoom.
     */
    private CMBusinessItemizedOverlay      mapBusinessItemizedOverlay;
    /**
     * Station pop-up, built on the first showPopView call. Its tag holds the Station it currently
     * shows; onClick reads it back and checkStartAndEnd compares it by identity.
     */
    private TCTileMapPopViewOverlay        popViewOverlay;
    /**
     * Current route, or null. It is written by setRoute, clearRoute and the background step of
     * doDjisktra, and read by checkStartAndEnd to decide between drawing a route and computing
     * one.
     */
    public Route                           route;
    /**
     * Stations of the service's current line in travel order, as filled by resetMarkedStation.
     */
    private ArrayList<CMData.Metro.Station> markStations;
    /**
     * Assigned asynchronously once the service bound in onCreateView connects, and null until
     * then. resetMarkedStation dereferences it, so it must not run earlier.
     */
    private CMService                      cmService;
    /**
     * When true, checkStartAndEnd computes a route once both ends are set, and it uses the
     * centered route pins instead of the bottom-anchored main-map pins.
     */
    private boolean                        isDoDjisktra;
    /**
     * Business bubble hidden because the station pop-up sits on the same station. hidePopView or
     * the next showPopView makes it visible again.
     */
    private TCTileMapOverlayItem           hideCMMapBusinessOverlayItem;
    
    /**
     * True in metro mode, where taps open the station pop-up. False in business mode, where taps
     * act on hotel or food bubbles.
     */
    private boolean                        isMetroOrBusinessMode;
    /**
     * Compared against "hotel" and "food". With any other value, business taps and bubble building
     * do nothing.
     */
    private String                         businessCategory;
    /**
     * Business list passed in by setMapMode. parseTuanData starts each rebuild from a fresh copy
     * of it.
     */
    private ArrayList<BusinessData> sourceBusinessData;
    /**
     * Best promotion per station for the current category, refilled by parseTuanData.
     */
    private ArrayList<TuanData>            tuanDatas;
    /**
     * Format pattern whose first argument is metro.metroAppId and whose second is the modified
     * stamp of the locally cached promotion file.
     */
    private static final String            STATION_BIZ_PROMOTION_URL = "https://api.transit-app.example/businesssvcs/stationBizPromotion/cityId/%1$d/modified/%2$d";
    /**
     * The list the bubbles are built from. It is the source list, with the entry of each station
     * that has a promotion replaced by that promotion, sorted by station position.
     */
    private ArrayList<BusinessData> currentBusinessDatas;
    
    /**
     * Pulsing marker placed by showLocate.
     */
    private CMMapLocateOverlay             locateOverlay;
    
    /**
     * Pixel value of 57.5dp. Two bubbles closer than this on both screen axes count as neighbours
     * in isNeighbour.
     */
    private int                            fusionDistance;
    private CMApplication                  cmApplication;
    /**
     * Hotel bubble drawn in highlight style; there is at most one. updateBusinessPops makes it
     * visible before any other bubble.
     */
    private CMMapBusinessOverlayHotelItem hightlightItem;
    
    /**
     * Views inside the pop-up layout. They are looked up once when the pop-up is built and
     * refilled for every station.
     */
    private ImageView                      main_map_popview_station_type;
    private TextView                       main_map_popview_start;
    private TextView                       main_map_popview_end;
    private View                           main_map_popview_station_info;
    private TCImageView                    main_map_popview_line_icon;
    private TextView                       main_map_popview_station_name;
    
    /**
     * Only stores the bound CMService. Nothing is cleared on disconnect, so cmService keeps its
     * last value.
     */
    private TCServiceConnection            tcServiceConnection       = new TCServiceConnection()
                                                                     {
                                                                         @Override
                                                                         public void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcServiceBinder)
                                                                         {
                                                                             cmService = (CMService) tcServiceBinder.getTCService();
                                                                         }
                                                                         
                                                                         @Override
                                                                         public void onServiceDisconnected(ComponentName name)
                                                                         {
                                                                         }
                                                                     };
    
    /**
     * Host callbacks. Each one is invoked on the UI thread, from map events, pop-up clicks or the
     * end of a route computation.
     */
    public interface CMTileMapFragmentListener
    {
        /**
         * active is true when the hotel bubble at stationId becomes highlighted, and false when
         * that highlight is dropped.
         */
        public void onMapHotelItemEvent(int stationId, boolean active);
        /**
         * The first argument receives the map's maximum zoom level and the second the current zoom
         * level.
         */
        public void onMapZoom(int zoomedOutLevel, int currentLevel);
        /**
         * Receives the drawn route, or null when no route exists or none is being computed.
         */
        public void onRouteComputed(Route newRoute);
        /**
         * Fired after the pop-up's start or end button has set a station and the markers have been
         * redrawn.
         */
        public void onStationSelect();
    }
    
    /**
     * Builds the map from the metro's size and tile source, installs the tap and zoom handlers,
     * binds CMService and adds the overlays. onZoom calls the business overlay without a null
     * check, so that overlay must exist before any zoom event arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        main_map_tilemap = new TCTileMapView(getActivity());
        // Shared metro data. Every station, node, line and edge lookup in this class goes through
        // this reference.
        metro = CMData.getInstance().getMetro();
        // The application object holds startStation, endStation and the bitmap cache that all
        // overlay items draw from.
        cmApplication =  (CMApplication) getActivity().getApplication();
        
        main_map_tilemap.init(metro.mapWidth,
                metro.mapHeight,
                metro.getTilesPrefix(),
                metro.getTilesRoot(), metro.isTileJpgOrPng,
                false, Color.parseColor("#EFEFEF"));
            
        // The route and endpoint overlay is added first; the locate, business and pop-up overlays
        // are added after it.
        mapItemizedOverlay = new TCTileMapItemizedOverlay<CMMapOverlayItem>(null);
        main_map_tilemap.addTCTileMapOverlay(mapItemizedOverlay);
        
        main_map_tilemap.setTCTileMapViewListener(new TCTileMapView.TCTileMapViewListener()
        {
            @Override
            public void onMapMove()
            {
            }
            
            @Override
            public void onClick(int x, int y)
            {
            	if(!main_map_tilemap.isMapHighlightOverlays()){// 当前地图上没有被高亮区域时才响应
                    // The first station whose hit area contains the tap is used; when none
                    // matches, the tap counts as a tap on empty map.
                    CMData.Metro.Station cStation = getClickStation(x, y);
                    if (cStation != null)
                    {
                        // Metro mode opens the pop-up and sends a tracking event with the station
                        // name.
                        if(isMetroOrBusinessMode){
                            showPopView(cStation);
                            TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "地铁查询地图车站点击", cStation.stationName);
                        }else{
                            // Food mode opens the POI list for the tapped station, even where no
                            // bubble is visible at that station.
                            if("food".equals(businessCategory)){
                                startActivity(new Intent(cmApplication, CMWebAppActivity.class).putExtra("KEY_IS_POI_LIST", true).putExtra("KEY_POI_CATEGORY", businessCategory).putExtra("KEY_STAIION_ID", cStation.stationId));
                                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "饭局页", "餐厅地图非气泡点击", cStation.stationName);
                            }else if("hotel".equals(businessCategory)){// 如果是酒店
                                // Hotel mode searches for the bubble belonging to the tapped
                                // station. If there is none, the highlight stays as it was.
                                for(CMMapBusinessOverlayItem overlayItem : mapBusinessItemizedOverlay.mapOverlayItems){
                                    if(overlayItem.businessInfo.stationId == cStation.stationId){
                                        highlightStationHotel((CMMapBusinessOverlayHotelItem) overlayItem);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // A tap on empty map closes the pop-up and drops any hotel highlight. The
                        // host is told before disHighlightStationHotel runs, because that call
                        // nulls the item whose station id the event needs.
                        hidePopView();
                        if(hightlightItem != null){
                            if (tileMapFragmentListener != null)
                            {
                                tileMapFragmentListener.onMapHotelItemEvent(hightlightItem.businessInfo.stationId, false);
                            }
                        }
                        disHighlightStationHotel();
                        TCTrackAgent.onFlurryEvent("Map");
                    }
            	}
            }
            
            @Override
            public void onDoubleClick(int x, int y)
            {
                // Zooms in about the tapped point.
                main_map_tilemap.zoomIn(x, y);
            }
            
            @Override
            public void onZoom()
            {
                // Bubble size and overlap both depend on the zoom level, so visibility is
                // recomputed after every zoom change before the host is told.
                mapBusinessItemizedOverlay.updateBusinessPops();
                if (tileMapFragmentListener != null)
                {
                    tileMapFragmentListener.onMapZoom(main_map_tilemap.getMaxZoomLevel(), main_map_tilemap.getCurrentZoomLevel());
                }
            }
            
            @Override
            public void onSingleTouchDown(int x, int y)
            {
            	if(!main_map_tilemap.isMapHighlightOverlays()){// 当前地图上没有被高亮区域时才响应
                    CMData.Metro.Station cStation = getClickStation(x, y);
                    if (cStation != null)
                    {
                        // Touch-down feedback is a rectangle over the station's name button when
                        // the touch falls inside it, and a circle around the station dot
                        // otherwise.
                        if(cStation.isPointWithinRectangle(x, y)){
                            main_map_tilemap.setTouchHighlightAreaBackground(R.drawable.cm_map_touch_down_rect);    
                            // The origin is passed in map units, while width and height are
                            // converted to screen pixels with mapDistance2Screen.
                            main_map_tilemap.updateTouchAreaLayout((int)cStation.btnOriginX, (int)cStation.btnOriginY, main_map_tilemap.mapDistance2Screen((int)cStation.btnWidth), main_map_tilemap.mapDistance2Screen((int)cStation.btnHeight));
                        }else{
                            main_map_tilemap.setTouchHighlightAreaBackground(R.drawable.cm_map_touch_down_oval);
                            // The circle covers 40 map units around the dot. The origin moves 40
                            // units up and left in map space, and the size is twice the converted
                            // radius; for example, if mapDistance2Screen(40) returns 20, the
                            // highlight is 40 by 40 px.
                            int radius = main_map_tilemap.mapDistance2Screen(40);            
                            main_map_tilemap.updateTouchAreaLayout((int)(cStation.dotX - 40), (int)(cStation.dotY - 40), radius * 2, radius * 2); 
                        }
                        main_map_tilemap.showTouchHighlightAreaBackground();
                    }
            	}
            }
            
            @Override
            public void onMapLoaded()
            {
                // Centers the whole map on load, then fits it to the current route if one is set.
                main_map_tilemap.setCenter(main_map_tilemap.getMapWidth() / 2, main_map_tilemap.getMapHeight() / 2, false);
                if (route != null)
                {
                    zoom2RouteSpan();
                }
                if(mapBusinessItemizedOverlay != null){
                    mapBusinessItemizedOverlay.clear();// 防止添加两遍
                    // updateBusinessPops rebuilds items only when the overlay is empty, so
                    // clearing first makes it build new bubbles from currentBusinessDatas.
                    mapBusinessItemizedOverlay.updateBusinessPops();
                }
            }
        });
        
        // Bound through the application context; onDestroyView unbinds the same connection object
        // through the same context.
        getActivity().getApplicationContext().bindService(new Intent(getActivity(), CMService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);
        
        // A freshly created view starts without a route; checkStartAndEnd will compute or report
        // one.
        route = null;
        
        locateOverlay = new CMMapLocateOverlay();
        main_map_tilemap.addTCTileMapOverlay(locateOverlay);
        
        mapBusinessItemizedOverlay = new CMBusinessItemizedOverlay(null);
        main_map_tilemap.addTCTileMapOverlay(mapBusinessItemizedOverlay);
        
        // Converted once here; isNeighbour compares screen distances against this value.
        fusionDistance = getHostActivty().tcActivityAbstractClass.dp2px(57.5);
        
        return main_map_tilemap;
    }
    
    /**
     * Switches between metro mode and business mode. Metro mode clears the bubbles and requests a
     * rebuild. Business mode stores the list, creates fresh promotion and bubble lists, and loads
     * promotions, first from the cache file and then from the server.
     */
    public void setMapMode(boolean isMetroOrBusinessMode, String businessCategory, ArrayList<BusinessData> businessDatas){
    	this.isMetroOrBusinessMode = isMetroOrBusinessMode;
    	this.businessCategory = businessCategory;
    	if(isMetroOrBusinessMode) {
    		// The rebuild draws from currentBusinessDatas. That list stays null until business
    		// mode has been entered once, so before then no bubbles are added.
    		mapBusinessItemizedOverlay.clear();
            mapBusinessItemizedOverlay.updateBusinessPops();
    	}
    	else{
            sourceBusinessData = businessDatas;
    		// These lists must exist before getTuanDatas runs, because parseTuanData clears and
    		// fills them without null checks.
    		tuanDatas = new ArrayList<CMTileMapFragment.TuanData>();
    		currentBusinessDatas = new ArrayList<CMMainFragment.BusinessData>();
    		getTuanDatas();
    	}
    }
    
    public int getMapWidth(){
        return main_map_tilemap.getMapWidth();
    }
    
    public int getMapHeight(){
        return main_map_tilemap.getMapHeight();
    }
    
	/**
	 * Loads promotions in two steps. The cached file is parsed at once so bubbles appear without
	 * waiting. A background request then sends that file's modified stamp, and the file is
	 * rewritten when the server answers OK with a different stamp or a stamp of 0.
	 */
	private void getTuanDatas(){
		// This is 0 when no usable cache file exists, and that 0 is the stamp the request then
		// sends.
		int modified = parseTuanData(metro.getMetroRoot()+"tuanDataFile");
		
		 final AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>()
	        {
	            // Set only in the background step and read afterwards in onPostExecute, so it
	            // reports whether the cache file was rewritten.
	            boolean status = false;
	            @Override
	            protected String doInBackground(String... params) // 0: modified, 1: 本地文件路径
	            {
	            	// params[0] is the cached stamp as text, and params[1] is the cache file path.
	            	int modified = Integer.parseInt(params[0]);
	                String downloadUrl = String.format(STATION_BIZ_PROMOTION_URL, metro.metroAppId, modified);
	                String reply = TCNetUtil.httpGet2String(downloadUrl, null, true);
	                if(reply != null)
	                {
	                	try {
	    					JSONObject jsonObject = new JSONObject(reply);
	    					if("OK".equals(jsonObject.getString("status")))
	    					{
	    						int newModified = jsonObject.getInt("modified");
	    						// The file is written when the server reports 0 or a stamp
	    						// different from the cached one. Equal non-zero stamps leave it
	    						// alone: cached 5 with server 5 writes nothing, while server 6
	    						// writes the reply.
	    						if(newModified == 0 || modified != newModified)
	    						{
	    							// The raw reply is stored as the cache, so parseTuanData reads
	    							// exactly the JSON shape the server sends.
	    							TCUtil.inputStream2File(new ByteArrayInputStream(reply.getBytes()), params[1]);
	    							status = true;
	    						}
	    					}
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    				}
	                }
	                // The path is returned whatever the outcome; status decides whether
	                // onPostExecute parses the file again.
	                return params[1];
	            }
	            
	            @Override
	            protected void onPostExecute(String result)
	            {
	                // The file is parsed again only after a successful write to this metro's cache
	                // path.
	                if(status && result.equals(metro.getMetroRoot()+"tuanDataFile")){
	                	// parseTuanData returns the stamp stored in the file, so 0 here means the
	                	// new reply carried stamp 0 or could not be parsed. The empty-data toast
	                	// appears only in editor builds.
	                	if(parseTuanData(result) == 0){
	                		if (cmApplication.isEditorVersion())
	                		{
	                			Toast.makeText(cmApplication, "抱歉，这个城市暂时没有团购数据", Toast.LENGTH_SHORT).show();
	                		}
	                	}else{
	                		Toast.makeText(cmApplication, "团购详情已更新", Toast.LENGTH_SHORT).show();
	                	}
	                }
	            }
	        };
	        // Arguments match params[0] and params[1] in doInBackground.
	        asyncTask.execute(String.valueOf(modified), metro.getMetroRoot()+"tuanDataFile");
    }
	
	/**
	 * Rebuilds currentBusinessDatas as a copy of the source list, in which each station's best
	 * current promotion for the category replaces that station's business entry. The merged list
	 * is sorted by station position and the bubbles are rebuilt. Returns the file's modified
	 * stamp, or 0 when the file does not exist or parsing fails before the stamp is read.
	 */
	private int parseTuanData(String filePath){
		int modified = 0;
		// Resets from the source list first, so promotions from an earlier parse never pile up.
		currentBusinessDatas.clear();
    	if(sourceBusinessData != null){
    		currentBusinessDatas.addAll(sourceBusinessData);
    	}
    	
    	if(TCUtil.isFileExist(filePath)){
    		try {
    			JSONObject jsonObject = new JSONObject(TCUtil.file2String(filePath));
                JSONObject promotions = jsonObject.getJSONObject("promotions");			    			
                JSONArray jsonArray;
    			// Cleared only once the file has parsed as JSON. When no file exists, old
    			// tuanDatas entries remain but are not merged.
    			tuanDatas.clear();
                // promotions maps each station id, as a string key, to an array of promotion
                // objects.
                for(Iterator<String>iter = promotions.keys();iter.hasNext();)
                {
                	String stationIdString = iter.next();
    				jsonArray = promotions.getJSONArray(stationIdString);
    				int stationId = Integer.parseInt(stationIdString);
    				TuanData bestTuanData = null;
    				for(int i = 0; i< jsonArray.length(); i++){
	    				JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
	    				// category, shop, promotion, price, start, end and priority are read with
	    				// get methods, so a missing one throws JSONException and ends the whole
	    				// parse. listPrice, level and currency are optional, and an absent
	    				// listPrice becomes NaN through optDouble.
	    				TuanData tempTuanData = new TuanData(jsonObjectTemp.getInt("category"), jsonObjectTemp.getString("shop"), jsonObjectTemp.getString("promotion"), (float)jsonObjectTemp.getDouble("price"), jsonObjectTemp.getInt("start"), jsonObjectTemp.getInt("end"), jsonObjectTemp.getInt("priority"), stationId, 0, 0, (float)jsonObjectTemp.optDouble("listPrice"), jsonObjectTemp.optInt("level"), jsonObjectTemp.optString("currency"));
	    				// Category 1 is kept in hotel mode and category 2 in food mode. A
	    				// promotion also has to be inside its time window.
	    				if((("hotel".equals(businessCategory) && tempTuanData.catagory == 1) || ("food".equals(businessCategory) && tempTuanData.catagory == 2)) && tempTuanData.isTimeAvailable()){
	    					if(bestTuanData == null){
	    						bestTuanData = tempTuanData;
	    					}else if(bestTuanData.compareTo(tempTuanData) < 0){
	    						bestTuanData = tempTuanData;
	    					}
	    				}
    				}
    				if(bestTuanData != null){
    					tuanDatas.add(bestTuanData);
    				}
    			}
                // Read after the loop. If the key is absent, the exception skips the merge and
                // sort below and the plain source list stays.
                modified = jsonObject.getInt("modified");
		
				// For each promoted station, only the first business entry with the same station
				// id is removed. The break right after remove also keeps the for-each loop from
				// continuing over a list it has just changed.
				for(TuanData  tuanData : tuanDatas){
					for(BusinessData businessData : currentBusinessDatas){
						if(tuanData.stationId == businessData.stationId){
							currentBusinessDatas.remove(businessData);
							break;
						}
					}
				}
				currentBusinessDatas.addAll(tuanDatas);
				// Sorts top to bottom by dot y, then left to right by dot x. updateBusinessPops
				// walks bubbles in this order, so when two overlap the upper one stays visible.
				// Every stationId in the list must exist in metro.stations.
				Collections.sort(currentBusinessDatas, new Comparator<CMMainFragment.BusinessData>() {
					@Override
					public int compare(BusinessData lhs, BusinessData rhs) {
						int result = 0;
						CMData.Metro.Station stationLhs = metro.stations.get(lhs.stationId);
						CMData.Metro.Station stationRhs = metro.stations.get(rhs.stationId);
						if(stationLhs.dotY > stationRhs.dotY){
							result = 1;
						}else if(stationLhs.dotY < stationRhs.dotY){
							result = -1;
						}else{
							if(stationLhs.dotX > stationRhs.dotX){
								result = 1;
							}else if(stationLhs.dotX < stationRhs.dotX){
								result = -1;
							}
						}
						return result;
					}
				});	
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            
    	}		
		
		// Clearing makes updateBusinessPops build new bubbles from the merged list. This also runs
		// when no file exists, so the plain source list is still shown.
		mapBusinessItemizedOverlay.clear();
        mapBusinessItemizedOverlay.updateBusinessPops();
		return modified;
	}
    
    /**
     * Must be set before checkStartAndEnd runs to affect the pin style and whether a route is
     * computed.
     */
    public void setIsDoDjisktra(boolean isDoDjisktra){
        this.isDoDjisktra = isDoDjisktra;
    }
    
    /**
     * Collects the stations of the service's current line: in lineNodes order when
     * cmService.direction is true, reversed otherwise. It then opens the pop-up at the first one;
     * for stations A, B, C with direction false the list is C, B, A and the pop-up opens at C.
     * With currentLineId of 0 or less, the list is only cleared.
     */
    public void resetMarkedStation()
    {
        if(markedStationItemizedOverlay == null){
            markedStationItemizedOverlay = new TCTileMapItemizedOverlay<CMMapOverlayItem>(null);
            main_map_tilemap.addTCTileMapOverlay(markedStationItemizedOverlay);
            markStations = new ArrayList<CMData.Metro.Station>();
        }
        markedStationItemizedOverlay.clear();
        markStations.clear();
        if (cmService.currentLineId > 0)
        {
            ArrayList<CMData.Metro.Node> nodes = metro.lines.get(cmService.currentLineId).lineNodes;
            if (cmService.direction)
            {
                for (int i = 0; i < nodes.size(); i++)
                {
                    markStations.add(metro.stations.get(nodes.get(i).stationId));
                }
            }
            else
            {
                for (int i = nodes.size() - 1; i >= 0; i--)
                {
                    markStations.add(metro.stations.get(nodes.get(i).stationId));
                }
            }
            showPopView(markStations.get(0));
        }
    }
    
    /**
     * Releases the map and unbinds the service before the base class tears down the view.
     */
    @Override
    public void onDestroyView()
    {
        main_map_tilemap.release();
        getActivity().getApplicationContext().unbindService(tcServiceConnection);
        super.onDestroyView();
    }
    
    /**
     * Points the user at a station. In hotel mode, stationId 0 highlights the bubble nearest the
     * screen center and hides the locate marker. Any other id highlights that station's bubble,
     * zooms to level 1 and shows the marker plus a toast under the station. Outside hotel mode it
     * only zooms and shows the marker.
     */
    public void showLocate(int stationId){
        if("hotel".equals(businessCategory)){
            CMMapBusinessOverlayHotelItem toHighlightItem = null;
            if(stationId == 0){
                double minDisntance = Double.MAX_VALUE;
                // The screen center is converted to map coordinates, because station dots are
                // stored in map coordinates.
                Point mapCenter = main_map_tilemap.screen2Map(main_map_tilemap.getWidth() / 2, main_map_tilemap.getHeight() / 2);
                for(CMMapBusinessOverlayItem overlayItem : mapBusinessItemizedOverlay.mapOverlayItems){
                    CMData.Metro.Station station = metro.stations.get(overlayItem.businessInfo.stationId);
                    // Only a strictly smaller distance wins, so among equal distances the earlier
                    // bubble is kept. With no bubbles, toHighlightItem stays null and
                    // highlightStationHotel clears the highlight.
                    double distance = TCUtil.getDistance(mapCenter.x, mapCenter.y, station.dotX, station.dotY);
                    if(distance < minDisntance){
                        minDisntance = distance;
                        toHighlightItem = (CMMapBusinessOverlayHotelItem) overlayItem;
                    }
                }
                locateOverlay.dismiss();
            }
            else{
                for(CMMapBusinessOverlayItem overlayItem : mapBusinessItemizedOverlay.mapOverlayItems){
                    if(overlayItem.businessInfo.stationId == stationId){
                        toHighlightItem = (CMMapBusinessOverlayHotelItem) overlayItem;
                        break;
                    }
                }
                
                // The zoom and the centering in updateLocate are called before map2Screen below,
                // which turns the station dot into the screen point used to place the toast.
                main_map_tilemap.zoomTo(1);
                CMData.Metro.Station station = metro.stations.get(stationId);
                locateOverlay.updateLocate(main_map_tilemap, (int) station.dotX, (int) station.dotY);
                Point stationPoint = main_map_tilemap.map2Screen((int) station.dotX, (int) station.dotY);
                Toast toast = Toast.makeText(cmApplication, "距您最近的车站", Toast.LENGTH_LONG);
                // Text toasts have no view on API 30+; this one is placed by its view.
                TextView toastText = new TextView(cmApplication);
                toastText.setText("距您最近的车站");
                toast.setView(toastText);
                TCUtil.measureView(toast.getView());
                // Offsets are measured from the top-left corner. x centers the toast on the
                // station, and y is the station's screen y plus the toast height and 15dp. For a
                // station at (300, 400), a 120 by 40 px toast and 15dp of 45 px, the offsets are
                // (240, 485).
                toast.setGravity(Gravity.TOP|Gravity.LEFT, stationPoint.x - toast.getView().getMeasuredWidth() / 2, stationPoint.y + toast.getView().getMeasuredHeight() + getHostActivty().tcActivityAbstractClass.dp2px(15));
                toast.show();
            }
            highlightStationHotel(toHighlightItem);
        }else{
            // The overlay is recreated if it is null, then the same zoom and marker steps follow.
            if(locateOverlay == null){
                locateOverlay = new CMMapLocateOverlay();
                main_map_tilemap.addTCTileMapOverlay(locateOverlay);
            }
            main_map_tilemap.zoomTo(1);
            CMData.Metro.Station station = metro.stations.get(stationId);
            locateOverlay.updateLocate(main_map_tilemap, (int) station.dotX, (int) station.dotY);
        }
    }
    
    /**
     * Moves the highlight. A non-null bubble gets the highlight style, is reported active, and
     * triggers a new visibility pass so it is shown first. null reports the previous station
     * inactive and clears the highlight.
     */
    private void highlightStationHotel(CMMapBusinessOverlayHotelItem businessOverlayHotelItem){
        if (hightlightItem != null)
        {
            hightlightItem.setHighlight(false);
        }
        if(businessOverlayHotelItem != null){
            hightlightItem = businessOverlayHotelItem;
            hightlightItem.setHighlight(true);
            if (tileMapFragmentListener != null)
            {
                tileMapFragmentListener.onMapHotelItemEvent(hightlightItem.businessInfo.stationId, true);
            }
            // updateBusinessPops places the highlighted bubble first and hides any bubbles that
            // now overlap it.
            mapBusinessItemizedOverlay.updateBusinessPops();
        }else{
            if(hightlightItem != null){
                if (tileMapFragmentListener != null)
                {
                    tileMapFragmentListener.onMapHotelItemEvent(hightlightItem.businessInfo.stationId, false);
                }
            }
            hightlightItem = null;
            mapBusinessItemizedOverlay.refresh();
        }
    }
    
    /**
     * Clears the highlight without telling the listener. Callers that need the inactive event must
     * send it before calling this.
     */
    public void disHighlightStationHotel(){
        if(hightlightItem != null){
            hightlightItem.setHighlight(false);
            hightlightItem = null;
            mapBusinessItemizedOverlay.refresh();
        }
    }
    
    public void zoomIn()
    {
        main_map_tilemap.zoomIn();
    }
    
    public void zoomOut()
    {
        main_map_tilemap.zoomOut();
    }
    
    /**
     * 还原地图状态
     */
    public void checkCurrentStatus()
    {
        // Redraws the markers, then centers on whichever end is the only one set. With both ends
        // set, any route fitting is done inside checkStartAndEnd; with neither set, the view stays
        // where it is.
        checkStartAndEnd();
        if (cmApplication.startStation != null && cmApplication.endStation == null)
        {
            main_map_tilemap.setCenter((int) cmApplication.startStation.dotX, (int) cmApplication.startStation.dotY, true);
        }
        else if (cmApplication.startStation == null && cmApplication.endStation != null)
        {
            main_map_tilemap.setCenter((int) cmApplication.endStation.dotX, (int) cmApplication.endStation.dotY, true);
        }
    }
    
    /**
     * Stores the route and redraws. A null route with both ends set and isDoDjisktra true starts a
     * new computation.
     */
    public void setRoute(Route route)
    {
        this.route = route;
        checkStartAndEnd();
    }
    
    public void setCMTileMapListener(CMTileMapFragmentListener tileMapFragmentListener)
    {
        this.tileMapFragmentListener = tileMapFragmentListener;
    }
    
    /**
     * Linear scan over all stations. The first station whose hit area contains the point is
     * returned, so overlapping areas are resolved by the map's iteration order; returns null when
     * nothing is hit.
     */
    private Station getClickStation(int x, int y)
    {
        for (Map.Entry<Integer, Station> entry : metro.stations.entrySet())
        {
           if (entry.getValue().isPointWithin(x, y))
           {
               System.out.println("YES!!you clicked "+entry.getValue().stationName);
               return entry.getValue();
           }
        }
        return null;
    }
    
    /**
     * Shows the pop-up above a station. It restores a bubble hidden for an earlier station, builds
     * the pop-up once, fills in the line icon, name and toilet marker, and anchors it
     * bottom-center on the dot. It then hides the business bubble at the same station so the two
     * do not overlap.
     */
    public void showPopView(CMData.Metro.Station cStation)
    {
        if(hideCMMapBusinessOverlayItem != null){
    	    hideCMMapBusinessOverlayItem.setVisible(true);
            hideCMMapBusinessOverlayItem = null;
        }
        if (popViewOverlay == null)
        {
            View view = getLayoutInflater(getArguments()).inflate(R.layout.layout_tile_map_popview, null);
            view.findViewById(R.id.main_map_popview_tile).setOnClickListener(this);
            // The touch listeners only tint the pressed view. They return false so the click
            // listener still receives the click.
            view.findViewById(R.id.main_map_popview_tile).setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        v.setBackgroundResource(R.color.cm_booking_blue);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        v.setBackgroundResource(android.R.color.transparent);
                    }
                    return false;
                }
            });
            main_map_popview_line_icon = (TCImageView) view.findViewById(R.id.main_map_popview_line_icon);
            main_map_popview_station_name = (TextView) view.findViewById(R.id.main_map_popview_station_name);
            main_map_popview_station_type = (ImageView) view.findViewById(R.id.main_map_popview_station_type);
            main_map_popview_start = (TextView) view.findViewById(R.id.main_map_popview_start);
            main_map_popview_start.setOnClickListener(this);
            main_map_popview_start.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        main_map_popview_start.setTextColor(Color.WHITE);
                        main_map_popview_start.setBackgroundResource(R.color.cm_pop_start_txt);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        main_map_popview_start.setTextColor(getResources().getColor(R.color.cm_pop_start_txt));
                        main_map_popview_start.setBackgroundResource(android.R.color.transparent);
                    }
                    return false;
                }
            });
            main_map_popview_end = (TextView) view.findViewById(R.id.main_map_popview_end);
            main_map_popview_end.setOnClickListener(this);
            main_map_popview_end.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        main_map_popview_end.setTextColor(Color.WHITE);
                        main_map_popview_end.setBackgroundResource(R.color.cm_pop_end_txt);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        main_map_popview_end.setTextColor(getResources().getColor(R.color.cm_pop_end_txt));
                        main_map_popview_end.setBackgroundResource(android.R.color.transparent);
                    }
                    return false;
                }
            });
            main_map_popview_station_info = view.findViewById(R.id.main_map_popview_station_info);
            main_map_popview_station_info.setOnClickListener(this);
            main_map_popview_station_info.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        main_map_popview_station_info.setBackgroundResource(R.color.cm_booking_blue);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        main_map_popview_station_info.setBackgroundResource(android.R.color.transparent);
                    }
                    return false;
                }
            });
            // The pop-up is two thirds as wide as the map view at the moment it is built.
            // initOffset puts its bottom center on the anchor point.
            popViewOverlay = new TCTileMapPopViewOverlay(view, main_map_tilemap.getWidth() * 2 / 3, 0)
            {
                @Override
                protected void initOffset()
                {
                    popViewOverlay.setOffset(-popViewOverlay.getWidth() / 2, -popViewOverlay.getHeight());
                }
            };
            main_map_tilemap.addTCTileMapOverlay(popViewOverlay);
        }
        // The tag is read back by onClick and compared by identity in checkStartAndEnd.
        popViewOverlay.setTag(cStation);
        ArrayList<CMData.Metro.Node> nodes = cStation.getAllNodes();
        // Transfer stations get the transfer icon. Other stations get the icon of their first
        // node's line, with a 5dp right margin.
        if (cStation.isTransfer())
        {
            main_map_popview_line_icon.setImageResource(R.drawable.cm_popview_transfer);
        }
        else
        {
            ((RelativeLayout.LayoutParams)main_map_popview_line_icon.getLayoutParams()).setMargins(0, 0, getHostActivty().tcActivityAbstractClass.dp2px(5), 0);
            metro.setLineIconImageView(main_map_popview_line_icon, nodes.get(0).lineId);
        }
        // Measures the icon after it changes and before the offset below is taken from the
        // pop-up's size.
        TCUtil.measureView(main_map_popview_line_icon);
        main_map_popview_station_name.setText(cStation.stationName);
        if (cStation.hasToilet())
        {
            main_map_popview_station_type.setImageResource(R.drawable.cm_toilet);
        }
        else
        {
            main_map_popview_station_type.setImageDrawable(null);
        }
        // The offset is recomputed on each call, because the content, and with it the pop-up's
        // size, changes from station to station.
        popViewOverlay.setOffset(-popViewOverlay.getWidth() / 2, -popViewOverlay.getHeight());
        popViewOverlay.showPopView(main_map_tilemap, (int) cStation.dotX, (int) cStation.dotY);
        TCTrackAgent.onFlurryEvent("MapBubbleMore");
        
        // Only the first bubble found at this station is hidden. The overlay is refreshed only
        // when a bubble was found.
        for(int i = 0; i < mapBusinessItemizedOverlay.size(); i++ ){
            CMMapBusinessOverlayItem mapBusinessOverlayItem = mapBusinessItemizedOverlay.getTCTileMapOverlayItem(i);
            if(mapBusinessOverlayItem.businessInfo.stationId == cStation.stationId){
                hideCMMapBusinessOverlayItem = mapBusinessOverlayItem;
                hideCMMapBusinessOverlayItem.setVisible(false);
                mapBusinessItemizedOverlay.refresh();
                break;
            }
        }
    }

    /**
     * Does nothing when the pop-up was never built or is already hidden. In that case a hidden
     * bubble is not restored here.
     */
    public void hidePopView()
    {
        if (popViewOverlay != null && popViewOverlay.getVisibility() == View.VISIBLE)
        {
            popViewOverlay.hidePopView();
            if(hideCMMapBusinessOverlayItem != null){
                hideCMMapBusinessOverlayItem.setVisible(true);
                hideCMMapBusinessOverlayItem = null;
                mapBusinessItemizedOverlay.refresh();
            }
        }
    }
    
    /**
     * Fits the view to the bounding box of all route stations, with dot coordinates truncated to
     * int. Dots (10.7, 50) and (40, 20.2) give left 10, top 20, right 40, bottom 50.
     */
    private void zoom2RouteSpan()
    {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < route.routeNodes.size(); i++)
        {
            Node node = route.routeNodes.get(i);
            CMData.Metro.Station cStation = metro.stations.get(node.stationId);
            if (left > cStation.dotX)
            {
                left = (int) cStation.dotX;
            }
            if (top > cStation.dotY)
            {
                top = (int) cStation.dotY;
            }
            if (right < cStation.dotX)
            {
                right = (int) cStation.dotX;
            }
            if (bottom < cStation.dotY)
            {
                bottom = (int) cStation.dotY;
            }
        }
        main_map_tilemap.setSpan(left, top, right, bottom);
    }
    
    /**
     * Redraws every marker from the application's start and end stations. The start pin comes
     * first. With both ends and a route, the route is highlighted, fitted and marked; with both
     * ends and no route, one is computed or null is reported. The end pin comes last, and a pop-up
     * standing on either end station is closed.
     */
    private void checkStartAndEnd()
    {
        mapItemizedOverlay.clear();// 先清空起终点标志
        if (cmApplication.startStation != null)
        {
            // Route pins are centered on the point, while main-map pins sit with their bottom on
            // it, giving a y offset of half or full height.
            CMMapOverlayItem mapOverlayItem = new CMMapOverlayItem(new Point((int) cmApplication.startStation.dotX, (int) cmApplication.startStation.dotY), "res:" +(isDoDjisktra?R.drawable.cm_route_map_pin_start : R.drawable.cm_main_map_pin_start));
            mapOverlayItem.setOffsetX(-mapOverlayItem.getWidth() / 2);
            mapOverlayItem.setOffsetY(isDoDjisktra?-mapOverlayItem.getHeight() / 2 : -mapOverlayItem.getHeight());
            mapItemizedOverlay.addTCTileMapOverlayItem(mapOverlayItem);
            if (popViewOverlay != null)
            {
                // Identity check: the pop-up closes only if it shows this same Station object.
                if (popViewOverlay.getTag() == cmApplication.startStation)
                {
                    hidePopView();
                }
            }
        }
        if (cmApplication.startStation != null && cmApplication.endStation != null)
        {
            if (route != null)
            {
            	// Turns on overlay highlighting. While it is on, map taps and touch-downs are
            	// ignored until clearRoute turns it off.
            	main_map_tilemap.highlightOverlays();
                int left = Integer.MAX_VALUE;
                int top = Integer.MAX_VALUE;
                int right = Integer.MIN_VALUE;
                int bottom = Integer.MIN_VALUE;
                // Within each run, the first node gets no marker, the last node gets a transfer
                // pin unless the run is the final one, and every node in between gets a dot in the
                // line's color. All nodes feed the bounding box.
                for (int i = 0; i < route.routeLines.size(); i++)
                {
                    Route.RouteLine routeLine = route.routeLines.get(i);
                    for (int j = 0; j < routeLine.routeLineNodes.size(); j++)
                    {
                        Node node = routeLine.routeLineNodes.get(j);
                        CMData.Metro.Station cStation = metro.stations.get(node.stationId);
                        if (left > cStation.dotX)
                        {
                            left = (int) cStation.dotX;
                        }
                        if (top > cStation.dotY)
                        {
                            top = (int) cStation.dotY;
                        }
                        if (right < cStation.dotX)
                        {
                            right = (int) cStation.dotX;
                        }
                        if (bottom < cStation.dotY)
                        {
                            bottom = (int) cStation.dotY;
                        }
                        if (j == 0)
                        {
                            System.out.println(cStation.stationName);
                        }
                        else if (j == routeLine.routeLineNodes.size() - 1)
                        {
                            if (i == route.routeLines.size() - 1)
                            {
                                System.out.println(cStation.stationName);
                            }
                            else
                            {
                                CMMapOverlayItem mapOverlayItem = new CMMapOverlayItem(new Point((int) cStation.dotX, (int) cStation.dotY), "res:" + R.drawable.cm_route_map_pin_dottransfer);
                                mapOverlayItem.setOffsetX(-mapOverlayItem.getWidth() / 2);
                                mapOverlayItem.setOffsetY(-mapOverlayItem.getHeight()/2);
                                mapItemizedOverlay.addTCTileMapOverlayItem(mapOverlayItem);
                            }
                        }
                        else
                        {
                            CMMapOverlayItem mapOverlayItem = new CMMapOverlayItem(new Point((int) cStation.dotX, (int) cStation.dotY), "line:" + node.lineId);
                            mapOverlayItem.setOffsetX(-mapOverlayItem.getWidth() / 2);
                            mapOverlayItem.setOffsetY(-mapOverlayItem.getHeight()/2);
                            mapItemizedOverlay.addTCTileMapOverlayItem(mapOverlayItem);
                            System.out.println(cStation.stationName);
                        }
                    }
                }
                main_map_tilemap.setSpan(left, top, right, bottom);
                
                // 把起点标志置顶
                CMMapOverlayItem mapOverlayItem = mapItemizedOverlay.getTCTileMapOverlayItem(0);
                // Index 0 is the start pin because it was added first. Re-adding it puts it after
                // all route markers, and the end pin is still added after it further down.
                mapItemizedOverlay.removeTCTileMapOverlayItem(0);
                mapItemizedOverlay.addTCTileMapOverlayItem(mapOverlayItem);
                
                if (tileMapFragmentListener != null)
                {
                    tileMapFragmentListener.onRouteComputed(route);
                }
            }
            else
            {
                // With no route yet, a route is computed only in route mode; otherwise the host is
                // told there is none.
                if (isDoDjisktra)
                    doDjisktra();
                else
                {
                    if (tileMapFragmentListener != null)
                    {
                        tileMapFragmentListener.onRouteComputed(null);
                    }
                }
            }
        }
        if (cmApplication.endStation != null)
        {
            CMMapOverlayItem mapOverlayItem = new CMMapOverlayItem(new Point((int) cmApplication.endStation.dotX, (int) cmApplication.endStation.dotY), "res:" + (isDoDjisktra?R.drawable.cm_route_map_pin_end : R.drawable.cm_main_map_pin_end));
            mapOverlayItem.setOffsetX(-mapOverlayItem.getWidth() / 2);
            mapOverlayItem.setOffsetY(isDoDjisktra?-mapOverlayItem.getHeight() / 2 : -mapOverlayItem.getHeight());
            mapItemizedOverlay.addTCTileMapOverlayItem(mapOverlayItem);
            if (popViewOverlay != null)
            {
                if (popViewOverlay.getTag() == cmApplication.endStation)
                {
                    hidePopView();
                }
            }
        }
    }
    
    /**
     * Runs Dijkstra from the start station to the end station in the background and turns the node
     * path into a Route. A station with several nodes gets a virtual node joined to them by
     * zero-time edges. Nodes keep their distance and predecessor in place, and both that state and
     * the virtual edges are undone before the Route is built. The progress dialog covers the work,
     * and onPostExecute redraws through checkStartAndEnd.
     */
    private void doDjisktra()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                ((CMFragmentActivity) getActivity()).getCMProgressDialog().show();
            }
            
            @Override
            protected Void doInBackground(Void... params)
            {
                ArrayList<Node> nodes = new ArrayList<CMData.Metro.Node>();
                
                // Penalty added to every transfer edge when djisktraModeMoreEffectOrLessExchange
                // is false. A path with fewer transfers then wins unless the time difference
                // reaches this size.
                final int MAX_VALUE = 0xFFFF;
                long during = System.currentTimeMillis();
                // 用于存放尚在队列而未被加入nodes中的实例
                PriorityQueue<Node> startNodes = new PriorityQueue<CMData.Metro.Node>(metro.nodes.values());
                CMData.Metro.Node sNode;
                CMData.Metro.Node eNode;
                ArrayList<CMData.Metro.Edge> virtuallEdges = null;
                ArrayList<Node> sAllNodes = cmApplication.startStation.getAllNodes();
                // A station with a single node starts directly from it. Otherwise virtual node -7
                // is linked to each of the station's nodes, so the search may leave from any of
                // them at no cost.
                if (sAllNodes.size() == 1)
                {
                    sNode = sAllNodes.get(0);
                }
                else
                {
                    // 为起点站生成虚拟节点与边
                    sNode = metro.new Node(-7, -7, -7, cmApplication.startStation.stationId, -7, -7);
                    startNodes.add(sNode);
                    virtuallEdges = new ArrayList<CMData.Metro.Edge>();
                    CMData.Metro.Edge edge;
                    for (int i = 0; i < sAllNodes.size(); i++)
                    {
                        // Edges run from the virtual node to the real ones. They go into the
                        // shared metro.edges map and are removed again after the search.
                        edge = metro.new Edge(sNode.nodeId, sAllNodes.get(i).nodeId, 0, false, false, null);
                        virtuallEdges.add(edge);
                        metro.edges.put(edge.getEdgeKey(), edge);
                    }
                }
                // On the end side, edges run from each real node to virtual node -77, so the
                // search may arrive at any of the end station's nodes.
                ArrayList<CMData.Metro.Node> eAllNodes = cmApplication.endStation.getAllNodes();
                if (eAllNodes.size() == 1)
                {
                    eNode = eAllNodes.get(0);
                }
                else
                {
                    // 为终点站生成虚拟节点与边
                    eNode = metro.new Node(-77, -77, -77, cmApplication.endStation.stationId, -77, -77);
                    startNodes.add(eNode);
                    if (virtuallEdges == null)
                        virtuallEdges = new ArrayList<CMData.Metro.Edge>();
                    CMData.Metro.Edge edge;
                    for (int i = 0; i < eAllNodes.size(); i++)
                    {
                        edge = metro.new Edge(eAllNodes.get(i).nodeId, eNode.nodeId, 0, false, false, null);
                        virtuallEdges.add(edge);
                        metro.edges.put(edge.getEdgeKey(), edge);
                    }
                }
                CMData.Metro.EdgeKey eKey;
                CMData.Metro.Edge edge;
                CMData.Metro.Node minNode;
                int minValue;
                // The value is changed while the node is outside the queue, because a
                // PriorityQueue does not reorder an element whose key changes in place.
                startNodes.remove(sNode);
                sNode.value = 0;
                startNodes.add(sNode);
                PriorityQueue<Node> tempNodes = null;
                // 起点或终点是否为机场站
                boolean isJustAirport = cmApplication.startStation.isJustAirport() || cmApplication.endStation.isJustAirport();
                while (!startNodes.isEmpty())
                {
                    // 取出当前值最小的节点
                    minNode = startNodes.poll();
                    tempNodes = null;
                    // After each poll, the remaining nodes are relaxed and copied into a new
                    // queue, because values were updated in place and the copy restores heap
                    // order. Every step checks each remaining node for an edge, so the cost grows
                    // with the square of the node count. tempNodes stays null only when the queue
                    // is empty, and then the loop below does not run.
                    if (!startNodes.isEmpty())
                    {
                        tempNodes = new PriorityQueue<CMData.Metro.Node>(startNodes.size());
                    }
                    for (Node node : startNodes)
                    {
                        // Looks up the directed edge from minNode to node; a null result means
                        // there is no direct link.
                        eKey = metro.new EdgeKey(minNode.nodeId, node.nodeId);
                        edge = metro.edges.get(eKey);
                        if (edge != null)
                        {
                            minValue = minNode.value + ((isJustAirport) ? edge.getRealTime() : edge.time);
                            if (!cmApplication.djisktraModeMoreEffectOrLessExchange && edge.isTransfer)
                            {
                                minValue += MAX_VALUE;
                            }
                            // Ties also update, so among equal-cost paths the predecessor settled
                            // last wins.
                            if (node.value >= minValue)
                            {
                                // For metroAppId 1, the update is skipped for the listed
                                // combinations of target node, current node and the current node's
                                // predecessor (and in one case its predecessor too), so those node
                                // sequences never become part of a path.
                                if(metro.metroAppId == 1 && minNode.preNode != null){// 如果是香港地铁
                                    boolean specialCase = false;
                                    if(node.nodeId == 31 && minNode.nodeId == 33){
                                        if(minNode.preNode.nodeId == 32){
                                            specialCase = true;
                                        }
                                    }else if(node.nodeId == 30 && minNode.nodeId == 32){
                                        if(minNode.preNode.nodeId == 33){
                                            specialCase = true;
                                        }
                                    }else if(node.nodeId == 30 && minNode.nodeId == 31){
                                        if(minNode.preNode.nodeId == 33){
                                            specialCase = true;
                                        }
                                    }else if(node.nodeId == 31 && minNode.nodeId == 30){
                                        if(minNode.preNode.nodeId == 28){
                                            specialCase = true;
                                        }
                                    }else if(node.nodeId == 34 && minNode.nodeId == 32){
                                        if(minNode.preNode.nodeId == 33 && minNode.preNode.preNode.nodeId == 31){
                                            specialCase = true;
                                        }
                                    }else if(node.nodeId == 2 && minNode.nodeId == 4){
                                        if(minNode.preNode.nodeId == 5){
                                            specialCase = true;
                                        }
                                    }else if(node.nodeId == 3 && minNode.nodeId == 5){
                                        if(minNode.preNode.nodeId == 4){
                                            specialCase = true;
                                        }
                                    }else if(node.nodeId == 11 && minNode.nodeId == 13){
                                        if(minNode.preNode.nodeId == 12){
                                            specialCase = true;
                                        }
                                    }else if(node.nodeId == 10 && minNode.nodeId == 12){
                                        if(minNode.preNode.nodeId == 13){
                                            specialCase = true;
                                        }
                                    }else if(node.nodeId == 13 && minNode.nodeId == 12){
                                        if(minNode.preNode.nodeId == 10){
                                            specialCase = true;
                                        }
                                    }else if(node.nodeId == 48 && minNode.nodeId == 46 & minNode.preNode.nodeId == 45){
                                        specialCase = true;
                                    }else if(node.nodeId == 47 && minNode.nodeId == 45 && minNode.preNode.nodeId == 46){
                                        specialCase = true;
                                    }
                                    if(!specialCase){// 如果不是无法换乘的特殊点，则更新
                                        node.value = minValue;
                                        node.preNode = minNode;
                                    }
                                }else{
                                    node.value = minValue;
                                    node.preNode = minNode;
                                }
                            }
                        }
                        tempNodes.add(node);
                    }
                    // Clearing empties the old queue. When tempNodes is null, that empty queue is
                    // kept and the outer loop ends.
                    startNodes.clear();
                    if (tempNodes != null)
                    {
                        startNodes = tempNodes;
                    }
                }
                CMData.Metro.Node node = null;
                // A null predecessor on the end node means it was never reached, and nodes stays
                // empty.
                if (eNode.preNode != null)
                {
                    node = eNode;
                    while (node != null)
                    {
                        nodes.add(node);
                        node = node.preNode;
                    }
                    Collections.reverse(nodes);
                    // 把虚拟节点删掉
                    for (Iterator<Node> iter = nodes.iterator(); iter.hasNext();)
                    {
                        node = iter.next();
                        // Drops the virtual ids so the path holds real nodes only.
                        if (node.nodeId == -7 || node.nodeId == -77)
                        {
                            iter.remove();
                        }
                    }
                    // Discards the path unless it starts at a node of the start station and ends
                    // at a node of the end station.
                    if (metro.nodes.get(nodes.get(0).nodeId).stationId != cmApplication.startStation.stationId || metro.nodes.get(nodes.get(nodes.size() - 1).nodeId).stationId != cmApplication.endStation.stationId)
                    {
                        nodes.clear();
                    }
                }
                // resetDjisktra on every metro node clears values and predecessors before the next
                // run. The virtual nodes are not in metro.nodes and are simply left behind.
                for (Map.Entry<Integer, Node> entry : metro.nodes.entrySet())
                {
                    entry.getValue().resetDjisktra();
                }
                if (virtuallEdges != null)
                {
                    for (CMData.Metro.Edge virtualEdge : virtuallEdges)
                    {
                        metro.edges.remove(virtualEdge.getEdgeKey());
                    }
                }
                during = System.currentTimeMillis() - during;
                System.out.println(String.format("计算出线路耗时 %1$d 毫秒！", (during)));
                
                during = System.currentTimeMillis();
                // route is written here on the background thread and read in onPostExecute on the
                // UI thread.
                route = null;
                if (!nodes.isEmpty())
                {
                    // Route(nodes) splits the path into per-line runs and works out durations and
                    // last-train times.
                    route = new Route(nodes);
                    during = System.currentTimeMillis() - during;
                    System.out.println(String.format("计算出线路UI结构耗时 %1$d 毫秒！", (during)));
                }
                
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result)
            {
                ((CMFragmentActivity) getActivity()).getCMProgressDialog().dismiss();
                // With no route, the application's route state is reset through setRouteEmpty and
                // the host is told. checkStartAndEnd then redraws from whatever state remains.
                if (route == null)
                {
                    cmApplication.setRouteEmpty();
                    if (tileMapFragmentListener != null)
                    {
                        tileMapFragmentListener.onRouteComputed(null);
                    }
                }
                checkStartAndEnd();
            }
        }.execute();
    }
    
    /**
     * Removes every marker, including the start and end pins, drops the route, and turns off
     * overlay highlighting so map taps work again.
     */
    public void clearRoute()
    {
        mapItemizedOverlay.clear();
        route = null;
        main_map_tilemap.disHighlightOverlays(); 
    }
    
    // //////////////////////////交互处理 //////////////////////
    
    @Override
    public void onClick(View v)
    {
        // The station for each pop-up button is taken from the pop-up's tag.
        switch (v.getId())
        {
            // The title and the station-info button both open the station screen for the tagged
            // station; only the info button sends tracking events.
            case R.id.main_map_popview_tile:
                Station cStation1 = (Station)popViewOverlay.getTag();
                startActivity(new Intent(getActivity(), CMStationActivity.class).putExtra("KEY_STATION_ID", cStation1.stationId));
                break;
            case R.id.main_map_popview_station_info:
            	Station cStation = (Station)popViewOverlay.getTag();
        		startActivity(new Intent(getActivity(), CMStationActivity.class).putExtra("KEY_STATION_ID", cStation.stationId));
        		TCTrackAgent.onFlurryEvent("StationDetailPage", "source", "MapBubble");
        		TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "车站气泡内首末车点击");
                break;
            // Replaces the start with the tagged station, records it in the station history and
            // closes the pop-up. If it equals the end station, the end is cleared, so start and
            // end never name the same station. The markers are then redrawn and the host notified.
            case R.id.main_map_popview_start:
                cmApplication.setStartEmpty();
                cmApplication.startStation = (CMData.Metro.Station) popViewOverlay.getTag();
                CMRightFragment.insertStationIntoHis(getActivity(), cmApplication.startStation.stationId);
                
                hidePopView();
                if (cmApplication.startStation == cmApplication.endStation)
                {
                    cmApplication.setEndEmpty();
                }
                
                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "map");
                params.put("stationName", cmApplication.startStation.stationName);
                TCTrackAgent.onFlurryEvent("StartInputBox", params);
                checkStartAndEnd();
                if (tileMapFragmentListener != null)
                {
                    tileMapFragmentListener.onStationSelect();
                }
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "车站气泡内起点点击");
                break;
            // Same steps as the start case, with the roles of start and end swapped.
            case R.id.main_map_popview_end:
                cmApplication.setEndEmpty();
                cmApplication.endStation= (Station) popViewOverlay.getTag();
                CMRightFragment.insertStationIntoHis(getActivity(), cmApplication.endStation.stationId);
                
                hidePopView();
                if (cmApplication.endStation == cmApplication.startStation)
                {
                    cmApplication.setStartEmpty();
                }
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("source", "map");
                params1.put("stationName", cmApplication.endStation.stationName);
                TCTrackAgent.onFlurryEvent("EndInputBox", params1);
                checkStartAndEnd();
                if (tileMapFragmentListener != null)
                {
                    tileMapFragmentListener.onStationSelect();
                }
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "车站气泡内终点点击");
                break;
        }
    }
    
    /**
     * One promotion at a station, stored as business data so it can replace that station's normal
     * entry in the bubble list. The shop name goes into the inherited lable field, and the
     * currency string goes into unit.
     */
    private class TuanData extends BusinessData implements Comparable<TuanData>
    {

        /**
         * 1 for hotel and 2 for food, as filtered in parseTuanData.
         */
        int catagory;
        String promotion;
        float price;
        /**
         * start and end are seconds since the epoch; a value of 0 leaves that side of the window
         * open.
         */
        int start;
        int end;
        int priority;
        float listPrice;
        int level;
        String unit;
        public TuanData(int catagory, String shop, String promotion, float price, int start, int end, int priority, int stationId, int poiId, int total, float listPrice, int level, String unit)
        {
            super(stationId, poiId, total);
            lable = shop;
            this.catagory = catagory;
            this.promotion = promotion;
            this.price = price;
            this.start = start;
            this.end = end;
            this.priority = priority;
            this.listPrice = listPrice;
            this.level = level;
            this.unit = unit;
        }
        
        /**
         * Orders by priority only, with the higher priority as the greater value; equal priorities
         * compare as 0.
         */
        @Override
        public int compareTo(TuanData another)
        {
            int result = 0;
            if(priority > another.priority){
                result = 1;
            }else if(priority < another.priority){
                result = -1;
            }
            return result;
        }
        
        /**
         * Compares the current time in whole seconds against the window, with both ends inclusive.
         * With start 100, end 0 and now 150 the promotion is available; with start 200 it is not
         * yet.
         */
        public boolean isTimeAvailable(){
        	int currentTime = (int)(System.currentTimeMillis() / 1000);
        	return (start == 0 || currentTime >= start) && (end == 0 || currentTime <= end);
        }
        
    }
    
    // 地图标注相关
    private class CMMapOverlayItem extends TCTileMapOverlayItem
    {
        /**
         * Either "res:" followed by a drawable id, decoded from resources, or "line:" followed by
         * a line id, whose dot comes from metro.getLineDot.
         */
        private String drawerKey;
        private static final String KEY_PREFIX_RES = "res:";
        private static final String KEY_PREFIX_LINE = "line:";
        
        public CMMapOverlayItem(Point anchor, String drawerKey)
        {
            super(anchor);
            this.drawerKey = drawerKey;
        }
        
        /**
         * Left empty because the code that creates each item sets its offsets once the bitmap size
         * is known.
         */
        @Override
        protected void initOffset()
        {
        }
        
        @Override
        protected Bitmap getDrawer()
        {
            // Looks up the application-wide cache by drawerKey. Decoded resource bitmaps are
            // stored in it; line dots are fetched from the metro whenever they are not in the
            // cache.
            Bitmap tcBitmap = cmApplication.getTCBitmap(drawerKey);
            if(tcBitmap == null){
                if(drawerKey != null){
                    if(drawerKey.startsWith(KEY_PREFIX_RES)){
                        tcBitmap = BitmapFactory.decodeResource(getResources(), Integer.parseInt(drawerKey.substring(KEY_PREFIX_RES.length())));
                        if(tcBitmap != null){
                            cmApplication.putTCBitmap(drawerKey, tcBitmap);
                        }
                    }else if(drawerKey.startsWith(KEY_PREFIX_LINE)){
                        tcBitmap = metro.getLineDot(Integer.parseInt(drawerKey.substring(KEY_PREFIX_LINE.length())));
                    }
                }
            }
            return tcBitmap;
        }
    }
    
    /**
     * mapOverlayItems容纳所有的气泡
     * visibleItems容纳本次计算后可见的气泡，高亮气泡优先，与已可见气泡相邻的气泡被隐藏
     */
    private class CMBusinessItemizedOverlay extends TCTileMapItemizedOverlay<CMMapBusinessOverlayItem>
    {
        /**
         * Keeps its own list of every bubble in currentBusinessDatas order, and the visibility
         * pass walks them in that order.
         */
        private ArrayList<CMMapBusinessOverlayItem> mapOverlayItems = new ArrayList<CMMapBusinessOverlayItem>();
        
        public CMBusinessItemizedOverlay(ArrayList<CMMapBusinessOverlayItem> tileMapOverlayItems)
        {
            super(tileMapOverlayItems);
        }
        
        /**
         * Sends a tracking event carrying the data's class name as category. A hotel tap then
         * highlights the bubble; any other category opens the POI list for the bubble's station.
         */
        @Override
        protected void onItemTap(int index)
        {
        	CMMapBusinessOverlayItem mapBusinessOverlayItem = mapBusinessItemizedOverlay.getTCTileMapOverlayItem(index);
        	Station station = metro.stations.get(mapBusinessOverlayItem.businessInfo.stationId);
            Map<String, String> params = new HashMap<String, String>();
            params.put("category", mapBusinessOverlayItem.businessInfo.getClass().getSimpleName());
            params.put("station", station.stationName);
            TCTrackAgent.onFlurryEvent("MainPagePOIBubble", params);
        	if("hotel".equals(businessCategory)){
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "开房页", "酒店气泡点击", station.stationName);
        		highlightStationHotel((CMMapBusinessOverlayHotelItem) mapBusinessOverlayItem);
        	}else{
        	    TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "饭局页", "餐厅气泡点击", station.stationName);
        	    startActivity(new Intent(cmApplication, CMWebAppActivity.class).putExtra("KEY_IS_POI_LIST", true).putExtra("KEY_POI_CATEGORY", businessCategory).putExtra("KEY_STAIION_ID", station.stationId));
        	}
        }
        
        /**
         * When the overlay is empty, first builds one bubble per business entry. It then sets
         * visibility: the highlighted bubble first, then every other bubble in list order, shown
         * only if it is not a neighbour of one already shown. At zoom level 0 all bubbles are
         * shown. Each item's refresh() drops its cached bitmap key, so it is redrawn for the
         * current zoom and style.
         */
        private void updateBusinessPops()
        {
            if(mapBusinessItemizedOverlay.isEmpty()){// 初始化所有气泡
                if(currentBusinessDatas != null){
                	mapOverlayItems.clear();
                    ArrayList<CMMapBusinessOverlayItem> tuanTempOverlayItems = new ArrayList<CMMapBusinessOverlayItem>();
                    for(BusinessData businessInfo : currentBusinessDatas){
                        
                        CMMapBusinessOverlayItem businessOverlayItem = null;
                        if("hotel".equals(businessCategory)){
                            businessOverlayItem = new CMMapBusinessOverlayHotelItem(metro.stations.get(businessInfo.stationId), businessInfo);
                        }else if("food".equals(businessCategory)){
                            businessOverlayItem = new CMMapBusinessOverlayFoodItem(metro.stations.get(businessInfo.stationId), businessInfo);
                        }
                        if(businessOverlayItem != null){
                        	// New bubbles start hidden; the pass below decides which ones become
                        	// visible.
                        	businessOverlayItem.setVisible(false);
	                        mapOverlayItems.add(businessOverlayItem);
	                        // The rebuilt bubble of the highlighted station takes over the highlight.
	                        if(hightlightItem != null && hightlightItem.businessInfo.stationId == businessInfo.stationId && businessOverlayItem instanceof CMMapBusinessOverlayHotelItem){
	                            hightlightItem = (CMMapBusinessOverlayHotelItem) businessOverlayItem;
	                            hightlightItem.setHighlight(true);
	                        }
                        }
                    }
                    
                    mapOverlayItems.addAll(tuanTempOverlayItems);
                    
                    mapBusinessItemizedOverlay.addTCTileMapOverlayItems(mapOverlayItems);
                }
            }
            
            final ArrayList<CMMapBusinessOverlayItem> toComputeItems = new ArrayList<CMMapBusinessOverlayItem>(mapOverlayItems);
            final ArrayList<CMMapBusinessOverlayItem>  visibleItems = new ArrayList<CMMapBusinessOverlayItem>();
            // At level 0 the overlap test is skipped and every bubble is shown.
            final boolean is0Level = main_map_tilemap.getCurrentZoomLevel() == 0;
            
            if (hightlightItem != null)
            {
                // Removed from the candidates so it is never tested against itself.
                toComputeItems.remove(hightlightItem);
            	hightlightItem.setVisible(true);
                visibleItems.add(hightlightItem); // 当前高亮气泡最优先显示
            }
            
            CMMapBusinessOverlayItem toComputeOverlayItem;
            for (Iterator<CMMapBusinessOverlayItem> iterator = toComputeItems.iterator(); iterator.hasNext();)
            {
            	toComputeOverlayItem = iterator.next();
            	toComputeOverlayItem.refresh();
            	if(!is0Level){
                    boolean hasConflict = false;
                    for (int i = 0; i < visibleItems.size(); i++)
                    {
                        CMMapBusinessOverlayItem mapBusinessOverlayItem = visibleItems.get(i);
                        // With fusionDistance 100, a shown bubble at screen (0, 0) hides one at
                        // (60, 80) but not one at (60, 150).
                        if (isNeighbour(mapBusinessOverlayItem, toComputeOverlayItem))
                        {
                            hasConflict = true;
                            break;
                        }
                    }
                    if (hasConflict)
                    {
                        toComputeOverlayItem.setVisible(false);
                    }
                    else
                    {
                        toComputeOverlayItem.setVisible(true);
                        visibleItems.add(toComputeOverlayItem);
                    }
            	} else{
            	    toComputeOverlayItem.setVisible(true);
                    visibleItems.add(toComputeOverlayItem);
            	}
            	iterator.remove();
            }
            // Redraws the overlay with the new visibility flags.
            refresh();
        }
        
        /**
         * Box test in screen pixels: both the x gap and the y gap must be below fusionDistance.
         */
        private boolean isNeighbour(CMMapBusinessOverlayItem itemA, CMMapBusinessOverlayItem itemB)
        {
            Point ptA = main_map_tilemap.map2Screen(itemA.getPoint().x, itemA.getPoint().y);
            Point ptB = main_map_tilemap.map2Screen(itemB.getPoint().x, itemB.getPoint().y);
            
            if (Math.abs(ptA.x - ptB.x) < fusionDistance && Math.abs(ptA.y - ptB.y) < fusionDistance)
            {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Bubble anchored at a station's dot. refresh() must drop any cached drawing so the next
     * getDrawer call rebuilds it.
     */
    private abstract class CMMapBusinessOverlayItem extends TCTileMapOverlayItem
    {
        
        protected BusinessData businessInfo;

        public CMMapBusinessOverlayItem(Station station, BusinessData businessInfo)
        {
            super(new Point((int) station.dotX, (int) station.dotY));
            this.businessInfo = businessInfo;
        }
        
        public abstract void refresh();

    }
    
    /**
     * Hotel bubble with three layouts chosen by zoom: small at the maximum level, middle from
     * level 1 up to one below the maximum, and large at level 0. bgSuffix selects the normal or
     * highlight style and is part of each cache key.
     */
    private class CMMapBusinessOverlayHotelItem extends CMMapBusinessOverlayItem
    {
        
        /**
         * Price text colors for promotions: ORANGE_COLOR in normal style and YELLOW_COLOR in
         * highlight style.
         */
        private final int ORANGE_COLOR = Color.parseColor("#FFDE00");
        private final int YELLOW_COLOR = Color.parseColor("#FFDE46");
        private final int BIG_TEXTSIZE_ADDITION = 3;
        private final String NORMAL_SUFFIX = "purple";
        private final String HIGHLIGHT_SUFFIX = "blue";
        /**
         * Style state. setHighlight changes it and calls refresh() only when the style actually
         * changes.
         */
        private String bgSuffix = NORMAL_SUFFIX;
        
        /**
         * Keys into the application bitmap cache, one for each size; null means the bitmap has to
         * be rebuilt.
         */
        private String smallDrawerKey;
        private String middleDrawerKey;
        private String largeDrawerKey;
        
        private TextView layout_main_map_pop_hotel_large_unit;
        private TextView layout_main_map_pop_hotel_large_price;
        private TextView layout_main_map_pop_hotel_large_prime_cost_unit;
        private TextView layout_main_map_pop_hotel_large_prime_cost;
        private TextView layout_main_map_pop_hotel_large_store_count;
        
        private TextView layout_main_map_pop_hotel_middle_unit;
        private TextView layout_main_map_pop_hotel_middle_price;
        private TextView layout_main_map_pop_hotel_middle_prime_cost_unit;
        private TextView layout_main_map_pop_hotel_middle_prime_cost;
        private TextView layout_main_map_pop_hotel_small_unit;
        private TextView layout_main_map_pop_hotel_small_price;
        
        private View layout_main_map_pop_hotel_small_zhe;
        private TextView layout_main_map_pop_hotel_large_plus;
        private View layout_main_map_pop_hotel_large_tuan_info;
        private TextView layout_main_map_pop_hotel_large_tuan_info_name;
        private TextView layout_main_map_pop_hotel_large_tuan_info_info;
        private TextView layout_main_map_pop_hotel_small_plus;
        private View layout_main_map_pop_hotel_large_zhe;
        
        private TextView layout_main_map_pop_hotel_middle_plus;
        
        private View largeLayout;
        private View middleLayout;
        private View smallLayout;
        
        private View layout_main_map_pop_hotel_middle_zhe;
        
        public CMMapBusinessOverlayHotelItem(Station station, BusinessData businessInfo)
        {
            super(station, businessInfo);
            
        }
        
        @Override
        protected void initOffset()
        {
        }
        
        /**
         * A style change clears the cached keys, so getDrawer renders the other background next
         * time. Setting the style it already has does nothing.
         */
        public void setHighlight(boolean hightlight){
            if(hightlight){
                if(!HIGHLIGHT_SUFFIX.equals(bgSuffix)){
                    bgSuffix = HIGHLIGHT_SUFFIX;
                    refresh();
                }
            }else{
                if(!NORMAL_SUFFIX.equals(bgSuffix)){
                    bgSuffix = NORMAL_SUFFIX;
                    refresh();
                }
            }
        }
        
        /**
         * Nulls all three keys, so whichever size the current zoom needs is rebuilt on the next
         * draw.
         */
        @Override
        public void refresh(){
            smallDrawerKey = null;
            middleDrawerKey = null;
            largeDrawerKey = null;
        }
        
        /**
         * Picks the layout for the current zoom and reuses the cached bitmap when its key is set
         * and still present in the cache. Otherwise it inflates the layout, fills it, takes a
         * snapshot and caches the bitmap. The bubble's bottom center sits on the station dot.
         */
        @Override
        protected Bitmap getDrawer()
        {
            Bitmap tcBitmap = null;
            
            // With a maximum level of 3, level 3 uses small, levels 1 and 2 use middle, and level
            // 0 uses large. When the maximum is 0, only the large branch applies.
            if (main_map_tilemap.getCurrentZoomLevel() == main_map_tilemap.getMaxZoomLevel() && main_map_tilemap.getCurrentZoomLevel() > 0)// 在最大层且不能是星球层
            {
                tcBitmap = smallDrawerKey==null? null : cmApplication.getTCBitmap(smallDrawerKey);
                if (tcBitmap == null)
                {
                    // A new layout is inflated on every rebuild, so the key built from its
                    // toString, which includes the view's identity, differs from earlier keys.
                    smallLayout = getActivity().getLayoutInflater().inflate(R.layout.layout_main_map_pop_hotel_small, null);
                    layout_main_map_pop_hotel_small_unit = (TextView) smallLayout.findViewById(R.id.layout_main_map_pop_hotel_small_unit);
                    layout_main_map_pop_hotel_small_price = (TextView) smallLayout.findViewById(R.id.layout_main_map_pop_hotel_small_price);
                    layout_main_map_pop_hotel_small_plus = (TextView) smallLayout.findViewById(R.id.layout_main_map_pop_hotel_small_plus);
                    layout_main_map_pop_hotel_small_zhe = smallLayout.findViewById(R.id.layout_main_map_pop_hotel_small_zhe);
                    // Hotel data shows white prices with the plus sign. Promotions show colored
                    // prices with the discount mark instead of the plus.
                    if (businessInfo instanceof Hotel)
                    {
                        layout_main_map_pop_hotel_small_unit.setTextColor(Color.WHITE);
                        layout_main_map_pop_hotel_small_price.setTextColor(Color.WHITE);
                        layout_main_map_pop_hotel_small_plus.setVisibility(View.VISIBLE);
                        layout_main_map_pop_hotel_small_zhe.setVisibility(View.GONE);
                        Hotel hotel = (Hotel) businessInfo;
                        layout_main_map_pop_hotel_small_unit.setText(hotel.unit);
                        layout_main_map_pop_hotel_small_price.setText(TCUtil.getDecimal(hotel.lowestPrice));
                    }
                    else if (businessInfo instanceof TuanData)
                    {
                        if(HIGHLIGHT_SUFFIX.equals(bgSuffix)){
                            layout_main_map_pop_hotel_small_unit.setTextColor(YELLOW_COLOR);
                            layout_main_map_pop_hotel_small_price.setTextColor(YELLOW_COLOR);
                        }else if(NORMAL_SUFFIX.equals(bgSuffix)){
                            layout_main_map_pop_hotel_small_unit.setTextColor(ORANGE_COLOR);
                            layout_main_map_pop_hotel_small_price.setTextColor(ORANGE_COLOR);
                        }
                        layout_main_map_pop_hotel_small_plus.setVisibility(View.GONE);
                        layout_main_map_pop_hotel_small_zhe.setVisibility(View.VISIBLE);
                        TuanData tuanData = (TuanData) businessInfo;
                        layout_main_map_pop_hotel_small_unit.setText(tuanData.unit);
                        layout_main_map_pop_hotel_small_price.setText(TCUtil.getDecimal(tuanData.price));
                    }
                    // Highlight uses the blue background and larger text sizes; setTextSize(float)
                    // takes sp units.
                    if(HIGHLIGHT_SUFFIX.equals(bgSuffix)){
                        smallLayout.setBackgroundResource(R.drawable.cm_main_map_pop_bg_hotel_blue);
                        layout_main_map_pop_hotel_small_unit.setTextSize(16);
                        layout_main_map_pop_hotel_small_price.setTextSize(22);
                        layout_main_map_pop_hotel_small_plus.setTextSize(16);
                    }else if(NORMAL_SUFFIX.equals(bgSuffix)){
                        smallLayout.setBackgroundResource(R.drawable.cm_main_map_pop_bg_hotel_purple);
                        layout_main_map_pop_hotel_small_unit.setTextSize(13);
                        layout_main_map_pop_hotel_small_price.setTextSize(19);
                        layout_main_map_pop_hotel_small_plus.setTextSize(13);
                    } 
                    // The key joins the view's identity with the style, so normal and highlight
                    // bitmaps never share a cache entry.
                    smallDrawerKey = smallLayout.toString() + bgSuffix;
                    tcBitmap = TCUtil.takeViewShot(smallLayout);
                    cmApplication.putTCBitmap(smallDrawerKey, tcBitmap);
                }
            }
            
            if (main_map_tilemap.getCurrentZoomLevel() <= main_map_tilemap.getMaxZoomLevel() - 1 && main_map_tilemap.getCurrentZoomLevel() > 0)// 在中间层且不能是星球层
            {
                tcBitmap = middleDrawerKey==null? null : cmApplication.getTCBitmap(middleDrawerKey);
                if (tcBitmap == null)
                {
                    middleLayout = getActivity().getLayoutInflater().inflate(R.layout.layout_main_map_pop_hotel_middle, null);
                    layout_main_map_pop_hotel_middle_unit = (TextView) middleLayout.findViewById(R.id.layout_main_map_pop_hotel_middle_unit);
                    layout_main_map_pop_hotel_middle_price = (TextView) middleLayout.findViewById(R.id.layout_main_map_pop_hotel_middle_price);
                    layout_main_map_pop_hotel_middle_plus = (TextView) middleLayout.findViewById(R.id.layout_main_map_pop_hotel_middle_plus);
                    layout_main_map_pop_hotel_middle_prime_cost_unit = (TextView) middleLayout.findViewById(R.id.layout_main_map_pop_hotel_middle_prime_cost_unit);
                    // Strike-through for the list price. setFlags replaces all previous paint
                    // flags, which is why anti-aliasing is set again here.
                    layout_main_map_pop_hotel_middle_prime_cost_unit.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    layout_main_map_pop_hotel_middle_prime_cost = (TextView) middleLayout.findViewById(R.id.layout_main_map_pop_hotel_middle_prime_cost);
                    layout_main_map_pop_hotel_middle_prime_cost.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    layout_main_map_pop_hotel_middle_zhe = middleLayout.findViewById(R.id.layout_main_map_pop_hotel_middle_zhe);
                    if (businessInfo instanceof Hotel)
                    {
                        layout_main_map_pop_hotel_middle_unit.setTextColor(Color.WHITE);
                        layout_main_map_pop_hotel_middle_price.setTextColor(Color.WHITE);
                        layout_main_map_pop_hotel_middle_plus.setVisibility(View.VISIBLE);
                        layout_main_map_pop_hotel_middle_zhe.setVisibility(View.GONE);
                        Hotel hotel = (Hotel) businessInfo;
                        layout_main_map_pop_hotel_middle_unit.setText(hotel.unit);
                        layout_main_map_pop_hotel_middle_price.setText(TCUtil.getDecimal(hotel.lowestPrice));
                        layout_main_map_pop_hotel_middle_prime_cost_unit.setText(hotel.unit);
                        layout_main_map_pop_hotel_middle_prime_cost.setText(TCUtil.getDecimal(hotel.listPrice));
                        // For hotels, the list-price block is centered horizontally and its
                        // padding removed.
                        View v = middleLayout.findViewById(R.id.layout_main_map_pop_hotel_middle_prime_cost_area);
                        ((LinearLayout.LayoutParams)v.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                        v.setPadding(0, 0, 0, 0);
                    }
                    else if (businessInfo instanceof TuanData)
                    {
                        if(HIGHLIGHT_SUFFIX.equals(bgSuffix)){
                            layout_main_map_pop_hotel_middle_unit.setTextColor(YELLOW_COLOR);
                            layout_main_map_pop_hotel_middle_price.setTextColor(YELLOW_COLOR);
                        }else if(NORMAL_SUFFIX.equals(bgSuffix)){
                            layout_main_map_pop_hotel_middle_unit.setTextColor(ORANGE_COLOR);
                            layout_main_map_pop_hotel_middle_price.setTextColor(ORANGE_COLOR);
                        }
                        layout_main_map_pop_hotel_middle_plus.setVisibility(View.GONE);
                        layout_main_map_pop_hotel_middle_zhe.setVisibility(View.VISIBLE);
                        TuanData tuanData = (TuanData) businessInfo;
                        layout_main_map_pop_hotel_middle_unit.setText(tuanData.unit);
                        layout_main_map_pop_hotel_middle_price.setText(TCUtil.getDecimal(tuanData.price));
                        layout_main_map_pop_hotel_middle_prime_cost_unit.setText(tuanData.unit);
                        layout_main_map_pop_hotel_middle_prime_cost.setText(TCUtil.getDecimal(tuanData.listPrice));
                    }
                    if(HIGHLIGHT_SUFFIX.equals(bgSuffix)){
                        middleLayout.setBackgroundResource(R.drawable.cm_main_map_pop_bg_hotel_blue);
                        layout_main_map_pop_hotel_middle_unit.setTextSize(16);
                        layout_main_map_pop_hotel_middle_price.setTextSize(22);
                        layout_main_map_pop_hotel_middle_plus.setTextSize(16);
                        layout_main_map_pop_hotel_middle_prime_cost_unit.setTextSize(15);
                        layout_main_map_pop_hotel_middle_prime_cost.setTextSize(16);
                    }else if(NORMAL_SUFFIX.equals(bgSuffix)){
                        middleLayout.setBackgroundResource(R.drawable.cm_main_map_pop_bg_hotel_purple);
                        layout_main_map_pop_hotel_middle_unit.setTextSize(13);
                        layout_main_map_pop_hotel_middle_price.setTextSize(19);
                        layout_main_map_pop_hotel_middle_plus.setTextSize(13);
                        layout_main_map_pop_hotel_middle_prime_cost_unit.setTextSize(12);
                        layout_main_map_pop_hotel_middle_prime_cost.setTextSize(13);
                    }
                    middleDrawerKey = middleLayout.toString() + bgSuffix;
                    tcBitmap = TCUtil.takeViewShot(middleLayout);
                    cmApplication.putTCBitmap(middleDrawerKey, tcBitmap);
                    
                }
            }
            
            // Level 0 draws the large layout, which adds the shop count for hotels or the shop
            // name and promotion text for promotions.
            if (main_map_tilemap.getCurrentZoomLevel() == 0)
            {
                tcBitmap =  largeDrawerKey==null? null : cmApplication.getTCBitmap(largeDrawerKey);
                if (tcBitmap == null)
                {
                    largeLayout = getActivity().getLayoutInflater().inflate(R.layout.layout_main_map_pop_hotel_large, null);
                    layout_main_map_pop_hotel_large_unit = (TextView) largeLayout.findViewById(R.id.layout_main_map_pop_hotel_large_unit);
                    layout_main_map_pop_hotel_large_price = (TextView) largeLayout.findViewById(R.id.layout_main_map_pop_hotel_large_price);
                    layout_main_map_pop_hotel_large_plus = (TextView) largeLayout.findViewById(R.id.layout_main_map_pop_hotel_large_plus);
                    layout_main_map_pop_hotel_large_prime_cost_unit = (TextView) largeLayout.findViewById(R.id.layout_main_map_pop_hotel_large_prime_cost_unit);
                    layout_main_map_pop_hotel_large_prime_cost_unit.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    layout_main_map_pop_hotel_large_prime_cost = (TextView) largeLayout.findViewById(R.id.layout_main_map_pop_hotel_large_prime_cost);
                    layout_main_map_pop_hotel_large_prime_cost.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    layout_main_map_pop_hotel_large_store_count = (TextView) largeLayout.findViewById(R.id.layout_main_map_pop_hotel_large_store_count);
                    layout_main_map_pop_hotel_large_tuan_info = largeLayout.findViewById(R.id.layout_main_map_pop_hotel_large_tuan_info);
                    layout_main_map_pop_hotel_large_tuan_info_name = (TextView) largeLayout.findViewById(R.id.layout_main_map_pop_hotel_large_tuan_info_name);
                    layout_main_map_pop_hotel_large_tuan_info_info = (TextView) largeLayout.findViewById(R.id.layout_main_map_pop_hotel_large_tuan_info_info);
                    layout_main_map_pop_hotel_large_zhe = largeLayout.findViewById(R.id.layout_main_map_pop_hotel_large_zhe);
                    
                    if (businessInfo instanceof Hotel)
                    {
                        layout_main_map_pop_hotel_large_unit.setTextColor(Color.WHITE);
                        layout_main_map_pop_hotel_large_price.setTextColor(Color.WHITE);
                        layout_main_map_pop_hotel_large_plus.setVisibility(View.VISIBLE);
                        layout_main_map_pop_hotel_large_zhe.setVisibility(View.GONE);
                        Hotel hotel = (Hotel) businessInfo;
                        layout_main_map_pop_hotel_large_unit.setText(hotel.unit);
                        layout_main_map_pop_hotel_large_price.setText(TCUtil.getDecimal(hotel.lowestPrice));
                        layout_main_map_pop_hotel_large_prime_cost_unit.setText(hotel.unit);
                        layout_main_map_pop_hotel_large_prime_cost.setText(TCUtil.getDecimal(hotel.listPrice));
                        layout_main_map_pop_hotel_large_store_count.setText(hotel.total + "家");
                        layout_main_map_pop_hotel_large_tuan_info.setVisibility(View.GONE);
                    }
                    else if (businessInfo instanceof TuanData)
                    {
                        if(HIGHLIGHT_SUFFIX.equals(bgSuffix)){
                            layout_main_map_pop_hotel_large_unit.setTextColor(YELLOW_COLOR);
                            layout_main_map_pop_hotel_large_price.setTextColor(YELLOW_COLOR);
                        }else if(NORMAL_SUFFIX.equals(bgSuffix)){
                            layout_main_map_pop_hotel_large_unit.setTextColor(ORANGE_COLOR);
                            layout_main_map_pop_hotel_large_price.setTextColor(ORANGE_COLOR);
                        }
                        layout_main_map_pop_hotel_large_plus.setVisibility(View.GONE);
                        layout_main_map_pop_hotel_large_zhe.setVisibility(View.VISIBLE);
                        TuanData tuanData = (TuanData) businessInfo;
                        layout_main_map_pop_hotel_large_unit.setText(tuanData.unit);
                        layout_main_map_pop_hotel_large_price.setText(TCUtil.getDecimal(tuanData.price));
                        layout_main_map_pop_hotel_large_prime_cost_unit.setText(tuanData.unit);
                        layout_main_map_pop_hotel_large_prime_cost.setText(TCUtil.getDecimal(tuanData.listPrice));
                        layout_main_map_pop_hotel_large_store_count.setVisibility(View.GONE);
                        layout_main_map_pop_hotel_large_tuan_info_name.setText(tuanData.lable);
                        layout_main_map_pop_hotel_large_tuan_info_info.setText(tuanData.promotion);
                        // The name gets 10dp of right padding when its length exceeds the
                        // promotion's length minus one; a name of 8 characters with a promotion of
                        // 8 gives 8 > 7, so it is padded.
                        if(tuanData.lable.length() > tuanData.promotion.length() - 1){
                            layout_main_map_pop_hotel_large_tuan_info_name.setPadding(0, 0, getHostActivty().tcActivityAbstractClass.dp2px(10), 0);
                        }
                    }
                    if(HIGHLIGHT_SUFFIX.equals(bgSuffix)){
                        largeLayout.setBackgroundResource(R.drawable.cm_main_map_pop_bg_hotel_blue);
                        layout_main_map_pop_hotel_large_unit.setTextSize(14);
                        layout_main_map_pop_hotel_large_price.setTextSize(19);
                        layout_main_map_pop_hotel_large_plus.setTextSize(14);
                        layout_main_map_pop_hotel_large_prime_cost_unit.setTextSize(13);
                        layout_main_map_pop_hotel_large_prime_cost.setTextSize(14);
                        layout_main_map_pop_hotel_large_store_count.setTextSize(16);
                        layout_main_map_pop_hotel_large_tuan_info_name.setTextSize(16);
                        layout_main_map_pop_hotel_large_tuan_info_info.setTextSize(14);
                    }else if(NORMAL_SUFFIX.equals(bgSuffix)){
                        largeLayout.setBackgroundResource(R.drawable.cm_main_map_pop_bg_hotel_purple);
                        layout_main_map_pop_hotel_large_unit.setTextSize(11);
                        layout_main_map_pop_hotel_large_price.setTextSize(16);
                        layout_main_map_pop_hotel_large_plus.setTextSize(11);
                        layout_main_map_pop_hotel_large_prime_cost_unit.setTextSize(10);
                        layout_main_map_pop_hotel_large_prime_cost.setTextSize(11);
                        layout_main_map_pop_hotel_large_store_count.setTextSize(13);
                        layout_main_map_pop_hotel_large_tuan_info_name.setTextSize(13);
                        layout_main_map_pop_hotel_large_tuan_info_info.setTextSize(11);
                    }
                    largeDrawerKey = largeLayout.toString() + bgSuffix;
                    tcBitmap = TCUtil.takeViewShot(largeLayout);
                    cmApplication.putTCBitmap(largeDrawerKey, tcBitmap);
                }
            }
            
            // Anchors the bubble's bottom center on the dot. A bitmap has been produced here for
            // any current zoom level from 0 to the maximum.
            setOffsetX(-tcBitmap.getWidth() / 2);
            setOffsetY(-tcBitmap.getHeight());
            return tcBitmap;
        }
        
    }
    
    /**
     * Food bubble. At zoom 0 it shows a pop-up with name and price, or title and promotion text;
     * at other levels it shows a pin with the shop count or a promotion background. Each layout is
     * inflated once per item and refilled later, so its cache key stays the same and a rebuild
     * stores the new bitmap under that key.
     */
    private class CMMapBusinessOverlayFoodItem extends CMMapBusinessOverlayItem
    {
        
        private String pinDrawerKey;
        private String popDrawerKey;
        
        private View layout_main_map_pin_food;
        private ImageView layout_main_map_pin_food_pic;
        private TextView layout_main_map_pin_food_txt;
        
        private View layout_main_map_pop_food;
        private TextView layout_main_map_pop_food_txt0;
        private TextView layout_main_map_pop_food_txt1;

        private View layout_main_map_pop_tuan;
        private TextView layout_main_map_pop_tuan_title;
        private TextView layout_main_map_pop_tuan_content;
                
        public CMMapBusinessOverlayFoodItem(Station station, BusinessData businessInfo)
        {
            super(station, businessInfo);
        }
        
        @Override
        protected void initOffset()
        {
        }
        
        /**
         * Nulling both keys makes the next getDrawer render the layout again instead of reading
         * the cache.
         */
        @Override
        public void refresh(){
        	popDrawerKey = null;
        	pinDrawerKey = null;
        }
        
        @Override
        protected Bitmap getDrawer()
        {
            Bitmap tcBitmap = null;
            
            if (main_map_tilemap.getCurrentZoomLevel() == 0)
            {
                tcBitmap =  popDrawerKey==null? null : cmApplication.getTCBitmap(popDrawerKey);
                if (tcBitmap == null)
                {
                    if (businessInfo instanceof Food)
                    {
                        if(layout_main_map_pop_food == null){
                            layout_main_map_pop_food = getActivity().getLayoutInflater().inflate(R.layout.layout_main_map_pop_food, null);
                            layout_main_map_pop_food_txt0 = (TextView) layout_main_map_pop_food.findViewById(R.id.layout_main_map_pop_food_txt0);
                            layout_main_map_pop_food_txt1 = (TextView) layout_main_map_pop_food.findViewById(R.id.layout_main_map_pop_food_txt1);
                        }
                        Food food = (Food) businessInfo;
                        layout_main_map_pop_food_txt0.setText(food.lable);
                        layout_main_map_pop_food_txt1.setText(TCUtil.getDecimal(food.price));
                        popDrawerKey = layout_main_map_pop_food.toString();
                        tcBitmap = TCUtil.takeViewShot(layout_main_map_pop_food);
                    }
                    else if (businessInfo instanceof TuanData)
                    {
                        if(layout_main_map_pop_tuan == null){
                            layout_main_map_pop_tuan = getActivity().getLayoutInflater().inflate(R.layout.layout_main_map_pop_tuan, null);
                            layout_main_map_pop_tuan_title = (TextView) layout_main_map_pop_tuan.findViewById(R.id.layout_main_map_pop_tuan_title);
                            layout_main_map_pop_tuan_content = (TextView) layout_main_map_pop_tuan.findViewById(R.id.layout_main_map_pop_tuan_content);
                        }
                        TuanData tuanData = (TuanData) businessInfo;
                        // With a price of 0 the title is the label only; otherwise it is unit,
                        // formatted price, a comma and the label.
                        layout_main_map_pop_tuan_title.setText(tuanData.price==0? tuanData.lable : tuanData.unit + TCUtil.getDecimal(tuanData.price)+"， " + tuanData.lable);
                        layout_main_map_pop_tuan_content.setText(tuanData.promotion);
                        popDrawerKey = layout_main_map_pop_tuan.toString();
                        tcBitmap = TCUtil.takeViewShot(layout_main_map_pop_tuan);
                    }
                    cmApplication.putTCBitmap(popDrawerKey, tcBitmap);
                }
                // The pop-up's bottom center sits on the station dot.
                setOffsetX(-tcBitmap.getWidth() / 2);
                setOffsetY(-tcBitmap.getHeight());
            }
            else
            {
                tcBitmap = pinDrawerKey==null? null : cmApplication.getTCBitmap(pinDrawerKey);
                if (tcBitmap == null)
                {
                    if(layout_main_map_pin_food == null){
                        layout_main_map_pin_food = getActivity().getLayoutInflater().inflate(R.layout.layout_main_map_pin_food, null);
                        layout_main_map_pin_food_pic = (ImageView) layout_main_map_pin_food.findViewById(R.id.layout_main_map_pin_food_pic);
                        layout_main_map_pin_food_txt = (TextView) layout_main_map_pin_food.findViewById(R.id.layout_main_map_pin_food_txt);
                    }
                    // Normal food shows the shop count with its suffix; a promotion swaps the text
                    // view's background and leaves its text unset.
                    if(businessInfo instanceof Food){
                        layout_main_map_pin_food_txt.setText(businessInfo.total +"家");
                    }else if(businessInfo instanceof TuanData){
                    	layout_main_map_pin_food_txt.setBackgroundResource(R.drawable.cm_main_map_pin_tuan);
                    }
                    pinDrawerKey = layout_main_map_pin_food.toString();
                    tcBitmap = TCUtil.takeViewShot(layout_main_map_pin_food);
                    cmApplication.putTCBitmap(pinDrawerKey, tcBitmap);
                }
                // The horizontal offset uses half the picture view's width rather than half the
                // whole bitmap, so the picture, not the full pin layout, is centered on the dot.
                setOffsetX(-layout_main_map_pin_food_pic.getWidth() / 2);
                setOffsetY(-tcBitmap.getHeight());
            }
            
            return tcBitmap;
        }
        
    }
    
    /**
     * Locate marker added to the map as a child view. Each refresh moves it so it stays centered
     * on one map point.
     */
    private class CMMapLocateOverlay extends TCTileMapBaseViewOverlay
    {
        private ImageView imageView;
        private Animation locateAnimation;
        private int       x;
        private int       y;
        
        public CMMapLocateOverlay()
        {
            imageView = new ImageView(getActivity());
            imageView.setImageResource(R.drawable.cm_poi_map_locate);
            // Hidden until updateLocate.
            imageView.setVisibility(View.GONE);
            // 定位标志闪烁动画
            locateAnimation = new AlphaAnimation(1, 0.6f);
            // Fades between full opacity and 0.6, 400 ms each way, reversing and repeating until
            // dismiss clears it.
            locateAnimation.setDuration(400);
            locateAnimation.setRepeatMode(Animation.REVERSE);
            locateAnimation.setRepeatCount(Animation.INFINITE);
        }
        
        /**
         * Stores the map point, centers the map on it with the animate flag set, and starts the
         * pulse.
         */
        public void updateLocate(TCTileMapView tcTileMapView, int x, int y)
        {
            this.x = x;
            this.y = y;
            tcTileMapView.setCenter(x, y, true);
            imageView.startAnimation(locateAnimation);
            imageView.setVisibility(View.VISIBLE);
        }
        
        /**
         * Stops the pulse and hides the view. refresh then skips positioning until updateLocate
         * runs again.
         */
        public void dismiss()
        {
        	imageView.setAnimation(null);
            imageView.setVisibility(View.GONE);
        }
        
        @Override
        protected void onAdd2TCTileMapView(TCTileMapView tcTileMapView)
        {
            // Added straight to the map view; refresh casts its layout params to
            // AbsoluteLayout.LayoutParams.
            tcTileMapView.addView(imageView);
        }
        
        @Override
        protected void refresh(TCTileMapView tcTileMapView)
        {
            if (imageView.getVisibility() == View.GONE)
            {
                return;
            }
            // Converts the stored map point to the screen and subtracts half the measured size so
            // the image is centered on it.
            Point point = tcTileMapView.map2Screen(x, y);
            TCUtil.measureView(imageView);
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.x = point.x - imageView.getMeasuredWidth() / 2;
            layoutParams.y = point.y - imageView.getMeasuredHeight() / 2;
            imageView.requestLayout();
        }
        
        @Override
        protected void onRemoveFromTCTileMapView(TCTileMapView tcTileMapView)
        {
            // After removal imageView is null, so this overlay instance cannot be used again.
            tcTileMapView.removeView(imageView);
            imageView = null;
            System.gc();
            System.runFinalization();
        }
    }
    
    //////////////////////////////////////////// Dijkstra ////////////////////////////////////////////
    
    public class Route
    {
        /**
         * Number of stations on the route. The node where the line changes is not counted a second
         * time.
         */
        public int                          stationCount;
        /**
         * Sum of all run durations and transfer times.
         */
        public int                          during;
        /**
         * Copied from the first run after the last-train times have been adjusted.
         */
        public String                       firstTime;
        public String                       lastTime;
        
        public ArrayList<Node>              routeNodes;
        public ArrayList<RouteLine>         routeLines;
        public ArrayList<RouteExchage>      routeExchages;
        
        /**
         * Equal when it is the same object or when both routes hold the same sequence of node ids.
         */
        @Override
        public boolean equals(Object object){
            boolean superEquals = false;
            if(object instanceof Route){
                boolean equalsNodes = true;
                Route objectRoute = (Route) object;
                if(objectRoute.routeNodes.size() == routeNodes.size()){
                    for(int i = 0; i < routeNodes.size(); i++){
                        equalsNodes &= routeNodes.get(i).nodeId == objectRoute.routeNodes.get(i).nodeId;
                        if(!equalsNodes){
                            break;
                        }
                    }
                    superEquals = equalsNodes;
                }
            }
            return super.equals(object) || superEquals;
        }
                
        /**
         * Splits the node path into runs of consecutive nodes on one line, with a RouteExchage
         * between runs. It then works out the total duration and the latest start that still
         * catches every run's last train.
         */
        public Route(ArrayList<Node> routeNodes)
        {
            this.routeNodes = routeNodes;
            this.routeLines = new ArrayList<CMTileMapFragment.Route.RouteLine>();
            this.routeExchages = new ArrayList<CMTileMapFragment.Route.RouteExchage>();
            RouteExchage routeExchage;
            RouteLine routeLine = null;
            int stationCount = 0;
            Node preNode = null;
            Node currentNode;
            int i = 0;
            for (; i < routeNodes.size(); i++)
            {
                currentNode = routeNodes.get(i);
                if (preNode == null)
                {
                    routeLine = new RouteLine(currentNode.lineId);
                    routeLines.add(routeLine);
                    routeLine.routeLineNodes.add(currentNode);
                    preNode = currentNode;
                }
                else if (preNode.lineId == currentNode.lineId)
                {
                    routeLine.routeLineNodes.add(currentNode);
                    preNode = currentNode;
                }
                else
                {
                    // The finished run must have at least two nodes and a destination shared by
                    // its first and last hop; otherwise it is dropped.
                    if (routeLine.computeRouteLineInfo(currentNode.lineId))
                    {
                        routeExchage = new RouteExchage(preNode.nodeId, currentNode.nodeId);
                        routeExchages.add(routeExchage);
                        routeLine = new RouteLine(currentNode.lineId);
                        routeLines.add(routeLine);
                        routeLine.routeLineNodes.add(currentNode);
                        preNode = currentNode;
                    }
                    else
                    {
                        routeLines.remove(routeLine);
                        routeExchages.remove(routeExchages.size() - 1);
                        routeLine = routeLines.get(routeLines.size() - 1);
                        preNode = routeNodes.get(i - 2);
                        i -= 1;
                        
                    }
                    stationCount--;
                }
                stationCount++;
            }
            // The last run is completed here, using its own line id as the next line.
            routeLine.computeRouteLineInfo(preNode.lineId);
            this.stationCount = stationCount;
            this.during = 0;
            int lastTime = Integer.MAX_VALUE;
            // Subtracting the durations of all earlier runs and transfers from each run's
            // last-train time gives the latest start from the origin that still catches that
            // train. lastTime keeps the smallest such value. With last times 1380 and 1400, a
            // first run of 20 and a transfer of 5, the second becomes 1375, so lastTime is 1375.
            for (i = 0; i < routeLines.size(); i++)
            {
                if (i > 0)
                {
                    for (int j = 0; j < i; j++)
                    {
                        routeLines.get(i).lastTimeInt = routeLines.get(i).lastTimeInt - routeExchages.get(j).getDuring() - routeLines.get(j).during;
                    }
                }
                if (lastTime > routeLines.get(i).lastTimeInt)
                {
                    lastTime = routeLines.get(i).lastTimeInt;
                }
                this.during += routeLines.get(i).during;
                if (i < routeLines.size() - 1)
                {
                    this.during += routeExchages.get(i).getDuring();
                }
            }
            // Then works forward: the first run gets the minimum, and each later run gets the
            // previous run's value plus its duration and transfer. Continuing the example, 1375
            // and then 1375 + 20 + 5 = 1400.
            routeLines.get(0).setLastTimeInt(lastTime);
            for (i = 1; i < routeLines.size(); i++)
            {
                // Each run also learns the direction of the run that follows it.
                routeLines.get(i - 1).nextdirection = routeLines.get(i).direction;
                routeLines.get(i).setLastTimeInt(routeLines.get(i - 1).lastTimeInt + routeLines.get(i - 1).during + routeExchages.get(i - 1).getDuring());
            }
            
            this.firstTime = routeLines.get(0).fisrtTime;
            this.lastTime = routeLines.get(0).lastTime;
        }
        
        public class RouteLine
        {
            public final int             lineId;
            public int                   nextLineId;
            public ArrayList<Node>       routeLineNodes;
            public int                   during;
            public String                direction;
            public String                nextdirection;
            public String                fisrtTime;
            public String                lastTime;
            public int                   fisrtTimeInt;
            public int                   lastTimeInt;
            
            public RouteLine(int lineId)
            {
                this.lineId = lineId;
                this.routeLineNodes = new ArrayList<CMData.Metro.Node>();
            }
            
            /**
             * Fills direction, first and last train times and duration for a run of at least two
             * nodes. It looks for entries at the first station that match the first hop and
             * entries at the second-to-last node's station that match the last hop, with the same
             * destination; of the matches it takes the one with the latest last train. Returns
             * false for a one-node run or when no destination fits both hops.
             */
            public boolean computeRouteLineInfo(int nextLineId)
            {
                if (routeLineNodes.size() > 1)
                {
                    this.nextLineId = nextLineId;
                    int firstNodeId = routeLineNodes.get(0).nodeId;
                    int secondNodeId = routeLineNodes.get(1).nodeId;
                    CMData.Metro.Node node1 = metro.nodes.get(firstNodeId);
                    Station station0 = metro.stations.get(node1.stationId);
                    
                    // The second-to-last and the last node form the run's final hop, matched
                    // against nodeId and nextNodeId below.
                    int secondLastNodeId = routeLineNodes.get(routeLineNodes.size() - 2).nodeId;
                    int lastNodeId = routeLineNodes.get(routeLineNodes.size() - 1).nodeId;
                    CMData.Metro.Node node2 = metro.nodes.get(secondLastNodeId);
                    Station station1 = metro.stations.get(node2.stationId);
                    
                    ArrayList<LineStationDest> commonLineStationDests = new ArrayList<CMData.Metro.LineStationDest>();
                    for (LineStationDest lineStationDest0 : station0.stationLineStationDests)
                    {
                        if (lineStationDest0.nodeId == firstNodeId && lineStationDest0.nextNodeId == secondNodeId)
                        {
                            for (LineStationDest lineStationDest2 : station1.stationLineStationDests)
                            {
                                if (lineStationDest2.nodeId == secondLastNodeId && lineStationDest2.nextNodeId == lastNodeId)
                                {
                                    if (lineStationDest0.destId == lineStationDest2.destId)
                                    {
                                        commonLineStationDests.add(lineStationDest0);
                                    }
                                }
                            }
                        }
                    }
                    // Ascending by lastMetroTimeInt, so the last element has the latest last
                    // train.
                    Collections.sort(commonLineStationDests, new Comparator<CMData.Metro.LineStationDest>()
                    {
                        @Override
                        public int compare(LineStationDest lineStationDest0, LineStationDest lineStationDest1)
                        {
                            int result = 0;
                            if (lineStationDest0.lastMetroTimeInt > lineStationDest1.lastMetroTimeInt)
                                result = 1;
                            else if (lineStationDest0.lastMetroTimeInt < lineStationDest1.lastMetroTimeInt)
                                result = -1;
                            return result;
                        }
                    });
                    if (commonLineStationDests.isEmpty())
                    {
                        return false;
                    }
                    LineStationDest lineStationDest = commonLineStationDests.get(commonLineStationDests.size() - 1);
                    // Loop lines have no terminus, so the name of the run's second station serves
                    // as the direction.
                    if (metro.lines.get(lineId).isLoop)
                    {
                        direction = metro.stations.get(routeLineNodes.get(1).stationId).stationName;
                    }
                    else
                    {
                        direction = metro.destinations.get(lineStationDest.destId);
                    }
                    fisrtTime = lineStationDest.firstMetroTime;
                    fisrtTimeInt = lineStationDest.firstMetroTimeInt;
                    lastTimeInt = lineStationDest.lastMetroTimeInt;
                    
                    this.during = 0;
                    // Sums getRealTime over each consecutive node pair in the run; every pair
                    // needs an edge in metro.edges.
                    for (int i = 0; i < routeLineNodes.size() - 1; i++)
                    {
                        CMData.Metro.Edge edge = metro.edges.get(metro.new EdgeKey(routeLineNodes.get(i).nodeId, routeLineNodes.get(i + 1).nodeId));
                        this.during += edge.getRealTime();
                    }
                    return true;
                }
                return false;
            }
            
            /**
             * Keeps lastTimeInt in step with the string, converted through timeString2Int with
             * true as its flag.
             */
            public void setLastTime(String lastTime)
            {
                this.lastTime = lastTime;
                LineStationDest lineStationDest = metro.new LineStationDest();
                this.lastTimeInt = lineStationDest.timeString2Int(lastTime, true);
            }
            
            /**
             * Keeps the lastTime string in step with the integer, converted through
             * timeInt2String.
             */
            public void setLastTimeInt(int time)
            {
                this.lastTimeInt = time;
                LineStationDest lineStationDestTemp = metro.new LineStationDest();
                this.lastTime = lineStationDestTemp.timeInt2String(time);
            }
            
        }
        
        /**
         * Transfer from the last node of one run to the first node of the next; its time is the
         * getRealTime of the edge between those two nodes.
         */
        public class RouteExchage // 暂不处理步行，先留着
        {
            public final int startNodeId;
            public final int endNodeId;
            public final int time;
            public int       walk;
            public String    walkNote;
            
            public RouteExchage(int startNodeId, int endNodeId)
            {
                this.startNodeId = startNodeId;
                this.endNodeId = endNodeId;
                CMData.Metro.Edge edge = metro.edges.get(metro.new EdgeKey(startNodeId, endNodeId));
                this.time = edge.getRealTime();
            }
            
            public int getDuring()
            {
                return time;
            }
            
        }
        
    }
    
    /**
     * Activity results are ignored by this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
    
}
