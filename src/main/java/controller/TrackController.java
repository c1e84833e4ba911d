package controller;

import android.app.Activity;
import android.view.View;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.service.TrackRecordingServiceConnection;

/**
 * The record, pause, stop and cancel buttons of the track tab, shown for the state of the
 * recording: record (or resume) while not recording or paused, pause while recording, stop while
 * a mission track records, cancel during a run. Unless alwaysShow, they show only once the screen
 * asks for them with reset() (editing, a run) until release().
 */
public class TrackController {

    private final View record;
    private final View pause;
    private final View stop;
    private final View cancel;
    private final View container;

    public TrackController(Activity activity, View root, boolean alwaysShow, View.OnClickListener recordListener,
            View.OnClickListener pauseListener, View.OnClickListener stopListener, View.OnClickListener cancelListener) {
        container = root.findViewById(R.id.track_controls);
        container.setVisibility(alwaysShow ? View.VISIBLE : View.GONE);
        record = root.findViewById(R.id.btn_record);
        pause = root.findViewById(R.id.btn_pause);
        stop = root.findViewById(R.id.btn_stop);
        cancel = root.findViewById(R.id.btn_cancel);
        record.setOnClickListener(recordListener);
        pause.setOnClickListener(pauseListener);
        stop.setOnClickListener(stopListener);
        cancel.setOnClickListener(cancelListener);
    }

    /** The buttons act through the screen's listeners, which hold the connection themselves. */
    public void bind(TrackRecordingServiceConnection connection) {
    }

    public void setState(boolean running, boolean recording, boolean paused) {
        record.setVisibility(!running && (!recording || paused) ? View.VISIBLE : View.GONE);
        pause.setVisibility(recording && !paused ? View.VISIBLE : View.GONE);
        stop.setVisibility(recording && !running ? View.VISIBLE : View.GONE);
        cancel.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    public void updateControls(boolean running, boolean recording, boolean paused) {
        setState(running, recording, paused);
    }

    public void setEnabled(boolean enabled) {
        record.setEnabled(enabled);
        pause.setEnabled(enabled);
        stop.setEnabled(enabled);
        cancel.setEnabled(enabled);
    }

    /** Shows the controls, back to the state before any recording. */
    public void reset() {
        container.setVisibility(View.VISIBLE);
        setState(false, false, false);
    }

    public void pause() {
    }

    /** Hides the controls. */
    public void release() {
        container.setVisibility(View.GONE);
    }
}
