/*
 * Immutable label for one row in the keyboard size dialog.
 */
package unnamed;

public final class SizeOption
{
	public final String label;

	public SizeOption( String text )
	{
		this.label = text;
	}
}
