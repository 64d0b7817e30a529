/*
 * Accepts files whose name contains pattern, ignoring case. dir is never read, and pattern must
 * not be null.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class NameContainsFilter implements FilenameFilter{
	private String pattern;

	public NameContainsFilter(String pattern){
		this.pattern = pattern;
	}
	@Override
	public final boolean accept(File dir, String name) {
		return name.toLowerCase().contains(this.pattern.toLowerCase());
	}

}
