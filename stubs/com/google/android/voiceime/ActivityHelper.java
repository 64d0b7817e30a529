/*
 * Stand-in for the voice-input library com.google.android.voiceime (no registry serves it).
 * Written from this app's calls only: the static a(ActivityHelper, String), used by
 * ChoiceClickListener, DialogDismissListener and ActivityHelperCancelListener. The recogniser is
 * the host's RecognizerIntent.ACTION_RECOGNIZE_SPEECH activity, started for result (under
 * Robolectric a test gives the result). Declared in the manifest as an activity.
 */
package com.google.android.voiceime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

import unnamed.ActivityHelperCancelListener;
import unnamed.ChoiceClickListener;
import unnamed.DialogDismissListener;
import unnamed.OneShotServiceConnection;

/**
 * Runs the speech recogniser, lets the user choose one of its results and hands the choice (or
 * null) to ServiceHelper.
 */
public class ActivityHelper extends Activity {

  private static final int REQUEST_RECOGNIZE = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
      startActivityForResult(intent, REQUEST_RECOGNIZE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != REQUEST_RECOGNIZE) {
      return;
    }
    ArrayList<String> results = (resultCode == RESULT_OK && data != null)
        ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
    if (results == null || results.isEmpty()) {
      a(this, null);
      return;
    }
    String[] choices = results.toArray(new String[results.size()]);
    new AlertDialog.Builder(this)
        .setItems(choices, new ChoiceClickListener(this, choices))
        .setNeutralButton(android.R.string.cancel, new DialogDismissListener(this))
        .setOnCancelListener(new ActivityHelperCancelListener(this))
        .show();
  }

  /**
   * Hands result (null when cancelled) to ServiceHelper through a one-shot binding, and closes
   * helper. The binding uses the application context, which outlives the finished activity.
   */
  public static void a(ActivityHelper helper, String result) {
    Context context = helper.getApplicationContext();
    context.bindService(new Intent(context, ServiceHelper.class),
        new OneShotServiceConnection(context, result, (byte) 0), Context.BIND_AUTO_CREATE);
    helper.finish();
  }
}
