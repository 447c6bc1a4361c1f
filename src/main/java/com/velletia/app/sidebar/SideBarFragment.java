/*
 * Shows the side menu as a list of TabDs entries. An item click either opens the imprint link in a
 * browser or is passed to a SidebarListener. onCreateView builds the entries with getTabs and
 * hands them to a SidebarAdapter. getTabs also stores them in the list field, which onItemClick
 * indexes by position, so the adapter and the field must hold the same list. The listener is kept
 * in a static field set by newInstance, so all instances share it and the latest call wins. Which
 * entries appear depends on the device's camera and language.
 */
package com.velletia.app.sidebar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.velletia.app.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment for displaying side-menu items
 */
public class SideBarFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

    private ListView lv;
    private SidebarAdapter adapter;
    private ArrayList<TabDs> list;
    /**
     * Static and not stored in the arguments, so a recreated fragment still uses whatever listener
     * was last passed to newInstance.
     */
    private static SidebarListener listener;

    /**
     * create new fragment instance
     * 
     * @param l
     * @return SideBarFragment
     */
    public static SideBarFragment newInstance(SidebarListener l) {
        listener = l;
        SideBarFragment f = new SideBarFragment();

        // The arguments carry no values.
        Bundle bundle = new Bundle();

        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sidebar, null);

        lv = (ListView) view.findViewById(R.id.lv);
        // getTabs is called here, and the same list it returns is kept in the list field for click
        // lookup.
        adapter = new SidebarAdapter(getActivity(), getTabs(), inflater);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        return view;
    }

    /**
     * returns displayed items in menu
     * 
     * @return ArrayList<TabDs>
     */
    public ArrayList<TabDs> getTabs() {
        // A fresh list is built on every call, replacing the one onItemClick reads, so calling
        // this again gives the adapter and the click handler different lists.
        list = new ArrayList<TabDs>();

        TabDs weather = new TabDs(R.string.keyWeather, R.drawable.selector_tabicon_weather, R.drawable.button_weather_selected,
                TabAction.WEATHER);
        TabDs manage = new TabDs(R.string.keyManage, R.drawable.selector_tabicon_manage, R.drawable.button_city_selected,
                TabAction.MANAGE);
        TabDs play = new TabDs(R.string.keyPlay, R.drawable.selector_tabicon_playground, R.drawable.button_play_selected,
                TabAction.PLAY);
        TabDs photo = new TabDs(R.string.keyPhoto, R.drawable.selector_tabicon_photo, R.drawable.button_camera_selected,
                TabAction.PHOTO);
        TabDs shop = new TabDs(R.string.keyShop, R.drawable.selector_tabicon_shop, R.drawable.button_shop_selected,
                TabAction.SHOP);
        TabDs settings = new TabDs(R.string.keySettings, R.drawable.selector_tabicon_settings,
                R.drawable.button_settings_selected, TabAction.SETTINGS);
        TabDs impressum = new TabDs(R.string.keyImpressum, R.drawable.selector_tabicon_imprint,
                R.drawable.button_info_selected, TabAction.IMPRESSUM);

        // The order of these add calls is the order of rows and the positions onItemClick
        // receives.
        list.add(weather);
        list.add(manage);
        list.add(play);
        // Photo is only shown where FragmentTabsActivity adds the photo tab
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            list.add(photo);
        }

        // Shop is only shown for the German language
        if (getActivity().getResources().getConfiguration().locale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
            list.add(shop);
        }

        // Settings and imprint always come last, whichever optional entries were added before
        // them.
        list.add(settings);
        list.add(impressum);

        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the list field directly, which holds because the adapter was built
        // from that same list.
        TabAction action = list.get(position).getAction();
        if(action == TabAction.IMPRESSUM) {
            Activity thisActivity = getActivity();
            String link = thisActivity.getString(R.string.germanImpressumLink);
            if(!link.startsWith("http://") && !link.startsWith("https://")){
                link = "http://" + link;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            thisActivity.startActivity(browserIntent);
            // Returning here means the listener is never told about imprint clicks.
            return;
        }
        // Clicks other than the imprint are dropped if newInstance was given null.
        if (listener != null) {
            listener.onTabSelected(action);
        }
    }

    /**
     * return list adapter
     * 
     * @return SidebarAdapter
     */
    public SidebarAdapter getAdapter() {
        return adapter;
    }

}
