/*
 * Background task that fetches the trial activation date for the stored license key and acts on it
 * according to a command. The command is the first execute argument. With "getDaysLeft", a failed
 * reply or a zero-day result shows the expired dialog, whose accept button calls openMarket. With
 * "setExpiryDate", the reply is encrypted and saved under noema.evaluation, or that key is removed
 * on failure. A WaitDialog is shown while the request runs, and cancelling the task applies the
 * same failure handling as an error reply.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.evsalix.velocity.trial.VelocityIMESettings;

/** 
 * Expiry check AsyncTask 
 * 
 */
public final class ExpiryCheckTask extends AsyncTask implements
		View.OnClickListener {
	private WaitDialog progressDialog;
	private SharedPreferences prefs = null;
	private Context context = null;
	private MessageDialog dialog = null;
	/**
	 * Set on the worker thread from params[0] and read in onPostExecute or onCancelled; when it is
	 * null, both only close the wait dialog.
	 */
	private String command;

	public ExpiryCheckTask(SharedPreferences prefs, Context context) {
		this.context = context;
		this.prefs = prefs;
	}

	/**
	 * Shows a cancelable wait dialog while the check runs
	 */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		progressDialog = new WaitDialog(context);
		// Back closes only the wait dialog through DismissOnCancelListener3; the task itself keeps
		// running.
		progressDialog.setCancelable(true);
		progressDialog.titleText.setVisibility(View.GONE);
		progressDialog.messageText.setText(context.getResources().getString(
				com.evsalix.velocity.trial.R.string.checking_expiry_date));
		progressDialog.button.setVisibility(View.GONE);
		progressDialog
				.setOnCancelListener(new DismissOnCancelListener3());
		progressDialog.show();
	}

	/**
	 * Executes the expiry request; returns null on failure
	 */
	private String requestExpiry(String... params) {
		String result = null;
		command = params[0];
		try {
			// Any exception is swallowed and leaves result null, which onPostExecute handles like
			// an error reply.
			result = AppSettings.getActivationDate(AppSettings
					.loadLicenseKey(context, prefs), AppSettings.getVersionCode(context), "");
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Handles the result for the command the task was started with
	 */
	@Override
	protected final void onPostExecute(Object resultObj) {
		String result = (String) resultObj;
		String key = context.getResources().getString(
				com.evsalix.velocity.trial.R.string.noema123);
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Commands are matched with contains, so either name may appear inside a longer
			// string.
			if (command != null && command.contains("getDaysLeft")) {
				try {
					/*
					 * Checking for the result failure or blank and returning
					 * the expiry as true
					 */
					if (result == null || result.contains("error")) {
						dialog = DialogFactory
								.createDialog(
										DialogId.DIALOG_EVAL_EXPIRED_ID,
										context, null, this);
						dialog.show();
						return;
					} else {

						long toCheckDays = AppSettings.daysUntil(result);
						// The dialog shows only when daysUntil returns exactly 0; any other value
						// shows nothing.
						if (toCheckDays == 0) {
							dialog = DialogFactory
									.createDialog(
											DialogId.DIALOG_EVAL_EXPIRED_ID,
											context, null, this);
							dialog.show();

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (command != null && command.contains("setExpiryDate")) {
				try {
					if (result == null || result.contains("error")) {
						prefs.edit()
								.remove("noema.evaluation")
								.commit();
					} else {
						// Saved only when encrypt returns non-null; a null leaves any stored value
						// unchanged.
						result = ImeSwitchHelper.encrypt(key, result);
						if (result != null) {
							prefs
									.edit()
									.putString("noema.evaluation", result)
									.commit();
						}
					}

				} catch (Exception e) {
					// A failure while encrypting or saving also clears the stored value.
					prefs
							.edit()
							.remove("noema.evaluation").commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Click listener for the dialog
	 */
	public final void onClick(View view) {
		switch (view.getId()) {
		case com.evsalix.velocity.trial.R.id.alertdialog_cancelbutton:
			dialog.dismiss();
			break;

		case com.evsalix.velocity.trial.R.id.alertdialog_acceptbutton:
			dialog.dismiss();
			VelocityIMESettings.openMarket(context, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Cancellation of the task
	 */
	@Override
	protected final void onCancelled() {
		// AsyncTask skips onPostExecute after cancellation, so the wait dialog is closed here as
		// well.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (command != null && command.contains("getDaysLeft")) {
			/*
			 * If the task is cancelled, the trial is treated as expired
			 */
			dialog = DialogFactory.createDialog(
					DialogId.DIALOG_EVAL_EXPIRED_ID, context, null, this);
			dialog.show();
		} else if (command != null && command.contains("setExpiryDate")) {
			prefs.edit().remove("noema.evaluation").commit();
		}
		super.onCancelled();
	}

	/*
	 * Runs the request in the background
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		// The argument array must itself be a String[] for this cast to succeed.
		return requestExpiry((String[]) params);
	}

}
