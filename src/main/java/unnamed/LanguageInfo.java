package unnamed;

import java.util.ArrayList;

public final class LanguageInfo
{
	public String name;

	public ArrayList entries;
	public ArrayList suggestions;
	public ArrayList ngrams;

	public boolean enabled;
	public boolean loaded;
	int version;

	/**
	 * A new entry starts with version 1, an empty name, empty lists, and is neither enabled nor
	 * loaded.
	 */
	LanguageInfo()
	{
		version = 1;
		name = "";
		entries = new ArrayList<Object>();
		suggestions = new ArrayList<Object>();
		ngrams = new ArrayList<Object>();
		enabled = false;
		loaded = false;
	}
}
