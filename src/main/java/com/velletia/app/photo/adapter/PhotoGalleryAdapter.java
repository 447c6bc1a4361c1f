package com.velletia.app.photo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.velletia.app.Velletia;
import com.velletia.app.photo.model.PhotosTable;

/**
 * Grid cells of the photo gallery: each row's thumbnail file, Velletia.mGalleryThumbSize square.
 */
public class PhotoGalleryAdapter extends CursorAdapter {

	public PhotoGalleryAdapter(Context context, Cursor cursor) {
		// No flags: the loader delivers new cursors through swapCursor.
		super(context, cursor, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new AbsListView.LayoutParams(Velletia.mGalleryThumbSize,
				Velletia.mGalleryThumbSize));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String thumb = cursor.getString(cursor.getColumnIndex(PhotosTable.COLUMN_THUMB));
		((ImageView) view).setImageBitmap(BitmapFactory.decodeFile(thumb));
	}
}
