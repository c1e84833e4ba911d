/*
 * Forwards each result sent to this receiver to the listener set with setListener, on the handler
 * given at construction; results that arrive while no listener is set are dropped.
 */
package mobi.melvivex.calorix.service.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class MyResultReceiver extends ResultReceiver {
	public static final String CLASS_NAME = MyResultReceiver.class.getName();
	
	public MyResultReceiver(Handler handler) {
		super(handler);
	}

	private ResultListener listener;

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (listener != null) {
			listener.onReceiveResult(resultCode, resultData);
		}
	}

	public interface ResultListener {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}
}
