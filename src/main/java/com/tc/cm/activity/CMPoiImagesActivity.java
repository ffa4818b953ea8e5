/*
 * Parses the images JSON once in onCreate into two parallel lists, urls and descs. Both the
 * pager's pages and the caption read those lists by the same index. showPageInfo runs for page 0
 * directly, then on every page selection.
 */
package com.tc.cm.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.tc.cm.CMFragmentActivity;
import com.tc.cm.R;
import com.tc.view.TCImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A POI's pictures, one a page, with the page's caption and "n/m". The extra "poiImages" is the
 * images field of the page's getPoi: a JSON array of {"url":str,"desc":str}, desc being optional.
 */
public class CMPoiImagesActivity extends CMFragmentActivity {

	/**
	 * Appended together in the parse loop, so both lists always have the same size and index i
	 * describes the same picture.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	private ArrayList<String> descs = new ArrayList<String>();

	private TextView page_textView;
	private TextView desc_textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poi_images);

		// A JSONException stops the parse but keeps the pictures already read; getString throws
		// when "url" is missing, so an entry without a URL ends the list there.
		try {
			JSONArray images = new JSONArray(getIntent().getStringExtra("poiImages"));
			for (int i = 0; i < images.length(); i++) {
				JSONObject image = images.getJSONObject(i);
				urls.add(image.getString("url"));
				// optString gives "" for a missing desc, so that page's caption is empty.
				descs.add(image.optString("desc"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		page_textView = (TextView) findViewById(R.id.page_textView);
		desc_textView = (TextView) findViewById(R.id.desc_textView);
		ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
		viewpager.setAdapter(new PoiImagesAdapter());
		viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				showPageInfo(position);
			}
		});
		// The pager does not call onPageSelected for the first page on start, so page 0's caption
		// is set here.
		showPageInfo(0);
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("图片");
	}

	private void showPageInfo(int position) {
		// With no pictures, desc_textView keeps whatever text the layout gives it.
		if (urls.isEmpty()) {
			page_textView.setText("0/0");
			return;
		}
		// Example: the third of 5 pictures shows "3/5".
		page_textView.setText((position + 1) + "/" + urls.size());
		desc_textView.setText(descs.get(position));
	}

	private class PoiImagesAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so the key and the view are
			// compared by identity.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TCImageView imageView = new TCImageView(CMPoiImagesActivity.this);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageURL(urls.get(position));
			// Each page view fills the pager, and the picture is fitted inside it.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
