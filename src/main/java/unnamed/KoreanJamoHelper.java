/*
 * Static wrappers over KoreanJamo. Each call first runs getInstance, which creates one shared
 * KoreanJamo on first use, and then hands off to a static KoreanJamo method.
 */
package unnamed;

public final class KoreanJamoHelper {

    public static KoreanJamo instance = null;

    public static KoreanJamo getInstance() {
        if (instance == null) {
            instance = new KoreanJamo();
        }
        return instance;
    }

				    public static String toJamoLower(String _text) {
					getInstance();
										    return KoreanJamo.toLowerJamo(_text);
				    }

					    public static String composeJamo(String _text) {
						getInstance();
							    return KoreanJamo.compose(_text);
					    }

						    /**
						     * Splits word with decomposeInto, recomposes the jamo, and overwrites
						     * all of word with the result. An empty word is left unchanged.
						     */
						    public static void composeInPlace(StringBuilder word) {
							    getInstance();
					    StringBuilder input = new StringBuilder();
							    KoreanJamo.decomposeInto(input, word);
					    if (input.length() != 0) {
									    String syllable = KoreanJamo.compose(input.toString());

					    if (syllable != null) {
											    word.replace(0, word.length(), syllable);
					    }
					    }
			    }
}
