/*
 * Shows a chart by loading a bundled HTML page into a WebView with JavaScript enabled. The host
 * activity is kept in a field, set by the framework in onAttach or by a caller through
 * setActivity.
 */
package mobi.melvivex.calorix.ui.fragment.stats;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import mobi.melvivex.calorix.R;

public class BalansFragment extends Fragment {

	ViewGroup viewRoot;
	WebView wChart;
	Activity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_balans, null);
		wChart = (WebView) viewRoot.findViewById(R.id.webView);
		// JavaScript is switched on before loadUrl so that the asset page's scripts run on its
		// first load.
		wChart.getSettings().setJavaScriptEnabled(true);
		wChart.loadUrl("file:///android_asset/chart/balans.html");

		return viewRoot;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
