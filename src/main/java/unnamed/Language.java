/*
 * Lists language names as lowercase constants, so valueOf needs the exact name, e.g. "englishuk";
 * ordinals follow declaration order.
 */
package unnamed;

public enum Language
{
	afrikaans,
	czech,
	dutch,
	englishuk,
	englishus, 
	englishko,
	estonian,
	finnish,
	french,
	german,
	hungarian,
	icelandic,
	indonesian,
	italian,
	lithuanian,
	malay,
	polish,
	portuguesebr,
	portuguesept,
	slovak,
	slovenian,
	spanish,
	swahili,
	swedish,
	hinglish,
	romanian,
	albanian,
	croatian,
	tagalog,
	turkish,
	danish,
	uzbeklt,
	norwegian;

	Language()
	{
	}
}
