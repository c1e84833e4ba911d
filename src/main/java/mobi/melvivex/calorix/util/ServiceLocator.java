package mobi.melvivex.calorix.util;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;

/**
 * The one CalorixWebApi of the app. Its base URL ("http://host:port", no trailing slash) is the
 * string resource service_url, or the system property calorix.service.url where a run sets it.
 */
public class ServiceLocator {

	private static CalorixWebApi service;

	public static synchronized CalorixWebApi getService() {
		if (service == null) {
			service = new CalorixWebApi(getServiceUrl(), "calorix", "");
		}
		return service;
	}

	public static String getServiceUrl() {
		String url = System.getProperty("calorix.service.url");
		if (url == null) {
			url = CalorixApplication.getInstance().getContext().getString(R.string.service_url);
		}
		return url;
	}
}
