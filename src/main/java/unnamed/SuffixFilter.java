/*
 * Accepts file names that end with the given suffix, comparing both in lower case, so a ".DIF"
 * file matches the suffix ".dif"; the directory argument is ignored.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class SuffixFilter implements FilenameFilter {

    private String suffix;

    public SuffixFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        String lowercaseName = name.toLowerCase();
        String lowercaseSuffix = suffix.toLowerCase();
        return lowercaseName.endsWith(lowercaseSuffix);
    }
}
