package com.velletia.app.shop.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.flurry.android.FlurryAgent;
import com.velletia.app.R;
import com.velletia.app.tabs.view.FragmentTabsActivity;

/**
 * @brief Shows a button that opens the online shop in the browser.
 */
public class ShopLinkFragment extends SherlockFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.layout_shop_link, container, false);
		inflatedView.findViewById(R.id.buttonShop).setOnClickListener(this);
		return inflatedView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar().setTitle(R.string.keyShopTitle);
	}

	@Override
	public void onClick(View button) {
		FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_BTN_SHOP);

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.keyShopLink)));
		startActivity(browserIntent);
	}
}
