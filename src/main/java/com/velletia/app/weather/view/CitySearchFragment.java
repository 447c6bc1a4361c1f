/*
 * Runs a small state machine for finding a city to add: text input, a background text search, a
 * background lookup from the last known location, and a result list. startState always calls
 * resetState first, which hides every view, hides the keyboard and cancels both tasks; each state
 * then shows only its own views. onPause resets, and onResume re-enters the saved state, so an
 * interrupted search runs again. Tapping a result inserts the city at the end of the saved order
 * and pops the back stack.
 */
package com.velletia.app.weather.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.android.gms.maps.model.LatLng;
import com.velletia.app.R;
import com.velletia.app.weather.adapter.CitySearchAdapter;
import com.velletia.app.weather.contentprovider.WeatherContentProvider;
import com.velletia.app.weather.controller.CitySearchDataProvider;
import com.velletia.app.weather.model.CitiesTable;
import com.velletia.app.weather.model.CityModel;

import java.util.List;
import java.util.Locale;

public class CitySearchFragment extends SherlockListFragment implements View.OnClickListener {

	public static final String WEATHER_TAG_REQUESTER = "TAG_REQUESTER";
	/**
	 * Tag under which CityListFragment opens this fragment as a sub-fragment.
	 */
	public static final String TAG_WEATHER_LOCATION_ADD = "TAG_WEATHER_LOCATION_ADD";

	/**
	 * States passed to startState; mCurrentSubState holds the last one started and begins as
	 * start.
	 */
	private static enum ESubState {
		noState, start, searching, searching_location, result
	}

	private EditText mEditSearch;
	private View mButtonClear;
	private View mBoxButtons;
	private View mButtonSearch;
	private View mButtonAddCurrentLocation;
	private View mImageLineAfterCurrentLocation;
	private View mListEmptyHint;
	private View mProgressBarSearching;

	private CitySearchAdapter mAdapter;
	private ESubState mCurrentSubState;
	/**
	 * The running tasks, kept so resetState can cancel them.
	 */
	private SearchCitiesInBackgroundTask mBackgroundTask;	
	private SearchLocationInBackgroundTask mBackgroundTaskLocation;

	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The clear button is visible only while the field holds text.
			mButtonClear.setVisibility((s != null && s.length() > 0 ? View.VISIBLE : View.INVISIBLE));
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Both branches do the same thing: search only when the field has text. With an empty
			// field false is returned, and the editor action gets its default handling.
			if(event != null && isReadyToContinue()) {
				startSearch();
				handled = true;
			} else if(isReadyToContinue()) {
				startSearch();
				handled = true;
			}
			
			return handled;
		}
		
		private boolean isReadyToContinue() {
			return mEditSearch.getText().length() > 0;
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(false);
		
		mAdapter = new CitySearchAdapter(getActivity());
		setListAdapter(mAdapter);

		// Kept until onResume, which calls startState with it.
		mCurrentSubState = ESubState.start;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.fragment_city_search, container, false);
		
		mEditSearch = (EditText)view.findViewById(R.id.editSearch);
		mButtonClear = view.findViewById(R.id.imageButtonClear);
		mBoxButtons = view.findViewById(R.id.boxButtons);
		mButtonSearch = view.findViewById(R.id.textButtonSearch);
		mButtonAddCurrentLocation = view.findViewById(R.id.textButtonAddCurrentLocation);
		mImageLineAfterCurrentLocation = view.findViewById(R.id.imageLine3);
		mProgressBarSearching = view.findViewById(R.id.progressbar_searching);
		mListEmptyHint = view.findViewById(android.R.id.empty);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar().setTitle(R.string.keyWeatherNewLocation);
		
		// place buttons at right place
		mButtonClear.setOnClickListener(this);
		mButtonSearch.setOnClickListener(this);
		// The current-location button and its divider are shown again on each resume.
		mButtonAddCurrentLocation.setVisibility(View.VISIBLE);
		mButtonAddCurrentLocation.setOnClickListener(this);
		mImageLineAfterCurrentLocation.setVisibility(View.VISIBLE);
		
		// After a pause in the searching state this starts a new task with the current text,
		// because onPause cancelled the old one.
		startState(mCurrentSubState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		resetState();
	}

	/**
	 * Change the current sub state of the fragment
	 * 
	 * @param stateToSet
	 */
	private void startState(ESubState stateToSet) {

		// Every state starts from the same cleared screen, so only the views set below end up
		// visible.
		resetState();

		switch (stateToSet) {
		case start:
			mEditSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditSearch, InputMethodManager.SHOW_IMPLICIT);

			// resetState removes this watcher each time, so adding it here never registers it
			// twice.
			mEditSearch.addTextChangedListener(mTextWatcher);
			mEditSearch.setOnEditorActionListener(mEditorActionListener);

			mBoxButtons.setVisibility(View.VISIBLE);
			mButtonSearch.setOnClickListener(this);
			break;

		case searching:
			mProgressBarSearching.setVisibility(View.VISIBLE);
			mProgressBarSearching.requestFocus();

			mBackgroundTask = new SearchCitiesInBackgroundTask();
			// The task reads the field's text when it runs, not when the state starts.
			mBackgroundTask.execute();
			break;
			
		case searching_location:			
			mProgressBarSearching.setVisibility(View.VISIBLE);
			mProgressBarSearching.requestFocus();
			
			LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		    // Uses the last known network fix and requests no new one. Without one the task finds
		    // nothing, and the result state shows the empty hint.
		    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						 
		    // A null position makes the task return null without calling the data provider.
		    mBackgroundTaskLocation = new SearchLocationInBackgroundTask(location == null ? null : new LatLng(location.getLatitude(), location.getLongitude()));
		    mBackgroundTaskLocation.execute();
		    break;

		case result:
			// Shows the list when it has rows, otherwise the empty hint; resetState hid both.
			if (mAdapter.getCount() > 0) {
				this.getListView().setVisibility(View.VISIBLE);
			} else {
				mListEmptyHint.setVisibility(View.VISIBLE);
			}

			// reactivate editing text
			mEditSearch.setClickable(true);
			// In the result state the field is shown without a cursor. Tapping it returns to
			// input, and returning false lets the EditText still handle the touch.
			mEditSearch.setCursorVisible(false);
			mEditSearch.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// The listener is never removed, so it checks the state and only acts
						// while results are shown.
						if (mCurrentSubState == ESubState.result) {
							returnToSearchInput();
						}
					}
					return false;
				}
			});
			this.getListView().requestFocus();
			break;
		}

		// The state is saved after its views are set up, and the touch listener checks it.
		mCurrentSubState = stateToSet;
	}

	/**
	 * Reset all content for call startState()
	 */
	private void resetState() {
		// disable input field at first, so none keyboard events (esp.
		// Done-Button) occurs trashing our state machine
		mEditSearch.removeTextChangedListener(mTextWatcher);
		// Disabling the field during the reset keeps keyboard events, especially Done, from
		// starting a search in the middle of it.
		mEditSearch.setEnabled(false);
		// now reset state
		mEditSearch.setClickable(false);
		mEditSearch.setCursorVisible(true);
		// reenable all
		mEditSearch.setEnabled(true);

		// hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);

		mButtonClear.setVisibility(View.INVISIBLE);
		mBoxButtons.setVisibility(View.GONE);
		mProgressBarSearching.setVisibility(View.GONE);
		this.getListView().setVisibility(View.GONE);
		mListEmptyHint.setVisibility(View.GONE);

		// cancel(true) means a cancelled task's onPostExecute does not run, so an old result
		// cannot switch the state to result later.
		if (mBackgroundTask != null)
			mBackgroundTask.cancel(true);
		if (mBackgroundTaskLocation != null)
			mBackgroundTaskLocation.cancel(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// store it
		addNewLocation(position);
		
		// close the fragment
		if (getSherlockActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// Closes this fragment only when it was pushed on the back stack.
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		}
	}
	
	private void startSearch() {
		startState(ESubState.searching);
	}
	
	private void returnToSearchInput() {
		startState(ESubState.start);
	}
	
	private void addNewLocation(int position) {
		CityModel cityToAdd = (CityModel)mAdapter.getItem(position);
		// The row is inserted from the model's own insert values, after the others: a drag numbers
		// them 1..n, so the column default would put it second.
		ContentValues values = cityToAdd.getContentValuesForInsert();
		// Asks for the highest orderNr across all city rows. The new row gets one more, e.g. a
		// maximum of 4 gives 5, which puts it last.
		Cursor cursor = getActivity().getContentResolver().query(WeatherContentProvider.CITY_CONTENT_URI, new String[] { "MAX(" + CitiesTable.COLUMN_ORDER_NR + ")" }, null, null, null);
		cursor.moveToFirst();
		values.put(CitiesTable.COLUMN_ORDER_NR, cursor.getInt(0) + 1);
		cursor.close();
		getActivity().getContentResolver().insert(WeatherContentProvider.CITY_CONTENT_URI, values);
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.imageButtonClear) {
			// Emptying the field makes the watcher hide the clear button.
			mEditSearch.setText("");
		} else if (view.getId() == R.id.textButtonSearch) {
			startSearch();			
		} else if (view.getId() == R.id.textButtonAddCurrentLocation) {
			startState(ESubState.searching_location);
		}
	}

	/**
	 * Searches by the field's text and the default locale's language code; onPostExecute then
	 * fills the adapter on the UI thread and shows the results.
	 */
	protected class SearchCitiesInBackgroundTask extends AsyncTask< Void, Void, List<CityModel> > {

        protected void onPreExecute() {        	
        }

        protected List<CityModel> doInBackground(Void... params) {       	
        	return CitySearchDataProvider.getInstance().searchWithString(mEditSearch.getText().toString(), Locale.getDefault().getLanguage());
        }

        // here UI changes are safe
        protected void onPostExecute(List<CityModel> resultList) {
        	mAdapter.updateContent(resultList);
        	
        	startState(ESubState.result);
        }
    }
	
	/**
	 * Looks up one city for a stored position, which may be null. The result, null when there is
	 * no position, goes to the adapter's addContent before the result state is shown.
	 */
	protected class SearchLocationInBackgroundTask extends AsyncTask< Void, Void, CityModel > {

		private LatLng mLocation;
		
		public SearchLocationInBackgroundTask(LatLng location) {
			mLocation = location;
		}
		
		protected CityModel doInBackground(Void... params) {       	
        	if (mLocation == null) {
        		return null;
        	}
        	return CitySearchDataProvider.getInstance().searchWithLocation(mLocation.latitude, mLocation.longitude, Locale.getDefault().getLanguage());
        }
				
        protected void onPostExecute(CityModel resultCity) {
        	mAdapter.addContent(resultCity);
        	
        	startState(ESubState.result);
        }
    }
}
