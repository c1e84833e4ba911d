package mobi.melvivex.calorix.util;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * Work that runs on a background thread and hands its result to the UI thread, like AsyncTask:
 * execute(params) runs doInBackground(params), then onPostExecute(result) on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final void execute(final Params... params) {
		Needle.onBackgroundThread().execute(new UiRelatedTask<Result>() {
			@Override
			protected Result doWork() {
				return doInBackground(params);
			}

			@Override
			protected void thenDoUiRelatedWork(Result result) {
				onPostExecute(result);
			}
		});
	}
}
