/*
 * Shows the saved cities that are visible and are not the current location, in a drag-sortable
 * list filled by a cursor loader. Dropping an item renumbers every row's orderNr through the
 * content provider, and the loader then redelivers the list in the new order. A long press starts
 * a contextual action mode for deleting the checked city. mActionMode is non-null only while that
 * mode is shown, and it decides whether a plain tap ends the mode or opens the city on the weather
 * tab. The options menu opens the search fragment for adding a city.
 */
package com.velletia.app.weather.view;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.velletia.app.R;
import com.velletia.app.sidebar.TabAction;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.velletia.app.weather.adapter.CityListAdapter;
import com.velletia.app.weather.contentprovider.WeatherContentProvider;
import com.velletia.app.weather.model.CitiesTable;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.galletra.androidlib.db.XUTDBUtils;

public class CityListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks< Cursor > {
		 
		/**
		 * Same view as the fragment's list view; onCreateView attaches the drag controller and
		 * onActivityCreated attaches the drop listener.
		 */
		private DragSortListView mDslv;
		 	
		private DragSortController mController;
		 	
		/**
		 * The next four flags only configure the controller in buildController: drags start on a
		 * drag gesture, removal is off and sorting is on.
		 */
		private int mDragStartMode = DragSortController.ON_DRAG;
		  
		private boolean mRemoveEnabled = false;
		  
		private int mRemoveMode = DragSortController.FLING_REMOVE;
		  
		private boolean mSortEnabled = true;
		  
		private boolean mDragEnabled = true;
		
		private CityListAdapter mAdapter;
		
		/**
		 * Non-null while the contextual delete bar is shown; cleared in onDestroyActionMode and
		 * onResume.
		 */
		private ActionMode mActionMode;
				 
		/**
		 * DROP_LISTENER controlls dragging items resulting in order updating rows in database
		 */
		private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
		 {
			  // Writes a 1-based orderNr for every adapter position, including rows that keep
			  // their place, so after any drop the rows are numbered 1..n with no gaps or ties.
			  public void drop(int from, int to)
			  {
				  if (from != to)
				  {					  
					  // Moving down, e.g. from 1 to 3 with five rows: positions 0..4 get 1, 4, 2,
					  // 3, 5, giving the order 0, 2, 3, 1, 4.
					  if(from < to) {
						  for(int i=0; i<from; i++) { 
							  // items before "from" keep their place
							  updateOrderNr(i, i + 1);
						  }
						  // moved item takes the place of "to"
						  updateOrderNr(from, to + 1);
						  // items between "from" and "to" move up by one
						  for(int i=(from + 1); i<=to; i++) {
							  updateOrderNr(i, i);
						  }
						  // items after "to" keep their place
						  for(int i=(to + 1); i<mAdapter.getCount(); i++) {
							  updateOrderNr(i, i + 1);
						  }
					  } else {
						  // Moving up, e.g. from 3 to 1 with five rows: positions 0..4 get 1, 3,
						  // 4, 2, 5, giving the order 0, 3, 1, 2, 4.
						  for(int i=0; i<to; i++) {
							  // items before "to" keep their place
							  updateOrderNr(i, i + 1);
						  }
						  // items between "to" and "from" move down by one
						  for(int i=to; i<from; i++) {
							  updateOrderNr(i, i + 2);							  
						  }
						  
						  updateOrderNr(from, to + 1);
						  
						  // items after "from" keep their place
						  for(int i=(from + 1); i<mAdapter.getCount(); i++) {
							  updateOrderNr(i, i + 1);
						  }
					  }
				  }
			  }
		 };
		
		/**
		 * Sets one row's orderNr. The row is found by the adapter's id at that position, so
		 * adapterPos refers to the list as it was before the drop. Each call is a separate update
		 * on that row's URI.
		 */
		public void updateOrderNr(int adapterPos, int newOrderNr) {
			
			ContentValues cv = new ContentValues();
			cv.put( "orderNr", newOrderNr );
			
			long dbItemId = mAdapter.getItemId(adapterPos);

			Uri uriFrom = Uri.parse(WeatherContentProvider.CITY_CONTENT_URI + "/" + dbItemId);				
			getActivity().getContentResolver().update(uriFrom, cv, null, null);
		}
		
		protected int getLayout() {
			return R.layout.fragment_city_list;
		}
		
		protected int getItemLayout() {
			return R.layout.layout_list_text_item_bold;
		}
		
		@Override
		public void onActivityCreated( Bundle savedInstanceState ) {
			super.onActivityCreated( savedInstanceState );			
			setHasOptionsMenu( true );
					
			// The layout's android.R.id.list must be a DragSortListView, or this cast fails.
			mDslv = ( DragSortListView ) getListView();
			mDslv.setDropListener( onDrop );
			
			getListView().setChoiceMode( ListView.CHOICE_MODE_SINGLE );
			getListView().setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick( AdapterView< ? > parent, View view, int position, long id ) {
					// The first long press opens the action mode. A later long press while it is
					// open only moves the check to the new row, because single choice mode keeps
					// one checked row.
					if ( mActionMode == null ) {
						mActionMode = getSherlockActivity().startActionMode( mActionModeCallback );
						mActionMode.setTitle( R.string.keyWeatherRemoveTitle );
					} else {
						resetCheckedPosition();
					}
					view.setSelected(true);
					getListView().setItemChecked( position, true );
					return true;
				}

			} );
						
			// Runs last, after the list view is configured.
			initAdapter();
		}
		
		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
			View v = inflater.inflate( getLayout(), container, false );
								
			mDslv = ( DragSortListView ) v.findViewById( android.R.id.list );
			
			// The controller serves as both float view manager and touch listener, so it handles
			// the gestures that start a drag.
			mController = buildController( mDslv );
			mDslv.setFloatViewManager( mController );
			mDslv.setOnTouchListener( mController );
			mDslv.setDragEnabled( mDragEnabled );
			
			return v;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			getSherlockActivity().getSupportActionBar().setTitle( R.string.keyWeatherLocations );
			// Forgets any mode from before the pause; onPause has already finished it.
			mActionMode = null;	
		}

		@Override
		public void onPause() {
			if ( mActionMode != null ) {
				mActionMode.finish();
			}
			super.onPause();
		}

		private void initAdapter() {
			// Starts with no cursor; onLoadFinished supplies the rows once loader 0 has queried
			// the provider.
			mAdapter = new CityListAdapter(getSherlockActivity(), null );			
			setListAdapter( mAdapter );
			getLoaderManager().initLoader( 0, null, this );			
		}	
		
		@Override
		public void onListItemClick( ListView l, View v, int position, long id ) {
			// While deleting, a tap only closes the bar, and onDestroyActionMode then clears the
			// check.
			if ( mActionMode != null ) {
				mActionMode.finish();
			} else {
				resetCheckedPosition();
				
				// switch to the weather tab
				((FragmentTabsActivity)getActivity()).onTabSelected(TabAction.WEATHER);
				// Passes one more than the list position, e.g. the third row (position 2) passes
				// 3.
				WeatherOverviewFragment.overrideCurrentItem = position + 1;
				
				super.onListItemClick( l, v, position, id );
			}
		}
		
		private void resetCheckedPosition() {
			// Clears both the checked state and the highlighted view that the long press set.
			int lastPosition = getListView().getCheckedItemPosition();
			if ( lastPosition != ListView.INVALID_POSITION ) {
				getListView().setItemChecked( lastPosition, false );
				if ( getListView().getSelectedView() != null ) {
					getListView().getSelectedView().setSelected( false );
				}
			}
		}
		
		/**
		 * Called in onCreateView. Override this to provide a custom
		 * DragSortController.
		 */
		public DragSortController buildController( DragSortListView dslv ) {
			DragSortController controller = new DragSortController( dslv );
			controller.setRemoveEnabled( mRemoveEnabled );
			controller.setSortEnabled( mSortEnabled );
			controller.setDragInitMode( mDragStartMode );
			controller.setRemoveMode( mRemoveMode );
			return controller;
		}
		
		@Override
		public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
			inflater.inflate( R.menu.menu_city_list, menu );			
		}
		
		@Override
		public boolean onOptionsItemSelected( MenuItem item ) {			
			int itemId = item.getItemId();
						
			if ( itemId == R.id.menu_city_add ) {
				// Logs the event and opens the search fragment as a sub-fragment; the item still
				// goes on to super.
				FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_MENU_CITY_ADD);
				( ( FragmentTabsActivity ) getSherlockActivity() ).getTabController().switchToSubFragment( CitySearchFragment.TAG_WEATHER_LOCATION_ADD,
						CitySearchFragment.class, this );
			}
				
			return super.onOptionsItemSelected( item );
		}
		
		@Override
		public Loader< Cursor > onCreateLoader(int id, Bundle args) {
			// Selects rows whose showEntry is the integer form of true and whose isCurrentLocation
			// is the integer form of false. Rows are sorted by orderNr, with _id breaking ties,
			// e.g. two rows both at 0 keep their insert order.
			return new CursorLoader( getSherlockActivity(), WeatherContentProvider.CITY_CONTENT_URI,
				CitiesTable.PROJECTION_ALL, "showEntry=? AND isCurrentLocation=?",
				new String[] { String.valueOf( XUTDBUtils.convertBooleanToInteger( true ) ), String.valueOf( XUTDBUtils.convertBooleanToInteger( false ) )
				}, "orderNr ASC, _id ASC" );
		}
		
		@Override
		public void onLoadFinished( Loader< Cursor > loader, Cursor data ) {
			mAdapter.swapCursor( data );
		}
		
		@Override
		public void onLoaderReset( Loader< Cursor > loader ) {
			// Drops the cursor so the adapter no longer reads a closed one.
			mAdapter.swapCursor( null );
		}
		
		private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

			public boolean onCreateActionMode( ActionMode mode, Menu menu ) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate( R.menu.menu_city_list_selection, menu );
				return true;
			}

			// Called each time the action mode is shown. Always called after onCreateActionMode, but
			// may be called multiple times if the mode is invalidated.
			public boolean onPrepareActionMode( ActionMode mode, Menu menu ) {
				return false; // Return false if nothing is done
			}

			// Called when the user selects a contextual menu item
			public boolean onActionItemClicked( ActionMode mode, MenuItem item ) {
				boolean handled = false;
				
				switch ( item.getItemId() ) {
				case R.id.menu_city_delete:
					FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_MENU_CITY_DELETE);
					// Deletes the single checked row by its database id, then closes the bar; the
					// loader refreshes the list.
					long itemId = mAdapter.getItemId( getListView().getCheckedItemPosition() );							
					Uri uri = Uri.parse( WeatherContentProvider.CITY_CONTENT_URI + "/" + itemId );
					getActivity().getContentResolver().delete( uri, null, null );
					mode.finish();
					handled = true;
					break;
				
				default:
					break;
				}
				
				return handled;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clearing mActionMode lets the next long press start a fresh mode.
				resetCheckedPosition();			
				mActionMode = null;
			}
		};
}
