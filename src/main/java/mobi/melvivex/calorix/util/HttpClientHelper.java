/*
 * Both fetch methods run the same form POST, so neither checks that the answer is really XML or
 * JSON. Each call builds a client through SyncService, sends the map as a UTF-8 url-encoded form,
 * and returns the body text for status 200.
 */
package mobi.melvivex.calorix.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.SyncService;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts a call's parameters as a form to the server and returns the answer's text.
 */
public class HttpClientHelper {

	public static String fetchXml(String url, Map<String, String> params) throws IOException {
		return post(url, params);
	}

	public static String fetchJson(String url, Map<String, String> params) throws IOException {
		return post(url, params);
	}

	private static String post(String url, Map<String, String> params) throws IOException {
		// A new client is made per call and shut down in finally, so no connection outlives one
		// request, even on failure.
		HttpClient client = SyncService.createHttpClient(CalorixApplication.getInstance().getContext());
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> p : params.entrySet()) {
				form.add(new BasicNameValuePair(p.getKey(), p.getValue()));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check, so its text is dropped when a non-200
			// answer throws the IOException.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status != 200) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			return body;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
