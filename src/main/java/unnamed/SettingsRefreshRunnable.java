package unnamed;

import com.evsalix.velocity.trial.VelocityIMESettings;

/**
 * Same as SettingsResetRunnable without the reset notice: dismisses the settings dialog and
 * refreshes every SettingsOption.
 */
public final class SettingsRefreshRunnable implements Runnable {

    private VelocityIMESettings settings;

    public SettingsRefreshRunnable(VelocityIMESettings settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        if (VelocityIMESettings.getSettingsDialog(settings) != null
                && VelocityIMESettings.getSettingsDialog(settings).isShowing())
            VelocityIMESettings.getSettingsDialog(settings).dismiss();
        for (SettingsOption prefScreen : SettingsOption.values())
            VelocityIMESettings.updateOption(settings, prefScreen);
    }
}
