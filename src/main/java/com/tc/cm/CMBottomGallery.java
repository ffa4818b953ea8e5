/*
 * Bottom panel that slides in to list points of interest for one metro station and category.
 * show(stationId, category) slides the panel up, sets the station label and calls loadData, which
 * fetches JSON on a background thread and keeps the pois array whose category matches. Back on the
 * UI thread it either fills the horizontal scroll view through initDatas or shows a retry panel
 * through loadfaild. getGalleryDatas sets the display order that item taps index into. Tapping an
 * item opens a detail web page, tapping the count label opens the full list, and the close button
 * notifies the listener and slides the panel down.
 */
package com.tc.cm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.net.TCNetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel registers itself as the scroll view's page and item-click listener in initDatas; image
 * changes are ignored.
 */
public class CMBottomGallery extends FrameLayout implements CMHorizontalScrollView.CurrentImageChangeListener, CMHorizontalScrollView.CurrentPageChangeListener, CMHorizontalScrollView.OnItemClickListener {

	public static final String INTENT_KEY_URL = "WEBVIEW_URL" ;
	public static final String WEB_APP_ROOT_URL = "https://service.subway-guide.example/apps/metro/poisv3/";
	private CMHorizontalScrollView mHorizontalScrollView;
	private TextView pageTextView;
	private CMBottomGalleryCloseListener mCloseListener;
	/**
	 * Written by the background task and read in onPostExecute: null means failure, so loadData
	 * clears it before each request.
	 */
	private JSONArray mData;
	private TextView stationNameText;
	private TextView poiCountText;
	private int mStationId;
	private String mCategory;
	/**
	 * Raw pois count from the last successful load, including entries getGalleryDatas may skip;
	 * used as the denominator of the page label.
	 */
	private int mCount = 0 ;
	private String mStationName;
	private Context mContext;
	/**
	 * Sorted entries handed to the scroll view; positions passed to onItemClick index this list.
	 */
	private ArrayList<GalleryData> galleryDatas;
	
	public CMBottomGallery(Context context) {
		this(context, null, 0);
	}

	public CMBottomGallery(Context context , AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public CMBottomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_bottom_gallery, this);
		mHorizontalScrollView = (CMHorizontalScrollView) findViewById(R.id.tc_horizontal_scroll_view);
		stationNameText = (TextView) findViewById(R.id.cm_bottom_gallery_station_name_text);
		pageTextView = (TextView) findViewById(R.id.tc_bottom_gallery_page_textview);
		poiCountText = (TextView) findViewById(R.id.cm_bottom_gallery_poi_count_text); 
		// Opens the full list using the station id and category stored by the most recent loadData
		// call.
		poiCountText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext , CMWebAppActivity.class)
						.putExtra("KEY_IS_POI_LIST",true)
						.putExtra("KEY_POI_CATEGORY", mCategory)
						.putExtra("KEY_STAIION_ID", mStationId));
			}
		});
		closeBtn = (ImageView) findViewById(R.id.tc_bottom_gallery_close_btn);
		closeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is notified before the slide-down starts.
				if(mCloseListener != null){
					mCloseListener.onTCBottomGalleryClose();
				}
				dismiss();
			}
		});
	}
	private ImageView closeBtn;
	public static final int DURATION = 500 ;

	/**
	 * Visibility becomes GONE at once while the slide-down animation plays; unlike show, the
	 * current visibility is not checked.
	 */
	public void dismiss(){
		Animation animation = new TranslateAnimation(0, 0, 0.1f, getHeight());
		animation.setDuration(DURATION);
		this.startAnimation(animation);
		setVisibility(View.GONE);
	}
	
	public void show(){
		// Only a hidden panel animates, so calling show on a visible panel does nothing.
		if(this.getVisibility() == GONE){
			setVisibility(View.VISIBLE);
			Animation animation = new TranslateAnimation(0, 0 , getHeight() , 0);
			animation.setDuration(DURATION);
			startAnimation(animation);
		}
	}
	
	/**
	 * Unlike show(), this always sets the label from local metro data and reloads, even when
	 * already visible; initDatas later replaces the label with the server's station name.
	 */
	public void show(int stationId,String category){
		if(this.getVisibility() == GONE){
			setVisibility(View.VISIBLE);
			Animation animation = new TranslateAnimation(0, 0 , getHeight() , 0);
			animation.setDuration(DURATION);
			startAnimation(animation);
		}
		stationNameText.setText(CMData.getInstance().getMetro().stations.get(stationId).stationName + "站");
		loadData(stationId,category);
	}

	public void loadData(final int stationId,final String category){
		mStationId = stationId;
		mCategory = category;
		// Spinner shown, content and count hidden until onPostExecute picks initDatas or
		// loadfaild.
		findViewById(R.id.data_loading).setVisibility(VISIBLE);
		findViewById(R.id.cm_gallery_bottom_area).setVisibility(INVISIBLE);
		poiCountText.setVisibility(INVISIBLE);
		// A failed load shows the retry panel, not the previous station's POIs.
		mData = null;
		// doInBackground runs off the UI thread and only writes mData and mStationName; views are
		// touched only in onPostExecute on the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected Void doInBackground(Void... params) {
				try {
					InputStream inputStream = TCNetUtil.httpGet2InputStream(
							"https://service.subway-guide.example/businesssvcs/getPois/cityId/" + CMData.getInstance().getMetro().metroAppId + "/stationId/" + stationId + "/category/" + category +"/format/json/build/1406887560", null, false);
					if(inputStream != null){
						JSONObject result = new JSONObject(TCUtil.inputStream2String(inputStream));
						JSONArray poiList = result.getJSONArray("poiList");
						mStationName = result.getString("stationName");
						// If several entries share the category the last one wins; if none match,
						// mData stays null and the retry panel appears.
						for(int i = 0 ; i < poiList.length() ; i++){
							JSONObject jsonObject = (JSONObject) poiList.get(i);
							if(jsonObject.get("category").equals(category))
								mData = jsonObject.getJSONArray("pois");
						}
						// inputStream2String has closed the stream already.
						inputStream.close();
					}
					else{
						Log.e("inputStream", "NULL");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if(mData != null){
					initDatas(mContext,mData);
				}else {
					loadfaild();
				}
			}
		}.execute();
	}
	
	/**
	 * One parsed entry; important > 0 puts it first and lowestPrice 0 puts it last.
	 */
	public static class GalleryData {
		public String coverUrl; 
		public String action;
		public String name;
		public int listPrice;
		public int lowestPrice;
		public int important;
	}
	
	public ArrayList<GalleryData> getGalleryDatas(JSONArray array){
		
		ArrayList<GalleryData> datasZero = new ArrayList<GalleryData>();
		ArrayList<GalleryData> datasNormal = new ArrayList<GalleryData>();
		ArrayList<GalleryData> datasImportant = new ArrayList<GalleryData>();
		
		// An entry that is not an object or lacks any of the six keys is skipped rather than added
		// with defaults, because the add sits inside the try after all reads.
		for(int i = 0 ; i < array.length() ; i++ ){
			JSONObject dataJsonObject = null ; 
			try {
				dataJsonObject = array.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			GalleryData galleryData = new GalleryData();
			if(dataJsonObject != null){
				try {
					galleryData.coverUrl = dataJsonObject.getString("coverUrl");
					galleryData.action = dataJsonObject.getString("action");
					galleryData.name = dataJsonObject.getString("name");
					galleryData.listPrice = dataJsonObject.getInt("listPrice");
					galleryData.lowestPrice = dataJsonObject.getInt("lowestPrice");
					galleryData.important = dataJsonObject.getInt("important");
					// Importance is tested first, so an entry with important 1 and lowestPrice 0
					// goes to the important group, not the zero group.
					if(galleryData.important > 0)
						datasImportant.add(galleryData);
					else if(galleryData.lowestPrice == 0)
						datasZero.add(galleryData);
					else
						datasNormal.add(galleryData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Ascending by lowestPrice: 30 against 120 gives -90, so 30 comes first; Collections.sort
		// is stable, so equal prices keep input order.
		Comparator<GalleryData> comparator = new Comparator<GalleryData>() {
			@Override
			public int compare(GalleryData lhs, GalleryData rhs) {
				return lhs.lowestPrice - rhs.lowestPrice;
			}
		};
		
		Collections.sort(datasImportant, comparator);
		Collections.sort(datasNormal, comparator);
		// Final order is important sorted, then priced sorted, then zero-price in input order;
		// A(important 1, 80), B(0, 0), C(0, 50), D(1, 20) become D, A, C, B.
		datasNormal.addAll(datasZero);
		datasImportant.addAll(datasNormal);
		
		return datasImportant;
	}
	
	/**
	 * Listeners are re-registered on every successful load; the scroll view receives the sorted
	 * list, not the raw array.
	 */
	public void initDatas(Context context,JSONArray pois){
		
		findViewById(R.id.data_loading).setVisibility(INVISIBLE);
		findViewById(R.id.cm_gallery_bottom_area).setVisibility(VISIBLE);
		poiCountText.setVisibility(VISIBLE);
		
		stationNameText.setText(mStationName + "站");
		mCount = pois.length();
		poiCountText.setText("查看全部" + mCount + "家");	
		mHorizontalScrollView.setPageChangeListener(this);
		mHorizontalScrollView.setOnItemClickListener(this);
		galleryDatas = getGalleryDatas(pois);
		mHorizontalScrollView.initDatas(context, galleryDatas);
	}
	
	/**
	 * Each failure installs a fresh retry handler that hides the panel and reloads the last
	 * station and category.
	 */
	public void loadfaild(){
		findViewById(R.id.data_loading).setVisibility(INVISIBLE);
		findViewById(R.id.tc_bottom_gallery_refresh).setVisibility(VISIBLE);
		findViewById(R.id.tc_bottom_gallery_refresh_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.tc_bottom_gallery_refresh).setVisibility(GONE);
				loadData(mStationId,mCategory);
			}
		});
	}
	
	public interface CMBottomGalleryCloseListener {
		void onTCBottomGalleryClose();
	}
	
	public void setTCBottomGalleryCloseListener(CMBottomGalleryCloseListener listener){
		mCloseListener = listener;
	}
	
    @Override
    public void onPageChanged(int which, int pre,View currentView) {
    	// Shows the scroll view's pre value over mCount, for example 3/12.
    	pageTextView.setText(pre+"/"+mCount);
    }
	@Override
	public void onCurrentImgChanged(int position, View viewIndicator) {
	}
    @Override
    public void onItemClick(View v, int pos) {
    	if(galleryDatas.get(pos)!= null && galleryDatas.get(pos).action != null){
	    	String[] idAndCategory = galleryDatas.get(pos).action.split("app://poiDetail/")[1].split("/");
	    	String detailURL = getDetailURL(idAndCategory[1]);
	    	String title = idAndCategory[1].equals("hotel") ? "酒店详情" : "详情";
	    	// Categories without a detail page give null here, so the tap does nothing.
	    	if(detailURL != null){
	    		mContext.startActivity(
	    				new Intent(mContext, CMWebAppActivity.class)
						.putExtra("KEY_TITLE",title)
	    				.putExtra("KEY_IS_POI_DETAIL",true)
	    				.putExtra(INTENT_KEY_URL, detailURL)
	    				.putExtra("KEY_POI_DETAIL_ID", idAndCategory[0]));
	    	}
    	}
    }
  
	/**
	 * The constant-first equals means a null category also returns null.
	 */
	public static String getDetailURL(String category){
		if("hotel".equals(category))
			return WEB_APP_ROOT_URL + "hotel.html";
		else if("food".equals(category))
			return WEB_APP_ROOT_URL + "food.html";
		return null; 
	}
}
