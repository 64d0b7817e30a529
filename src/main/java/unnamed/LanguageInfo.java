/*
 * Plain record of one language's name, codes, keymaps, layouts and enabled and loaded flags; the
 * constructor starts it empty, disabled, unloaded and at version 1.
 */
package unnamed;

import java.util.ArrayList;

public final class LanguageInfo
{
	public String name;

	public ArrayList languageCodes;
	public ArrayList keymaps;
	public ArrayList layouts;

	public boolean enabled;
	public boolean loaded;
	int version;

	LanguageInfo()
	{
		version = 1;
		name = "";
		languageCodes = new ArrayList<Object>();
		keymaps = new ArrayList<Object>();
		layouts = new ArrayList<Object>();
		enabled = false;
		loaded = false;
	}
}
