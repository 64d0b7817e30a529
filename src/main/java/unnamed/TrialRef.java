package unnamed;

import com.evsalix.velocity.trial.VelocityIMETrial;

public final class TrialRef {
  public final VelocityIMETrial trial;

  public TrialRef(VelocityIMETrial trial) {
    this.trial = trial;
  }
}
