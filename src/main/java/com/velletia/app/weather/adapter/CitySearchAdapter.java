package com.velletia.app.weather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velletia.app.R;
import com.velletia.app.weather.model.CityModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Cities found by the search, each shown as "name, province, country".
 */
public class CitySearchAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private List<CityModel> mCities = new ArrayList<CityModel>();

	public CitySearchAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the shown cities. The list is copied, so addContent never clears the caller's list.
	 */
	public void updateContent(List<CityModel> cities) {
		mCities = new ArrayList<CityModel>(cities);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the shown cities by one city; null (nothing found) leaves the list empty.
	 */
	public void addContent(CityModel city) {
		mCities.clear();
		if (city != null) {
			mCities.add(city);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCities.size();
	}

	@Override
	public Object getItem(int position) {
		return mCities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) mInflater.inflate(R.layout.layout_list_text_item_bold, parent, false);
		}

		CityModel city = mCities.get(position);
		view.setText(city.getName() + ", " + city.getProvince() + ", " + city.getCountry());
		return view;
	}
}
