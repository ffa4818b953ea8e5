/*
 * Shows the start and end stored in CMApplication inside a search box, lets either one be cleared,
 * and opens CMSelectStationActivity when either text is tapped. The box reads the application's
 * state in onCreateView and whenever a host calls refreshTitle. A clear changes that state,
 * redraws the box and then tells the listener. A height set before the view exists is kept in the
 * height field and applied when the view is made. onDestroyView nulls the fields that refreshTitle
 * and setHeight test, so both skip until the next view exists.
 */
package com.tc.cm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.activity.CMSelectStationActivity;

/**
 * The start/end box of the action bar: the route's start and end (the place's name, else the
 * station's) or hints, a clear button for each, and a tap on either opening the station selection.
 */
public class CMTileSearchFragment extends TCFragment {

	/**
	 * Shared route state: refreshTitle reads it and the clear buttons change it.
	 */
	private CMApplication cmApplication;
	private TCStatusListener onClearListener;
	/**
	 * 0 keeps the layout's own height.
	 */
	private int height;

	private View title_search_area;
	private TextView title_search_start;
	private View title_search_start_clear;
	private TextView title_search_end;
	private View title_search_end_clear;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cmApplication = (CMApplication) getActivity().getApplication();
		View view = inflater.inflate(R.layout.layout_title_search, container, false);
		title_search_area = view.findViewById(R.id.title_search_area);
		title_search_start = (TextView) view.findViewById(R.id.title_search_start);
		title_search_start_clear = view.findViewById(R.id.title_search_start_clear);
		title_search_end = (TextView) view.findViewById(R.id.title_search_end);
		title_search_end_clear = view.findViewById(R.id.title_search_end_clear);

		// Both texts open the same selection screen, and which end was tapped is not passed on.
		View.OnClickListener onSelect = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CMSelectStationActivity.class));
			}
		};
		title_search_start.setOnClickListener(onSelect);
		title_search_end.setOnClickListener(onSelect);
		title_search_start_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cmApplication.setStartEmpty();
				onCleared();
			}
		});
		title_search_end_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cmApplication.setEndEmpty();
				onCleared();
			}
		});
		// Applies a height set before the view existed. No requestLayout is needed, because the
		// new view has not been laid out yet.
		if (height > 0) {
			title_search_area.getLayoutParams().height = height;
		}
		refreshTitle();
		return view;
	}

	/**
	 * Redraws before notifying, so the listener already sees the box matching the cleared state.
	 */
	private void onCleared() {
		refreshTitle();
		if (onClearListener != null) {
			onClearListener.onTCStatus(true, this);
		}
	}

	/** Told (true, this fragment) after the user cleared the start or the end. */
	public void setOnClearListener(TCStatusListener onClearListener) {
		this.onClearListener = onClearListener;
	}

	/**
	 * The height of the box, in pixels; kept until the view exists (CMMainMapFragment may size a
	 * newer box whose view is not made yet).
	 */
	public void setHeight(int height) {
		this.height = height;
		if (title_search_area != null) {
			title_search_area.getLayoutParams().height = height;
			title_search_area.requestLayout();
		}
	}

	/** Shows the application's start and end; does nothing before the view exists. */
	public void refreshTitle() {
		if (title_search_start == null) {
			return;
		}
		showName(title_search_start, title_search_start_clear, cmApplication.startStation, cmApplication.startName);
		showName(title_search_end, title_search_end_clear, cmApplication.endStation, cmApplication.endName);
	}

	/** The name, else the station's; empty shows the field's hint. */
	private void showName(TextView textView, View clear, CMData.Metro.Station station, String name) {
		// Example: a start station set with no place name shows the station's name and the clear
		// button. When neither is set, the text stays empty, so the hint shows and the clear
		// button is hidden.
		if (TextUtils.isEmpty(name) && station != null) {
			name = station.stationName;
		}
		textView.setText(name);
		clear.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onDestroyView() {
		// refreshTitle and setHeight test these two fields, so nulling them makes both skip the
		// old views until onCreateView runs again.
		title_search_area = null;
		title_search_start = null;
		super.onDestroyView();
	}
}
