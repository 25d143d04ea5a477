package org.zenbevio.dailyword;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * A task that shows the activity's indeterminate progress only when it is still running after a
 * short delay, so quick answers don't flicker it. Subclasses must call super.onPostExecute.
 */
public abstract class AsyncTaskWithDelayedIndeterminateProgress<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	private static final long PROGRESS_DELAY_MS = 500;

	private final Context context;
	private final Handler handler = new Handler();
	private final Runnable showProgress = new Runnable() {
		@Override
		public void run() {
			setProgressVisible(true);
		}
	};

	public AsyncTaskWithDelayedIndeterminateProgress(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		handler.postDelayed(showProgress, PROGRESS_DELAY_MS);
	}

	@Override
	protected void onPostExecute(Result result) {
		handler.removeCallbacks(showProgress);
		setProgressVisible(false);
	}

	private void setProgressVisible(boolean visible) {
		if (context instanceof SherlockFragmentActivity) {
			((SherlockFragmentActivity) context).setSupportProgressBarIndeterminateVisibility(visible);
		}
	}
}
