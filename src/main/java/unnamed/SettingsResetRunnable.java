package unnamed;

import com.evsalix.velocity.trial.VelocityIMESettings;

/**
 * Runs after a reset: dismisses the settings dialog, refreshes every option screen, then reports
 * the reset.
 */
public final class SettingsResetRunnable implements Runnable {

    private VelocityIMESettings settings;

    public SettingsResetRunnable(VelocityIMESettings settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        if (VelocityIMESettings.getSettingsDialog(settings) != null
                && VelocityIMESettings.getSettingsDialog(settings).isShowing())
            VelocityIMESettings.getSettingsDialog(settings).dismiss();
        for (SettingsOption prefScreen : SettingsOption.values())
            VelocityIMESettings.updateOption(settings, prefScreen);
        VelocityIMESettings.notifyReset(settings);
    }
}
