/*
 * A VoiceRecognitionTrigger listener that, on each status change, passes the held IME to
 * VelocityIMETrial.startVoiceInputFor.
 */
package unnamed;

import com.evsalix.velocity.trial.VelocityIMETrial;
import com.google.android.voiceime.VoiceRecognitionTrigger;

public final class TrialRef implements VoiceRecognitionTrigger.Listener {
  public final VelocityIMETrial trial;

  public TrialRef(VelocityIMETrial trial) {
    this.trial = trial;
  }

  @Override
  public final void onStatusChanged() {
    VelocityIMETrial.startVoiceInputFor(trial);
  }
}
