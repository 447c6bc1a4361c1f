/*
 * A tab page fragment that shows one city's weather. When its view is created, it starts a cursor
 * loader for the stored rows with its city code and asks WeatherDataService to refresh that city.
 * Each load result's last JSON row becomes the model, and the model is drawn only while this page
 * is the one the user sees. A parent WeatherOverviewFragment switches the page between a forecast
 * summary and a city detail panel: the page registers for its toggles in onCreateView, reads its
 * static cityDetailShowing flag, and routes back presses through it. While snow or frost is shown,
 * pager swiping is turned off through a static flag.
 */
package com.velletia.app.weather.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.velletia.app.Velletia;
import com.velletia.app.R;
import com.velletia.app.shared.LoggingTags;
import com.velletia.app.shared.view.CustomFontTextView;
import com.velletia.app.tabs.view.BackPressedListener;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.velletia.app.weather.WeatherDataService;
import com.velletia.app.weather.adapter.WeatherPreviewAdapter;
import com.velletia.app.weather.contentprovider.WeatherContentProvider;
import com.velletia.app.weather.controller.UnityWeatherStateController;
import com.velletia.app.weather.model.WeatherInfoModel;
import com.velletia.app.weather.model.WeatherTable;

public class WeatherItemFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, CityDetailListener, BackPressedListener {
    public static final String INDEX_KEY = "index";
    public static final String CITY_NAME = "cityName";
    public static final String WEATHER_TAG_REQUESTER = "TAG_REQUESTER";
    /**
     * Argument key for the initial detail panel state. onCreate reads it, with false as the
     * default.
     */
    public static final String SHOW_CITY_DETAIL = "showCityDetail";
    /**
     * Set in onAttach. Used as the CursorLoader's context.
     */
    private Activity activity;

    /**
     * City code from the "code" argument. It is the loader's selection argument and the city sent
     * to the update service.
     */
    private String mCode;
    private String mName;
    private LinearLayout llTemperatureHolder;
    private ImageView btnWeatherPro;
    // Layouts
    private FrameLayout flDetailCityHolder;
    private RelativeLayout rlForecastHolder;
    // Views for updating
    private View mBoxBadWeatherSign;
    private CustomFontTextView mTemperatureText;
    private CustomFontTextView mWeatherStateText;
    private View mTemperatureLine;
    /**
     * The model from the latest onLoadFinished. It is null before the first load and after a load
     * with no rows. setMenuVisibility, showCityDetail and reload re-apply it.
     */
    private WeatherInfoModel mInfoModel;
    /**
     * Starts from the SHOW_CITY_DETAIL argument and is refreshed from the overview's static flag
     * on every visibility change. onCreateView is the only place that applies it.
     */
    private boolean isCityDetailShowing = false;
    /**
     * Gates setData, so only the page in view writes the title, the shared weather state and the
     * swipe flag.
     */
    private boolean isVisible = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Arguments are required here: without them getArguments returns null and this throws.
        mCode = getArguments().getString("code");
        mName = getArguments().getString("name");
        isCityDetailShowing = getArguments().getBoolean(SHOW_CITY_DETAIL, false);
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns without doing anything while detached, because getActivity is then null.
     */
    private void startUpdateService() {
        if (getActivity() != null) {
            Intent service = new Intent(getActivity(), WeatherDataService.class);
            service.putExtra("operation", "request_weather");
            service.putExtra("citycode", mCode);
            getActivity().startService(service);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // initLoader reuses a live loader with id 3, so a recreated view reattaches to it instead
        // of starting a new query. Results arrive in onLoadFinished.
        getLoaderManager().initLoader(3, null, this);
        startUpdateService();

        // inflate the root layout
        View view = inflater.inflate(R.layout.layout_weather_item, null);

        // setup and fill views
        setupViews(view);
        // The click handlers dereference fields that setupViews fills, so setupViews must run
        // first.
        setListeners();
        // Registers so that the parent's toggles reach onToggle. onDestroyView removes the
        // registration.
        WeatherOverviewFragment.addCityDetailListener(this);
        if (isVisible)
            getSherlockActivity().getSupportActionBar().setTitle(mName);

        // Stays hidden until setData calls updateBadWeatherSign, which sets it to VISIBLE or GONE.
        mBoxBadWeatherSign.setVisibility(View.INVISIBLE);
        // Restores the stored panel state. If the detail panel is showing, this also sends a
        // second update request.
        showCityDetail(isCityDetailShowing);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The back listener is registered here and removed in onDestroyView, so it is tied to the
        // view's lifetime.
        FragmentTabsActivity.addBackListener(this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        FragmentTabsActivity.removeBackListener(this);
        WeatherOverviewFragment.removeCityDetailListener(this);
        super.onDestroyView();
    }

    /**
     * Binds the layout's views to fields. Nothing here checks for missing ids.
     */
    private void setupViews(final View view) {
        this.btnWeatherPro = (ImageView) view.findViewById(R.id.imageWeatherPro);
        this.llTemperatureHolder = (LinearLayout) view.findViewById(R.id.ll_weather_temperature_holder);
        this.flDetailCityHolder = (FrameLayout) view.findViewById(R.id.fl_detail_city_holder);
        this.rlForecastHolder = (RelativeLayout) view.findViewById(R.id.rl_forecast_holder);
        this.mBoxBadWeatherSign = view.findViewById(R.id.boxBadWeatherSign);
        this.mTemperatureText = (CustomFontTextView) view.findViewById(R.id.textTemperature);
        this.mWeatherStateText = (CustomFontTextView) view.findViewById(R.id.textWeatherState);
        this.mTemperatureLine = view.findViewById(R.id.viewTemperatureLine);
    }

    private void setListeners() {
        // A tap on the forecast area reaches onClick, which asks the parent to toggle the detail
        // panel.
        this.rlForecastHolder.setOnClickListener(this);

        this.btnWeatherPro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_BTN_WEATHER_PRO);

                // Asks for confirmation before leaving the app. Cancel only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.keyNotice);
                builder.setMessage(R.string.keyOpenWeatherProWebsite);
                builder.setNegativeButton(R.string.keyCancel, null);
                builder.setPositiveButton(R.string.keyOpenBrowser, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW with a market URI opens the store details page it names.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("market://details?id=com.mg.android"));
                        startActivity(browserIntent);
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Pager adapters call this when the page becomes, or stops being, the primary page. Becoming
     * visible redraws it from the cached model, so a page loaded while off screen shows its data
     * when swiped to.
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            SherlockFragmentActivity activity = getSherlockActivity();
            // Before attach there is no activity, so setData is skipped.
            if (activity != null) {
                setData(mInfoModel);
            }
        }
        // Copies the overview's shared state, so a later view recreation opens the panel in the
        // same state.
        isCityDetailShowing = WeatherOverviewFragment.cityDetailShowing;
        super.setMenuVisibility(isVisibleToUser);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Selects only this city's rows, binding mCode to the placeholder. mCode.toString() throws
        // if the "code" argument was absent.
        return new CursorLoader(activity, WeatherContentProvider.WEATHER_CONTENT_URI, WeatherTable.PROJECTION_ALL, "city_code=?", new String[] { mCode
                .toString() }, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // For example, three rows for the city leave value holding the third row's JSON. With no
        // rows value stays empty, Gson returns null for empty input, and setData then changes only
        // the title.
        Gson gson = new Gson();
        String value = "";
        // the last row's stored JSON wins
        if (cursor.moveToFirst()) {
            do {
                value = cursor.getString(cursor.getColumnIndex("gson"));
            } while (cursor.moveToNext());
        }
        mInfoModel = gson.fromJson(value, WeatherInfoModel.class);
        if (isVisible)
            setData(mInfoModel);
    }

    /**
     * Sets the page's name as title, fills the overview views and rebuilds the detail views. A null
     * model throws after the title, and the catch logs it, so nothing else on screen changes.
     */
    private void setData(WeatherInfoModel data) {
        try {
            getSherlockActivity().getSupportActionBar().setTitle(mName);
            // data is dereferenced first here, so with a null model the title is the only change
            // made.
            Velletia.setTemperatureTextView(getActivity(), mTemperatureText, data.getCurrentTemperature());
            mWeatherStateText.setText(data.getTitleResourceIdForWeatherInfo(getActivity()));
            // Day time gives black to the temperature, the state text and the line. Night gives
            // them white.
            if (data.isDayTime(getActivity())) {
                mTemperatureText.setTextColor(getResources().getColor(android.R.color.black));
                mWeatherStateText.setTextColor(getResources().getColor(android.R.color.black));
                mTemperatureLine.setBackgroundColor(getResources().getColor(android.R.color.black));
            } else {
                mTemperatureText.setTextColor(getResources().getColor(android.R.color.white));
                mWeatherStateText.setTextColor(getResources().getColor(android.R.color.white));
                mTemperatureLine.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            // Pushes the current state to the shared weather state controller. The detail holder
            // does the same for the day it selects.
            UnityWeatherStateController.setWeatherStateForWeatherInfo(getActivity(), data); 
            updateBadWeatherSign(data);
            if (data != null) {
                // Builds a fresh holder on every call. It rebinds the detail panel's views,
                // installs a new grid adapter and new listeners, and fills them. Those listeners
                // are the only references that keep it alive.
                new ItemViewHolder(flDetailCityHolder, data);

                WeatherInfoModel.EWeatherState state = WeatherInfoModel.getWeatherStateForWeatherInfo(data);
                // swiping is disabled while snow or frost is shown
                if (state.equals(WeatherInfoModel.EWeatherState.Snow)
                        || state.equals(WeatherInfoModel.EWeatherState.Frost)) {
                    // A static flag shared with the pager, so the most recent setData decides it
                    // for every page.
                    CustomViewPager.isSwipeEnabled = false;
                } else {
                    CustomViewPager.isSwipeEnabled = true;
                }
            }
        } catch (NullPointerException e) {
            Log.e(LoggingTags.TAG_WEATHER, "WeatherItemFragment: Data == null");
        }
    }

    /**
     * Thunder and ThunderWithoutRain show the sign. Every other state uses GONE, which, unlike the
     * INVISIBLE set at creation, frees the space in the layout.
     */
    public void updateBadWeatherSign(final WeatherInfoModel weatherInfo) {
        WeatherInfoModel.EWeatherState stateForHourOfDay = WeatherInfoModel.getWeatherStateForWeatherInfo(weatherInfo);
        if (stateForHourOfDay == WeatherInfoModel.EWeatherState.Thunder || stateForHourOfDay == WeatherInfoModel.EWeatherState.ThunderWithoutRain) {
            mBoxBadWeatherSign.setVisibility(View.VISIBLE);
        } else {
            mBoxBadWeatherSign.setVisibility(View.GONE);
        }
    }

    /**
     * The cursor is never kept, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    /**
     * Opening the detail also requests fresh data. Closing it swaps the forecast views back in
     * and, on the visible page, re-applies the latest loaded model.
     */
    private void showCityDetail(boolean showCityDetail) {
        // Only the detail panel is visible in this mode. The forecast area, the temperature block
        // and the parent's forecast are hidden.
        if (showCityDetail) {
            startUpdateService();
            flDetailCityHolder.setVisibility(View.VISIBLE);
            rlForecastHolder.setVisibility(View.GONE);
            ((WeatherOverviewFragment) getParentFragment()).setForecastVisibility(View.GONE);
            llTemperatureHolder.setVisibility(View.GONE);
        } else {
            flDetailCityHolder.setVisibility(View.GONE);
            rlForecastHolder.setVisibility(View.VISIBLE);
            llTemperatureHolder.setVisibility(View.VISIBLE);
            ((WeatherOverviewFragment) getParentFragment()).setForecastVisibility(View.VISIBLE);
            if (isVisible)
            setData(mInfoModel);
        }
    }

    @Override
    public void onClick(View v) {
        // The forecast holder is the only view handled. Other ids do nothing.
        switch (v.getId()) {
            case R.id.rl_forecast_holder:
                FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_BTN_WEATHER_FORECAST);

                ((WeatherOverviewFragment) getParentFragment()).toggleCityDetail();
                break;

            default:
                break;
        }
    }

    @Override
    public void onToggle(boolean show) {
        showCityDetail(show);
    }

    /**
     * Fills the detail panel for one city model and keeps one selection: the current day or one
     * following day from the grid.
     */
    private class ItemViewHolder implements AdapterView.OnItemClickListener, View.OnClickListener {

        private View mBoxCurrentDay;
        private TextView mTextCity;
        private TextView mTextCurrentLocation;
        private TextView mTextTemperature;
        private TextView mTextWeather;
        private ImageView mImageWeatherIcon;
        private TextView mTextRainFall;
        private TextView mTextWindSpeed;
        private TextView mTextUpdateInformation;
        private GridView mPreviewGridView;
        private WeatherPreviewAdapter mAdapter;
        /**
         * The city model that the selection indexes into.
         */
        WeatherInfoModel mWeatherForCurrentCity;
        /**
         * NOW selects the current day. Any other value is an index into getFollowingDays and into
         * the grid.
         */
        private int mCurrentDayDetails;

        public ItemViewHolder(final View view, WeatherInfoModel data) {
            mBoxCurrentDay = view.findViewById(R.id.boxCurrentDay);
            mTextCity = (TextView) view.findViewById(R.id.textCity);
            mTextCurrentLocation = (TextView) view.findViewById(R.id.textCurrentLocationInfo);
            mTextTemperature = (TextView) view.findViewById(R.id.textTemperature);
            mTextWeather = (TextView) view.findViewById(R.id.textWeather);
            mImageWeatherIcon = (ImageView) view.findViewById(R.id.imageWeatherIcon);
            mTextRainFall = (TextView) view.findViewById(R.id.textRainFall);
            mTextWindSpeed = (TextView) view.findViewById(R.id.textWindSpeed);
            mTextUpdateInformation = (TextView) view.findViewById(R.id.textUpdateInformation);
            mPreviewGridView = (GridView) view.findViewById(R.id.gridItems);
            // Needs a non-null model, because the adapter is built from its city code and city.
            mAdapter = new WeatherPreviewAdapter(getActivity(), data.getCityCode(), data.getCity());
            mPreviewGridView.setAdapter(mAdapter);
            mBoxCurrentDay.setOnClickListener(this);
            mPreviewGridView.setOnItemClickListener(this);
            mCurrentDayDetails = WeatherInfoModel.NOW;

            updateViewForNewCity(data);
        }

        /**
         * Updates all views to a new city.
         */
        private void updateViewForNewCity(WeatherInfoModel data) {
            this.mWeatherForCurrentCity = data;

            if (mWeatherForCurrentCity != null) {
                mTextCity.setText(mWeatherForCurrentCity.getCity().getName());
                mTextCurrentLocation.setVisibility(mWeatherForCurrentCity.getCity().isCurrentLocation() ? View.VISIBLE : View.INVISIBLE);
                // The date and time formats follow the device's user settings.
                java.text.DateFormat dateFormatter = android.text.format.DateFormat.getLongDateFormat(getActivity());
                java.text.DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(getActivity());
                // Produces the last-update label, then the long date, then the time, separated by
                // spaces.
                mTextUpdateInformation.setText(getActivity().getResources().getString(R.string.keyWeatherLastUpdate) + " "
                        + dateFormatter.format(mWeatherForCurrentCity.getUpdateDate().getTime()) + " "
                        + timeFormatter.format(mWeatherForCurrentCity.getUpdateDate().getTime()));

                // The grid gets getFollowingDays, the same list that updateViewForCurrentDay
                // indexes, so grid position n maps to list element n.
                mAdapter.updateContent(mWeatherForCurrentCity.getFollowingDays());
                mCurrentDayDetails = WeatherInfoModel.NOW;
                // true lets the icon follow day or night for the current day. Grid selections pass
                // false.
                updateViewForCurrentDay(true);
            }
        }

        /**
         * Updates the displayed information for the entry selected by mCurrentDayDetails (NOW is the current day).
         */
        private void updateViewForCurrentDay(boolean changeDayNight) {
            WeatherInfoModel weatherModel;
            if (mCurrentDayDetails == WeatherInfoModel.NOW) {
                weatherModel = mWeatherForCurrentCity;
                UnityWeatherStateController.setWeatherStateForWeatherInfo(getActivity(), weatherModel);
                updateBadWeatherSign(weatherModel);
                Velletia.setTemperatureTextView(getActivity(), mTextTemperature, weatherModel.getCurrentTemperature());
            } else {
                // For example, grid position 2 shows the third following day.
                weatherModel = mWeatherForCurrentCity.getFollowingDays().get(mCurrentDayDetails);
                // The controller receives the whole city model together with the day index, not
                // the single day's model.
                UnityWeatherStateController.setWeatherStateForWeatherInfo(getActivity(), mWeatherForCurrentCity, mCurrentDayDetails, true);
                updateBadWeatherSign(weatherModel);
                // Following days show a maximum and minimum range, while the current day shows one
                // temperature.
                Velletia.setTemperatureTextView(getActivity(), mTextTemperature, weatherModel.getMaxTemperature(), weatherModel.getMinTemperature());
            }

            String weatherTitle = weatherModel.getWeatherDescription();
            // Falls back to the resource title when the description is null or empty.
            if (TextUtils.isEmpty(weatherTitle)) {
                weatherTitle = getActivity().getResources().getString(weatherModel.getTitleResourceIdForWeatherInfo(getActivity()));
            }
            mTextWeather.setText(weatherTitle);
            // Looks up the drawable named "wpw_" plus the weather symbol. getIdentifier returns 0
            // when no drawable has that name.
            mImageWeatherIcon.setImageResource(getActivity().getResources().getIdentifier(
                    "wpw_" + weatherModel.getWeatherSymbol(getActivity(), changeDayNight), "drawable", getActivity().getPackageName()));

            Velletia.setRainTextView(getActivity(), mTextRainFall, weatherModel.getRainChance(), weatherModel.getRainFall());
            Velletia.setWindTextView(getActivity(), mTextWindSpeed, weatherModel.getWindSpeed(), weatherModel.getWindDirection());

            // Keeps the grid highlight in step with the selection. NOW highlights no forecast cell.
            mAdapter.setSelectedItem(mCurrentDayDetails);
        }

        @Override
        public void onClick(final View view) {
            // Only the current-day box is handled. It resets the selection to NOW.
            if (view.equals(mBoxCurrentDay)) {
                mCurrentDayDetails = WeatherInfoModel.NOW;
                updateViewForCurrentDay(true);
                mBoxCurrentDay.invalidate();
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // Marks the tapped cell. setSelectedItem in updateViewForCurrentDay then updates the
            // adapter's highlight.
            view.setSelected(true);
            mCurrentDayDetails = position;
            updateViewForCurrentDay(false);
            mBoxCurrentDay.invalidate();
        }
    }

    @Override
    public boolean onBack() {
        // Returns false after asking the parent to close an open detail panel, and true when no
        // panel is showing.
        if (WeatherOverviewFragment.cityDetailShowing) {
            ((WeatherOverviewFragment) getParentFragment()).toggleCityDetail();
            return false;
        }
        return true;
    }

    /**
     * Re-applies the latest loaded model.
     */
    public void reload() {
        // With a null model, only the title changes.
        setData(mInfoModel);
    }

}
