/*
 * Accepts file names that start with the given prefix, ignoring case, but rejects names ending
 * with UpdateActivity's ini extension; the activity is held only to look up that extension.
 */
package unnamed;

import com.evsalix.velocity.trial.UpdateActivity;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFilter implements FilenameFilter {

    private UpdateActivity activity;
    private String prefix;

    public PrefixFilter(UpdateActivity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.toLowerCase().startsWith(prefix.toLowerCase())
                && !name.toLowerCase().endsWith(
                UpdateActivity.getIniExtension(activity));
    }
}
