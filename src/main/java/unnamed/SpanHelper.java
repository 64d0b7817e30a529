/*
 * Keeps, in one static slot shared by all callers, the spans found in a text from a start offset
 * to its end, and later sets each of them across the whole of a new text. saveSpans replaces the
 * slot, applySpans reads it and clearSpans empties it.
 */
package unnamed;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

public final class SpanHelper
{
	private static Object[] simpleMutableSpans = null;

	public static void saveSpans( CharSequence seq, int chrStart )
	{
		simpleMutableSpans = null;

		if ( seq != null && seq.length() > 0 )
		{
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder(seq, 0, seq.length());
			// getSpans returns every span overlapping the range from chrStart to the end; a null
			// or empty text leaves the slot null.
			simpleMutableSpans = stringBuilder.getSpans( chrStart, stringBuilder.length(), Object.class );
		}
	}

	public static SpannableString applySpans(CharSequence seq)
	{
		SpannableString spanStr = new SpannableString(seq);

		if (simpleMutableSpans != null)
		{
			for (short i = 0; i < simpleMutableSpans.length; i++)
			{
				// Each saved span is set across the full new text with flags 0, whatever range it
				// covered before.
				spanStr.setSpan(simpleMutableSpans[i], 0, spanStr.length(), 0);
			}
		}

		return spanStr;
	}

	public static void clearSpans()
	{
		simpleMutableSpans = null;
	}

	public SpanHelper()
	{
	}
}
