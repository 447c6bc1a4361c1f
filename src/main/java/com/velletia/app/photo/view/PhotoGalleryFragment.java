package com.velletia.app.photo.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.velletia.app.R;
import com.velletia.app.photo.adapter.PhotoGalleryAdapter;
import com.velletia.app.photo.contentprovider.PhotoContentProvider;
import com.velletia.app.photo.model.PhotosTable;
import com.velletia.app.shared.ExternalStorageWatcher;
import com.velletia.app.shared.SharedKeys;
import com.velletia.app.shared.view.AlertDialogFragment;
import com.velletia.app.tabs.view.FragmentTabsActivity;

/**
 * This fragment shows all photos in an gallery view, each photo shown in a thumb nail size.
 *
 * When clicking on a single photo the big gallery is shown.
 */
public class PhotoGalleryFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ExternalStorageWatcher.ExternalStorageStateChangeListener
{
    /**
     * Constants
     */
    private static final String TAB_TAG_PHOTO_DIALOG = "TAG_PHOTO_DIALOG";

    /**
     * UI variables
     */
    protected GridView mGalleryGridView;

    /** Holds the data */
    protected PhotoGalleryAdapter mAdapter;

    /** Layout of content area */
    private View mContentBox;

    /** Text field showing the total count of photos */
    private TextView mSummaryTextView;

    /** Text field showing that there are no photos */
    private TextView mSummaryNoneTextView;

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Loader 1 belongs to this grid. The big gallery uses 2 in its own fragment.
        super.onActivityCreated(savedInstanceState);

        // Tell that we can handle menu clicks
        setHasOptionsMenu(true);

        // Create adapter
        mAdapter = new PhotoGalleryAdapter(getSherlockActivity(), null);
        // The adapter starts with no cursor; onLoadFinished supplies it.
        mGalleryGridView.setAdapter(mAdapter);

        // Initialize loader (ID 1: photo thumbnail gallery)
        getLoaderManager().initLoader(1, null, this);

        // The grid position is passed on, not the row id. The big gallery resolves it against its
        // own query, which has the same ordering.
        mGalleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Start the big gallery
                Intent intentPhotoGalleryBig = new Intent(getSherlockActivity(), PhotoGalleryBigActivity.class);

                // Pass the clicked photo index
                intentPhotoGalleryBig.putExtra(SharedKeys.INTENT_INTEGER_PHOTO_INDEX, position);

                // Start that one
                startActivity(intentPhotoGalleryBig);
            }
        });

    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        // Title and summary are refreshed on every resume, since storage state or row count may
        // have changed while paused.
        super.onResume();

        // Header
        getSherlockActivity().getSupportActionBar().setTitle(R.string.keyPhotoLongTitle);
        ExternalStorageWatcher.getInstance().registerStateChangeListener(this);

        // Update view
        updateView();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu,
     * com.actionbarsherlock.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_photo_gallery, menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem
     * )
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // The camera is opened only when external storage is available; otherwise a hint dialog
        // explains why.
        case R.id.menu_photo_take:
            // Internal log tracking
            FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_MENU_PHOTO_TAKE);

            // Is external storage available?
            boolean isExternalAvailable = ExternalStorageWatcher.getInstance()
                    .isExternalStorageAvailable();

            // External memory?
            if (isExternalAvailable)
            {
                // Start camera activity
                Intent intent = new Intent(getSherlockActivity(), PhotoCameraActivity.class);
                startActivity(intent);
            }
            else
            {
                // Show dialog
                SherlockDialogFragment newFragment = AlertDialogFragment.newInstance(
                        R.string.keyPhotosInfoTitle,
                        R.string.keyPhotoHintNoExternal);
                // Both dialogs use one tag, so the fragment manager knows them under the same
                // name.
                newFragment.show(getFragmentManager(), TAB_TAG_PHOTO_DIALOG);
            }
            break;

        case R.id.menu_photo_about:
            // Internal log tracking
            FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_MENU_PHOTO_ABOUT);

            // Show dialog
            SherlockDialogFragment newFragment = AlertDialogFragment.newInstance(
                    R.string.keyPhotosInfoTitle,
                    R.string.keyPhotosInfoText);
            newFragment.show(getFragmentManager(), TAB_TAG_PHOTO_DIALOG);
            break;

        default:
            break;
        }

        // The superclass result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create view
        View view = inflater.inflate(R.layout.layout_photo_gallery, container, false);

        // Store views
        mContentBox = view.findViewById(R.id.boxContentComplete);
        // These views are kept for updateView. onCreateView runs before onActivityCreated and
        // onResume, so they are set by then.
        mGalleryGridView = (GridView) view.findViewById(R.id.gridGalleryThumbs);
        mSummaryTextView = (TextView) view.findViewById(R.id.textSummary);
        mSummaryNoneTextView = (TextView) view.findViewById(R.id.textSummaryNone);

        // Now this one
        return view;
    }

    /**
     * Updates view depending on current external storage and data availability
     */
    private void updateView()
    {
        // No content view
        mSummaryTextView.setVisibility(View.GONE);
        // Both summaries are hidden first, then at most one is shown by the branches below.
        mSummaryNoneTextView.setVisibility(View.GONE);

        // Show content
        boolean isExternalAvailable = ExternalStorageWatcher.getInstance()
                .isExternalStorageAvailable();
        // Missing storage takes precedence over the row count; the hint replaces the summary.
        if (!isExternalAvailable)
        {
            mSummaryTextView.setVisibility(View.GONE);
            mSummaryNoneTextView.setVisibility(View.VISIBLE);
            mSummaryNoneTextView.setText(R.string.keyPhotoHintNoExternal);
            // postInvalidate only queues a redraw of the content box.
            mContentBox.postInvalidate();
        }
        // Update data view
        else if (mAdapter != null)
        {
            // Before the adapter exists, nothing is shown. With zero rows, the "none" text is
            // shown.
            if (mAdapter.getCount() == 0)
            {
                mSummaryTextView.setVisibility(View.GONE);
                mSummaryNoneTextView.setVisibility(View.VISIBLE);
                mSummaryNoneTextView.setText(R.string.keyPhotoCountNone);
            }
            else
            {
                mSummaryNoneTextView.setVisibility(View.GONE);
                mSummaryTextView.setVisibility(View.VISIBLE);

                // Exactly one photo uses its own string; other counts go through the format
                // string, e.g. 12 gives the format filled with 12.
                if (mAdapter.getCount() == 1)
                {
                    mSummaryTextView.setText(R.string.keyPhotoCountOnePhoto);
                }
                else
                {
                    mSummaryTextView.setText(getString(R.string.keyPhotoCountFormat,
                            mAdapter.getCount()));
                }
            }

            mContentBox.postInvalidate();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.velletia.app.shared.ExternalStorageWatcher.ExternalStorageStateChangeListener#onExternalStorageStateChange
     * (boolean, boolean)
     */
    @Override
    public void onExternalStorageStateChange(boolean externalStorageAvailable,
            boolean externalStorageWriteable)
    {
        // Update view
        updateView();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
     * android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Same query as the big gallery. Keep URI, projection and sort order matched so grid
        // positions map to the same rows there.
        return new CursorLoader(
                getSherlockActivity(), PhotoContentProvider.CONTENT_URI,
                PhotosTable.PROJECTION_ALL, null, null, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content
     * .Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The view is updated after the swap so the summary reflects the new count.
        mAdapter.swapCursor(data);
        updateView();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.
     * content .Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drop the cursor reference before the loader closes it.
        mAdapter.swapCursor(null);
    }

}
