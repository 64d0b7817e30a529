package unnamed;

import com.evsalix.velocity.trial.VelocityIMESettings;

/**
 * Runs after a reset: dismisses the progress dialog, refreshes every option screen, then reports
 * the reset.
 */
public final class SettingsResetRunnable implements Runnable {

    private VelocityIMESettings settings;

    public SettingsResetRunnable(VelocityIMESettings settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        if (VelocityIMESettings.getProgressDialog(settings) != null
                && VelocityIMESettings.getProgressDialog(settings).isShowing())
            VelocityIMESettings.getProgressDialog(settings).dismiss();
        for (SettingsOption prefScreen : SettingsOption.values())
            VelocityIMESettings.updateOption(settings, prefScreen);
        VelocityIMESettings.notifyReset(settings);
    }
}
