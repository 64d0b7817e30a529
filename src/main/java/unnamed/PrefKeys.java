/*
 * Holds the preference key under which the resize dialog stores the chosen keyboard size index.
 */
package unnamed;

public final class PrefKeys
{
	public static String keyboardSizeKey		= "noema.keyboardsize";

	public PrefKeys()
	{
		
	}
}
