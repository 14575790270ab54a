/*
 * Wraps AsyncTask so that each of its three callbacks first takes the target from a weak reference
 * and calls the overload that takes the target only if the target has not been collected. The
 * final overrides leave those overloads as the only place subclasses can hook in; showToast is
 * left for subclasses to define.
 */
package com.login;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its target weakly and hands it to the callbacks while it is still there.
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends
		AsyncTask<Params, Progress, Result> {

	protected WeakReference<WeakTarget> mTarget;

	public WeakAsyncTask(WeakTarget target) {
		mTarget = new WeakReference<WeakTarget>(target);
	}

	@Override
	protected final void onPreExecute() {
		final WeakTarget target = mTarget.get();
		if (target != null) {
			this.onPreExecute(target);
		}
	}

	@Override
	protected final Result doInBackground(Params... params) {
		final WeakTarget target = mTarget.get();
		if (target != null) {
			return this.doInBackground(target, params);
		}
		// With the target gone the background step is skipped, and null becomes the result handed
		// to onPostExecute.
		return null;
	}

	@Override
	protected final void onPostExecute(Result result) {
		final WeakTarget target = mTarget.get();
		if (target != null) {
			this.onPostExecute(target, result);
		}
	}

	protected void onPreExecute(WeakTarget target) {
	}

	protected abstract Result doInBackground(WeakTarget target, Params... params);

	protected void onPostExecute(WeakTarget target, Result result) {
	}

	public abstract void showToast(Context context, String msg);
}
