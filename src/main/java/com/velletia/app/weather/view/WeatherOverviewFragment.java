package com.velletia.app.weather.view;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.velletia.app.R;
import com.velletia.app.weather.contentprovider.WeatherContentProvider;
import com.velletia.app.weather.controller.UnityWeatherStateController;
import com.velletia.app.weather.model.CitiesTable;
import com.galletra.androidlib.db.XUTDBUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather tab: one WeatherItemFragment page per shown city (the current location first, then
 * the saved cities in their order) and the forecast area below the pages.
 */
public class WeatherOverviewFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Page to show next, -1 for none, counted with the current location as page 0. CityListFragment
	 * sets it right after switching to this tab, so it is applied once the pager has that page.
	 */
	public static int overrideCurrentItem = -1;
	public static boolean cityDetailShowing = false;

	private static List<CityDetailListener> cityDetailListeners = new ArrayList<CityDetailListener>();

	private View mRootView;
	private CustomViewPager mPager;
	private View mForecastArea;
	private WeatherPagerAdapter mAdapter;

	public static void addCityDetailListener(CityDetailListener listener) {
		cityDetailListeners.add(listener);
	}

	public static void removeCityDetailListener(CityDetailListener listener) {
		cityDetailListeners.remove(listener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept while the tab is detached, so the pages (child fragments) come back into
		// the same pager when the tab is attached again.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.layout_weather_overview, container, false);
			mPager = (CustomViewPager) mRootView.findViewById(R.id.pagerWeather);
			mForecastArea = mRootView.findViewById(R.id.boxForecast);
			mAdapter = new WeatherPagerAdapter(getChildFragmentManager());
			mPager.setAdapter(mAdapter);
		} else if (mRootView.getParent() != null) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mPager.post(new Runnable() {

			@Override
			public void run() {
				applyOverrideCurrentItem();
			}
		});
		// the units may have changed in the settings meanwhile
		if (mAdapter.mCurrentPage != null) {
			mAdapter.mCurrentPage.reload();
		}
	}

	private void applyOverrideCurrentItem() {
		// without a shown current location every page sits one lower
		int item = mAdapter.mFirstIsCurrentLocation ? overrideCurrentItem : overrideCurrentItem - 1;
		if (overrideCurrentItem != -1 && mAdapter.getCount() > item) {
			mPager.setCurrentItem(item, false);
			overrideCurrentItem = -1;
		}
	}

	/**
	 * Flips the city detail and tells every page that is still added.
	 */
	public void toggleCityDetail() {
		cityDetailShowing = !cityDetailShowing;
		for (CityDetailListener listener : cityDetailListeners) {
			if (((Fragment) listener).isAdded()) {
				listener.onToggle(cityDetailShowing);
			}
		}
	}

	public void setForecastVisibility(int visibility) {
		mForecastArea.setVisibility(visibility);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), WeatherContentProvider.CITY_CONTENT_URI, CitiesTable.PROJECTION_ALL, "showEntry=?",
				new String[] { String.valueOf(XUTDBUtils.convertBooleanToInteger(true)) }, "orderNr ASC, _id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.setCities(cursor);
		if (mAdapter.getCount() == 0) {
			UnityWeatherStateController.setDefaultWeatherState(getActivity());
		}
		applyOverrideCurrentItem();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private class WeatherPagerAdapter extends FragmentStatePagerAdapter {

		private List<String> mCodes = new ArrayList<String>();
		private List<String> mNames = new ArrayList<String>();
		private WeatherItemFragment mCurrentPage;
		private boolean mFirstIsCurrentLocation;

		public WeatherPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setCities(Cursor cursor) {
			mCodes.clear();
			mNames.clear();
			mFirstIsCurrentLocation = cursor.moveToFirst()
					&& XUTDBUtils.convertIntegerToBoolean(cursor.getInt(cursor.getColumnIndex(CitiesTable.COLUMN_IS_CURRENT_LOCATION)));
			if (cursor.moveToFirst()) {
				do {
					mCodes.add(cursor.getString(cursor.getColumnIndex(CitiesTable.COLUMN_CODE)));
					mNames.add(cursor.getString(cursor.getColumnIndex(CitiesTable.COLUMN_NAME)));
				} while (cursor.moveToNext());
			}
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			args.putString("code", mCodes.get(position));
			args.putString("name", mNames.get(position));
			args.putBoolean(WeatherItemFragment.SHOW_CITY_DETAIL, cityDetailShowing);
			WeatherItemFragment page = new WeatherItemFragment();
			page.setArguments(args);
			return page;
		}

		@Override
		public int getCount() {
			return mCodes.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// a new cities list rebuilds every page
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			mCurrentPage = (WeatherItemFragment) object;
		}
	}
}
