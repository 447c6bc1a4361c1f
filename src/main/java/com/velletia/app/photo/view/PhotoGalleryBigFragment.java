package com.velletia.app.photo.view;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.flurry.android.FlurryAgent;
import com.velletia.app.R;
import com.velletia.app.photo.contentprovider.PhotoContentProvider;
import com.velletia.app.photo.model.PhotosTable;
import com.velletia.app.tabs.view.FragmentTabsActivity;

import java.io.File;

/**
 * This fragment shows a single photo at a time
 */
public class PhotoGalleryBigFragment extends SherlockFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener
{
    /**
     * Constants
     */
    private static final String BUNDLE_INTEGER_ID =
            "BUNDLE_INTEGER_ID";
    private static final String BUNDLE_INTEGER_POSITION =
            "BUNDLE_INTEGER_POSITION";
    private static final int REQUEST_CODE = 321;

    /**
     * UI variables
     */
    private boolean mAreUiControlsVisible = true;

    /** Local variables **/
    private Gallery mGallery;
    private ShareActionProvider mShareActionProvider;

    /** Position at which content should start its initial scroll */
    private int mCurrentSelection;

    /** The photo content */
    protected SimpleCursorAdapter mAdapter;

    /**
     * Static Constructor: Create a new instance of this fragment
     *
     * @return fragment Fragment
     */
    static PhotoGalleryBigFragment newInstance(int id, int position)
    {
        // Create a new fragment instance
        PhotoGalleryBigFragment fragment = new PhotoGalleryBigFragment();

        // Supply arguments
        Bundle args = new Bundle();
        // Values travel in the arguments bundle, so they survive the framework recreating the
        // fragment.
        args.putInt(BUNDLE_INTEGER_ID, id);
        args.putInt(BUNDLE_INTEGER_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The title is set here once, when the activity is created, not on every resume.
        getSherlockActivity().getSupportActionBar().setTitle(R.string.keyPhotoLongTitle);

        // Tell that we can handle menu clicks
        setHasOptionsMenu(true);

        // Resources
        String[] from = new String[] { "filename" };
        // from[i] feeds to[i]. The "filename" column goes to the image view, and createShareIntent
        // reads the same column name, so the two must change together.
        int[] to = new int[] { R.id.imagePhotoBig };

        // Create adapter
        mAdapter = new SimpleCursorAdapter(getSherlockActivity(),
                R.layout.layout_photo_gallery_big_item, null,
                from, to, 0);

        // Initialize loader (ID 2: big photo gallery)
        getLoaderManager().initLoader(2, null, this);

        // Do Setup
        mGallery.setAdapter(mAdapter);
        // A tap on a photo hides or shows the action bar; it does not open anything.
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Just toggle the visibility of the UI controls when we are clicked on
                onCompleteScreenClick(v);
            }
        });
        // The selection listener keeps mCurrentSelection, the subtitle and the share intent in
        // step with the photo shown.
        mGallery.setOnItemSelectedListener(this);

        // Start at position 0
        mCurrentSelection = 0;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        // The bar is shown and the flag reset to visible on every resume, and the saved position is
        // reapplied to the gallery.
        super.onResume();

        // Controls are visible
        getSherlockActivity().getSupportActionBar().show();
        mAreUiControlsVisible = true;

        // Position gallery to current position
        mGallery.setSelection(mCurrentSelection);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause()
    {
        // Saved here, then reapplied in onResume and again in onLoadFinished once the cursor
        // arrives.
        super.onPause();

        // Memorize current position
        mCurrentSelection = mGallery.getSelectedItemPosition();
    }

    /**
     * Sets the position of the gallery before the big gallery is shown
     */
    public void setPosition(final int position)
    {
        // Set position
        mCurrentSelection = position;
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
        View view = inflater.inflate(R.layout.layout_photo_gallery_big, container, false);

        // Store view
        mGallery = (Gallery) view.findViewById(R.id.galleryBig);

        // That's it...
        return view;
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
        inflater.inflate(R.menu.menu_photo_gallery_big, menu);

        // Set share provider
        MenuItem menuItem = menu.findItem(R.id.menu_photo_share);
        // The menu resource must contain menu_photo_share with a ShareActionProvider. Otherwise
        // the cast or the call fails.
        mShareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
        // With the default history file, the share targets are ranked by past use.
        mShareActionProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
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
        // Delete is handled here; every other item falls through to the superclass.
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.menu_photo_delete:
            handled = true;
            FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_MENU_PHOTO_DELETE);

            // The selected item id is the row _id, so id 7 deletes CONTENT_URI + "/7". A missing
            // gallery throws rather than deleting the wrong row.
            if (mGallery == null)
            {
                throw new RuntimeException("Gallery cannot be null on onOptionsItemSelected");
            }

            // Get ID of current photo
            long itemId = mGallery.getSelectedItemId();

            // Attach URI to item in table
            Uri uri = Uri.parse(PhotoContentProvider.CONTENT_URI + "/" + itemId);

            // Delete that one
            getActivity().getContentResolver().delete(uri, null, null);

            break;
        }

        // Handle all others
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * This flips the action bar and the flag together, so they stay in step as long as only this
     * method hides or shows the bar.
     */
    public void onCompleteScreenClick(View v)
    {
        // Invert
        if (mAreUiControlsVisible)
        {
            getSherlockActivity().getSupportActionBar().hide();
        }
        else
        {
            getSherlockActivity().getSupportActionBar().show();
        }

        // Flip it
        mAreUiControlsVisible = !mAreUiControlsVisible;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
     * android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // This uses the same URI, projection and null sort order as the thumbnail grid's loader. A
        // position chosen in the grid names the same row here only while the two queries stay
        // identical.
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
        // swapCursor does not close the old cursor; the loader owns it. With zero rows the options
        // menu (share, delete) is switched off.
        mAdapter.swapCursor(data);

        // Do we have any data
        setHasOptionsMenu(mAdapter.getCount() != 0);

        // Update position
        mGallery.setSelection(mCurrentSelection);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.
     * content .Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drop the cursor reference before the loader closes it.
        mAdapter.swapCursor(null);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView,
     * android.view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // A photo was selected, memorize it
        mCurrentSelection = position;

        // Set subtitle
        int currentSelectedPosition = mGallery.getSelectedItemPosition();
        // The subtitle counts from 1: position 2 of 5 rows shows "3 <of> 5". The share intent is
        // rebuilt on each selection, so it always names the photo shown.
        String title = (currentSelectedPosition + 1) + " " + getResources().getString(R.string.keyGalleryCountOf) + " "
                + mAdapter.getCount();
        getSherlockActivity().getSupportActionBar().setSubtitle(title);

        // On change - assign new intent
        mShareActionProvider.setShareIntent(createShareIntent());
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView
     * )
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // In case there is no photo leave
        if (mAdapter.getCount() == 0)
        {
            // Once the last photo is gone, nothing is left to show, so the screen is left.
            getActivity().onBackPressed();
        }
    }

    /**
     * Creates a share intent
     *
     * @return share intent
     */
    private Intent createShareIntent()
    {
        // ACTION_SEND with an image stream; the text and title extras travel with it.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The chosen share activity is cleared from this task when the task is reset from the
        // launcher.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Add text and a Subject
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.keyShareOnFacebookText));
        shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.keyShareOnFacebookText));
        // The wildcard lets any target that accepts images appear.
        shareIntent.setType("image/*");

        // The adapter position must come from the gallery, so the method fails loudly without it.
        if (mGallery == null)
        {
            throw new RuntimeException("Gallery cannot be null on createShareIntent");
        }

        // Get current shown photo
        Cursor currentItemCursor = (Cursor) mAdapter.getItem(mGallery.getSelectedItemPosition());
        // getItem returns the cursor already moved to the selected row. The "filename" column
        // holds a file path.
        String pathToImage = currentItemCursor.getString(currentItemCursor
                .getColumnIndex("filename"));

        // Construct a URI out of it
        File imagePath = new File(pathToImage);
        Uri uri = Uri.fromFile(imagePath);

        // Add the image to the intent
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Done
        return shareIntent;
    }
}
