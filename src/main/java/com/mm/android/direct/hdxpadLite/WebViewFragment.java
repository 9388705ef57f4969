package com.mm.android.direct.hdxpadLite;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows one page, such as the help page, in the settings screen.
 */
public class WebViewFragment extends Fragment {

	public static WebViewFragment newInstance(String url) {
		WebViewFragment fragment = new WebViewFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mywebview, container, false);
		// The title bar belongs to the activity and the previous screen's buttons are still on it.
		((TextView) getActivity().findViewById(R.id.right_title)).setText(R.string.help);
		getActivity().findViewById(R.id.left_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.right_button).setVisibility(View.GONE);
		WebView webView = (WebView) view.findViewById(R.id.myWebView);
		webView.loadUrl(getArguments().getString("url"));
		return view;
	}
}
