package mobi.melvivex.calorix.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A screen's binding to the TrackRecordingService. The callback runs on each change of the
 * binding.
 */
public class TrackRecordingServiceConnection {

    private final Context context;
    private final Runnable bindChangedCallback;
    private TrackRecordingService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder instanceof TrackRecordingService.LocalBinder ? ((TrackRecordingService.LocalBinder) binder).getService() : null;
            bindChangedCallback.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            bindChangedCallback.run();
        }
    };

    public TrackRecordingServiceConnection(Context context, Runnable bindChangedCallback) {
        this.context = context;
        this.bindChangedCallback = bindChangedCallback;
    }

    /** Starts the service and binds to it. */
    public void bind() {
        context.startService(new Intent(context, TrackRecordingService.class));
        bindIfStarted();
    }

    /** Binds to the service (starting it if needed) when not bound yet. */
    public void bindIfStarted() {
        if (!bound) {
            bound = context.bindService(new Intent(context, TrackRecordingService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
    }

    /** Unbinds and stops the service. */
    public void release() {
        unbind();
        context.stopService(new Intent(context, TrackRecordingService.class));
    }

    /** The service while bound, else null. */
    public TrackRecordingService getService() {
        return service;
    }
}
