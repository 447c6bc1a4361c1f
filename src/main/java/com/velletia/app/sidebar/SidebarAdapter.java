/*
 * Renders side menu entries from the list it was given. The entry whose action equals
 * highlighAction shows its indicator and selected icon, and every other entry shows its normal
 * icon with the indicator hidden. setHighlighAction moves the highlight and asks the list to
 * redraw. getItem and getCount read the adapter's own list, because the superclass is given no
 * items. getItemId folds the highlight state into each id.
 */
package com.velletia.app.sidebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velletia.app.R;

import java.util.ArrayList;

/**
 * List adapter for displaying menu items
 */
public class SidebarAdapter extends ArrayAdapter<TabDs> {

    /**
     * WEATHER is highlighted until setHighlighAction is called.
     */
    private TabAction highlighAction = TabAction.WEATHER;
    private ArrayList<TabDs> list;
    private LayoutInflater inflater;

    /**
     * @param context
     * @param l
     * @param inflater
     */
    public SidebarAdapter(Context context, ArrayList<TabDs> l, LayoutInflater inflater) {
        // Resource 0 and no objects are passed, because getView inflates its own layout and the
        // overridden getItem and getCount use the list field.
        super(context, 0);
        list = l;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TabDs tab = getItem(position);

        // A new row is inflated on every call and convertView is ignored.
        View view = inflater.inflate(R.layout.item_sidebar, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        tvTitle.setText(getContext().getResources().getString(tab.getTitleRef()));
        ImageView ivImage = (ImageView) view.findViewById(R.id.image);

        View indicator = view.findViewById(R.id.indicator);
        
        if (tab.getAction() == highlighAction) {
            indicator.setVisibility(View.VISIBLE);
            ivImage.setImageResource(tab.getSelectedRef());
        } else {
            indicator.setVisibility(View.INVISIBLE);
            ivImage.setImageResource(tab.getImageRef());
        }

        return view;

    }

    @Override
    public long getItemId(int position) {
        boolean highlighted = getItem(position).getAction() == highlighAction;
        // Position 3 gives 6 when highlighted and 7 when not, so ids stay unique per position and
        // change whenever the highlight moves.
        return position * 2 + (highlighted ? 0 : 1);
    }

    @Override
    public TabDs getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * returns action that is highlighted
     * 
     * @return TabAction
     */
    public TabAction getHighlighAction() {
        return highlighAction;
    }

    /**
     * set action that is highlighted
     * 
     * @param highlighAction
     */
    public void setHighlighAction(TabAction highlighAction) {
        this.highlighAction = highlighAction;
        // Makes the list call getView again, so the indicator and icons follow the new action.
        notifyDataSetChanged();
    }

}
