package com.velletia.app.weather.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velletia.app.R;
import com.velletia.app.weather.model.CitiesTable;

/**
 * Rows of the saved cities, showing each city's name. Item ids are the rows' _id.
 */
public class CityListAdapter extends CursorAdapter {

	private LayoutInflater mInflater;

	public CityListAdapter(Context context, Cursor c) {
		// no auto requery: the loader delivers new cursors
		super(context, c, 0);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.layout_list_text_item_bold, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(cursor.getColumnIndexOrThrow(CitiesTable.COLUMN_NAME)));
	}
}
