package com.velletia.app.weather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velletia.app.R;
import com.velletia.app.Velletia;
import com.velletia.app.weather.model.CityModel;
import com.velletia.app.weather.model.WeatherInfoModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Grid of the following days of one city: day name, weather icon and max/min temperature. One
 * cell can be highlighted as the selected day.
 */
public class WeatherPreviewAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private String mCityCode;
	private CityModel mCity;

	private List<WeatherInfoModel> mDays = new ArrayList<WeatherInfoModel>();
	/** -1 highlights no cell. */
	private int mSelectedItem = -1;

	public WeatherPreviewAdapter(Context context, String cityCode, CityModel city) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mCityCode = cityCode;
		mCity = city;
	}

	public void updateContent(List<WeatherInfoModel> days) {
		mDays = days;
		notifyDataSetChanged();
	}

	public void setSelectedItem(int position) {
		mSelectedItem = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDays.size();
	}

	@Override
	public Object getItem(int position) {
		return mDays.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.layout_weather_preview_item, parent, false);
		}
		WeatherInfoModel day = mDays.get(position);

		TextView textDay = (TextView) view.findViewById(R.id.textPreviewDay);
		ImageView imageIcon = (ImageView) view.findViewById(R.id.imagePreviewIcon);
		TextView textTemperature = (TextView) view.findViewById(R.id.textPreviewTemperature);

		textDay.setText(new SimpleDateFormat("EEE", Locale.getDefault()).format(day.getWeatherDate().getTime()));
		// forecast days always show the day form of the symbol
		imageIcon.setImageResource(mContext.getResources().getIdentifier("wpw_" + day.getWeatherSymbol(mContext, false), "drawable",
				mContext.getPackageName()));
		Velletia.setTemperatureTextView(mContext, textTemperature, day.getMaxTemperature(), day.getMinTemperature());

		view.setBackgroundColor(position == mSelectedItem ? mContext.getResources().getColor(R.color.highlight_default)
				: mContext.getResources().getColor(android.R.color.transparent));
		return view;
	}
}
