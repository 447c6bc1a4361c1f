package com.velletia.app.imprint.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.velletia.app.R;
import com.galletra.androidlib.utils.XUTWebUtils;

/**
 * @brief Shows the imprint page from the raw resources in a WebView.
 */
public class ImprintFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.layout_imprint, container, false);

		WebView webView = (WebView) inflatedView.findViewById(R.id.webviewImprint);
		XUTWebUtils.initWebViewWithLocalRessource(getSherlockActivity(), webView, "UTF-8",
				R.raw.imprint, null);

		return inflatedView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar().setTitle(R.string.keyImprintTitle);
	}
}
