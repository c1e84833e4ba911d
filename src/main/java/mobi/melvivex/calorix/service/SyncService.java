/*
 * Runs the app's data sync in two ways. As a bound sync service, its adapter calls runDataSync()
 * on the application. As an IntentService, it syncs the first account of the app's account type,
 * or opens sign-in when there is none. Progress goes to an optional ResultReceiver passed in the
 * intent: code 1 at start, 2 with details on a WSError, and 3 when finished otherwise. It also
 * builds an HTTP client that requests gzip and unzips gzip-encoded responses.
 */
package mobi.melvivex.calorix.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.util.WSError;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class SyncService extends IntentService {

	/**
	 * Wraps a gzip-encoded response body so that getContent() yields decompressed bytes.
	 */
	private static class GzipResponseEntity extends HttpEntityWrapper {
		public GzipResponseEntity(HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException {
			return new GZIPInputStream(super.wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// -1 marks the length as unknown, because the decompressed size differs from the
			// encoded Content-Length.
			return -1L;
		}
	}

	/**
	 * Sync adapter created lazily by getSyncAdapter(); it runs the data sync
	 * when the system requests one.
	 */
	private static class SyncAdapter extends AbstractThreadedSyncAdapter {
		private Context context;

		public SyncAdapter(Context context) {
			// true asks the framework to auto-initialize the adapter.
			super(context, true);
			this.context = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient client,
				SyncResult syncResult) {
			try {
				performSync(context, account, extras, authority,
						client, syncResult);
			} catch (Throwable throwable) {
				// Interrupts and cancellations end the sync quietly. Any other throwable is
				// rethrown inside a RuntimeException.
				if (!(throwable instanceof InterruptedException))
					if (!(throwable instanceof OperationCanceledException))
						throw new RuntimeException(throwable);
			}
		}
	}

	/**
	 * This is static, so every service instance hands out the same adapter's binder.
	 */
	private static SyncAdapter syncAdapter;
	private static String userAgent(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// For example, package "a.b" with version "1.0" and code 5 gives "a.b/1.0 (5) (gzip)".
			// A failed package lookup yields null.
			return packageInfo.packageName + "/" + packageInfo.versionName + " (" + packageInfo.versionCode + ") (gzip)";
		} catch (PackageManager.NameNotFoundException e) { }
		return null;
	}

	public static HttpClient createHttpClient(Context context) {
		HttpParams conn_params = new BasicHttpParams();
		// Sets connection and read timeouts of 20000 ms each and an 8192-byte socket buffer.
		HttpConnectionParams.setConnectionTimeout(conn_params, 20000);
		HttpConnectionParams.setSoTimeout(conn_params, 20000);
		HttpConnectionParams.setSocketBufferSize(conn_params, 8192);
		HttpProtocolParams.setUserAgent(conn_params, userAgent(context));
		DefaultHttpClient httpclient = new DefaultHttpClient(conn_params);
		httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
				public void process(HttpRequest request, HttpContext context) {
					// Adds gzip only when the caller has not set its own Accept-Encoding.
					if (!request.containsHeader("Accept-Encoding"))
						request.addHeader("Accept-Encoding", "gzip");
				}
		});
		httpclient.addResponseInterceptor(new HttpResponseInterceptor() {
				public void process(HttpResponse response, HttpContext context) {

					final HttpEntity entity = response.getEntity();
					Header header = entity == null ? null : entity.getContentEncoding();
					if (header == null)
						return;
					// Content-Encoding may list several codings. The entity is wrapped once, on
					// the first element that matches gzip ignoring case.
					for (HeaderElement elem : header.getElements()) {
						if (elem.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipResponseEntity(response
									.getEntity()));
							break;
						}
					}
				}
			});
		return httpclient;
	}

	/**
	 * Instantiates the sync adapter object if required and returns it
	 */
	private SyncAdapter getSyncAdapter() {
		if (syncAdapter == null) {
			syncAdapter = new SyncAdapter(this);
		}
		return syncAdapter;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The system binds here to run syncs through the shared adapter.
		return getSyncAdapter().getSyncAdapterBinder();
	}

	/**
	 * All errors are caught here; only non-interrupt errors are logged and counted in syncResult
	 * as I/O errors.
	 */
	private static void performSync(Context context,
			Account account, Bundle extras, String authority,
			ContentProviderClient provider,
			SyncResult syncResult) throws OperationCanceledException {
		try {
			Log.e("SyncService", "Perform Calorix SYNCHRONIZATION");
			CalorixApplication.getInstance().runDataSync();
		} catch (Throwable throwable) {
			// InterruptedException is dropped without counting. Any other throwable is logged and
			// counted as an I/O error, so nothing escapes to onPerformSync.
			if (!(throwable instanceof InterruptedException)) {
				Log.d("SyncService",
						"Couldn't sync: " + throwable.toString());
				syncResult.stats.numIoExceptions++;
			}
		}
	}

	public SyncService() {
		super("SyncService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final HttpClient httpClient = createHttpClient(this);
		final ContentResolver resolver = getContentResolver();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("SyncService", "onHandleIntent(intent=" + intent.toString() + ")");

		final ResultReceiver receiver = (ResultReceiver) intent
				.getParcelableExtra("mobi.melvivex.calorix.STATUS_RECEIVER");

		// Code 1 tells the receiver that the sync has started.
		if (receiver != null)
			receiver.send(1, Bundle.EMPTY);

		try {
			final AccountManager accountManager = AccountManager
					.get(getApplicationContext());
			final Account[] accounts = accountManager
					.getAccountsByType("mobi.melvivex.calorix.account");
			if (accounts.length > 0) {
				Account account = accounts[0]; 
				// Syncs when no framework sync is active for this account and authority. If one is
				// active, it still syncs when another is pending.
				if (!ContentResolver.isSyncActive(account, "mobi.melvivex.calorix.content") || ContentResolver.isSyncPending(account, "mobi.melvivex.calorix.content")) {
					Log.e("SyncService", "Perform Calorix SYNCHRONIZATION");
					CalorixApplication.getInstance().runDataSync();
				}
			}
			else
			{
				// With no account, sign-in starts from a non-activity context, which needs
				// FLAG_ACTIVITY_NEW_TASK. The receiver still gets code 3 afterwards.
				Intent Accountintent = new Intent(getApplicationContext(), SigninActivity.class);
				Bundle b = new Bundle();
	        	Accountintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	Accountintent.putExtras(b);
	            getApplicationContext().startActivity(Accountintent);
			}
		} catch (WSError e) {
			// Error code 11 is not logged but is still reported to the receiver.
			if( e.getCode()!= 11)
				Log.e("SyncService", "Problem while syncing", e);
		if (receiver != null){
				Bundle bundle = new Bundle();
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
			  	bundle.putString("e_msg", e.getMessage());
			  	bundle.putInt("e_cd", e.getCode());
				// Code 2 carries the error text, message and code, and the return skips the
				// finished report. Without a receiver, handling falls through to the finished log.
				receiver.send(2, bundle);
				return;
			}
		}
		
		Log.d("SyncService", "sync finished");
		if (receiver != null)
			receiver.send(3, Bundle.EMPTY);
	}
}
