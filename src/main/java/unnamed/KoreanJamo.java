/*
 * Converts between precomposed Hangul syllables and sequences of compatibility jamo, in both
 * directions. decomposeSyllable splits a syllable by arithmetic on its offset from 44032, and
 * expandCompoundJamo then splits compound vowels and finals into two jamo. compose goes the other
 * way: it scans jamo left to right, places them with choIndex, jungIndex and jongIndex, merges
 * pairs with combineJamo, and packs each syllable in buildSyllable. The switches in
 * decomposeSyllable invert the three index lookups, and combineJamo joins exactly the pairs that
 * expandCompoundJamo splits. Every method is static and keeps no state.
 */
package unnamed;

import java.io.CharArrayWriter;

/**
 * Korean Jamo
 */
public final class KoreanJamo {

	/**
	 * Accepts code points 44032 through 55215 inclusive. decomposeInto and toLowerJamo use it to
	 * choose which characters to split.
	 */
	private static boolean isHangulSyllable(int _charCode) {
		return ((_charCode >= 44032) && (_charCode <= 55215));
	}

	/**
	 * Appends _kor to _target one character at a time. Compatibility jamo in 12592..12684 and all
	 * non-Hangul characters are copied as they are. A syllable is split into jamo only when it is
	 * the last character or the next character is not a syllable, so in a run of syllables only
	 * the last one is split; for example, two syllables followed by a space keep the first whole
	 * and split the second. _target is only appended to and is never cleared.
	 */
	public static void decomposeInto(StringBuilder _target, StringBuilder _kor) {

		for (int i=0; i<_kor.length(); i++) {
			if ((_kor.charAt(i) >= 12592) && (_kor.charAt(i) <= 12684))
				_target.append(_kor.charAt(i));
			else if (isHangulSyllable((int)_kor.charAt(i))) {
				if (((i+1) < _kor.length()) && (isHangulSyllable((int)_kor.charAt(i+ 1))))
					_target.append(_kor.charAt(i));
				else {
					// Yields the initial jamo, then the vowel and the final, with a compound vowel
					// or compound final written as two jamo each.
					StringBuilder jamos = decomposeSyllable(_kor.charAt(i));
					if (jamos != null)
						_target.append(jamos);
				}
			}
			else {
				_target.append(_kor.charAt(i));
			}
		}
	}

	/**
	 * Builds syllables greedily from runs of compatibility jamo: an initial consonant, then a
	 * vowel (merged with a following vowel if they combine), then an optional final (merged with
	 * the next consonant if they combine). A character that cannot start a syllable is copied
	 * unchanged, and an initial with no vowel after it is written alone. The body advances i past
	 * each jamo it consumes, and the loop's ++i then moves to the first unconsumed character. An
	 * empty string gives an empty string.
	 */
	public static String compose(String s) {
		char[] inputSyllables = new char[s.length()];
		s.getChars(0, inputSyllables.length, inputSyllables, 0);

		CharArrayWriter result = new CharArrayWriter();

		// Only slots 0 to 2 are read: they hold the initial, the vowel and the final.
		int[] glyphGroup = new int[] { 0, 0, 0,
				0, 0, 0,
		};

		for (int i = 0, length = inputSyllables.length; i < length; ++i) {

			// Reset for each syllable so that no jamo carries over from the previous one.
			glyphGroup[2] = 0;
			glyphGroup[1] = 0;
			glyphGroup[0] = 0;

			// if input isn't Hangul Compatibility Jamo.

			if ((inputSyllables[i] < 12592) || (inputSyllables[i] > 12686)) {
				result.write(inputSyllables[i]);
				continue;
			}

			// A character with no initial-consonant index, such as a vowel or a compound
			// consonant, is written unchanged.
			if ((inputSyllables[i] < 12593) || (inputSyllables[i] > 12622)
					|| choIndex((char)inputSyllables[i]) == -1) {
				result.write((char)inputSyllables[i]);
				continue;
			}
			glyphGroup[0] = inputSyllables[i];
			// An initial at the very end of the input stays a lone jamo.
			if (i + 1 == inputSyllables.length) {
				result.write(glyphGroup[0]);
				continue;
			}
			// No vowel follows, so buildSyllable with last 1 returns the initial unchanged, and
			// the next iteration handles the following character.
			if ((inputSyllables[i + 1] < 12623) || (inputSyllables[i + 1] > 12643)
					|| jungIndex((char)inputSyllables[i + 1]) == -1) {
				result.write(buildSyllable(glyphGroup, 1));
				continue;
			}
			glyphGroup[1] = inputSyllables[(++i)];
			if (i + 1 == inputSyllables.length) {
				result.write(buildSyllable(glyphGroup, 2));
				continue;
			}
			// A second vowel that combines with the first is taken as one compound vowel; for
			// example, 12631 followed by 12623 becomes 12632.
			int jungJongJamo = combineJamo(inputSyllables[i], inputSyllables[(i + 1)]);
			if (jungJongJamo != 0) {
				glyphGroup[1] = jungJongJamo;
				i++;
				if (i + 1 == inputSyllables.length) {
					result.write(buildSyllable(glyphGroup, 2));
					continue;
				}
			}
			// jongIndex returns 0 for anything that cannot be a final, so the syllable ends here
			// as initial plus vowel. For example, 12593, 12623 followed by a vowel gives cho 0 and
			// jung 0, which is 44032.
			if ((inputSyllables[i + 1] < 12593) || (inputSyllables[i + 1] > 12622)
					|| jongIndex((char)inputSyllables[i + 1]) == 0) {
				result.write(buildSyllable(glyphGroup, 2));
				continue;
			}
			glyphGroup[2] = inputSyllables[(++i)];
			if (i + 1 == inputSyllables.length) {
				result.write(buildSyllable(glyphGroup, 3));
				continue;
			}
			// Checks whether the final and the next consonant form a compound final; for example,
			// 12601 followed by 12593 gives 12602.
			int finalConsonantJamo = combineJamo(inputSyllables[i], inputSyllables[i + 1]);
			if (finalConsonantJamo != 0) {
				// The pair is the last two characters of the input, so the compound final is
				// taken.
				if (i + 2 == inputSyllables.length) {
					glyphGroup[2] = (char)finalConsonantJamo;
					i++;
					result.write(buildSyllable(glyphGroup, 3));
					continue;
				}
				// The compound is also taken when the character after the pair is not a vowel.
				// When a vowel does follow, neither branch runs, the single final is kept, and the
				// second consonant becomes the next initial through the loop's ++i.
				if ((i + 2 < inputSyllables.length)
						&& (jungIndex(inputSyllables[(i + 2)]) == -1)) {
					glyphGroup[2] = (char)finalConsonantJamo;
					i++;
					result.write(buildSyllable(glyphGroup, 3));
					continue;
				}
			}
			// the final consonant starts the next syllable when a vowel follows it
			if ((finalConsonantJamo == 0)
					&& (inputSyllables[(i + 1)] >= 12623)
					&& (inputSyllables[(i + 1)] <= 12643)
					&& (jungIndex((char)inputSyllables[(i + 1)]) != -1)
					&& (choIndex((char)inputSyllables[i]) != -1)) {
				// Stepping back one lets the loop's ++i land on this consonant again, so it starts
				// the next syllable. For example, 12593, 12623, 12593, 12623 gives 44032 twice,
				// not 44033 followed by a lone vowel.
				i--;
				result.write(buildSyllable(glyphGroup, 2));
			} else {
				// For example, 12593, 12623, 12593, 12593 takes this branch at the third jamo,
				// writing 44033; the last 12593 is then written alone.
				result.write(buildSyllable(glyphGroup, 3));
			}
		}

		return new String(result.toCharArray());
	}

	/**
	 * Packs the slot indices as 44032 + cho*588 + jung*28 + jong. last sets how many slots count:
	 * 1 returns the initial jamo unchanged, 2 leaves out the final, 3 adds it, and any other value
	 * gives char 0. All three indices are looked up on every call, but only those that last
	 * selects are used. For example, cho 2, jung 4 and jong 4 give 44032 + 1176 + 112 + 4 = 45324.
	 */
	private static char buildSyllable(int[] glyphGroup, int last) {
		int hangulCharCode = 0;
		int cho = choIndex((char)glyphGroup[0]);
		int jung = jungIndex((char)glyphGroup[1]);
		int jong = jongIndex((char)glyphGroup[2]);

		switch (last) {
			case 1:
				hangulCharCode = glyphGroup[0];
				break;
			case 2:
				hangulCharCode = 44032 + cho * 588 + jung * 28;
				break;
			case 3:
				hangulCharCode = 44032 + cho * 588 + jung * 28 + jong;
		}

		return (char)hangulCharCode;
	}

	// Returns the compound jamo made of the two given jamo, or 0 if they do not combine.
	private static int combineJamo(int first, int second) {
		int combined = 0;
		switch (first) {
			case 12593:
				if (second == 12613)
					combined = 12595;
				break;
			case 12596:
				if (second == 12616)
					combined = 12597;
				else if (second == 12622)
					combined = 12598;
				break;
			case 12601:
				switch (second) {
					case 12593:
						combined = 12602;
						break;
					case 12609:
						combined = 12603;
						break;
					case 12610:
						combined = 12604;
						break;
					case 12613:
						combined = 12605;
						break;
					case 12620:
						combined = 12606;
						break;
					case 12621:
						combined = 12607;
						break;
					case 12622:
						combined = 12608;
				}

				break;
			case 12610:
				if (second == 12613)
					combined = 12612;
				break;
			case 12631:
				if (second == 12623)
					combined = 12632;
				else if (second == 12624)
					combined = 12633;
				else if (second == 12643)
					combined = 12634;
				break;
			case 12636:
				if (second == 12627)
					combined = 12637;
				else if (second == 12628)
					combined = 12638;
				else if (second == 12643)
					combined = 12639;
				break;
			case 12641:
				if (second == 12643)
					combined = 12642;
				break;
			}
		return combined;
	}

	/**
	 * Splits a syllable by arithmetic on its offset from 44032. offset / 588 is the initial index,
	 * (offset % 588) / 28 the vowel index and offset % 28 the final index. The switches below map
	 * each index back to a compatibility jamo. For example, 45324 has offset 1292, which gives cho
	 * 2, jung 4 and jong 4. Each call returns a new builder.
	 */
	private static StringBuilder decomposeSyllable(char _char) {
		int base = 44032;
		int glyphCount = 588;

		StringBuilder jamos = new StringBuilder();

		char syllable = _char;

		int finalConsonantJamo = 0;

		int temp = syllable - base;

		int cho = temp / glyphCount;
		int jung = temp % glyphCount / 28;
		int jong = temp % 28;

		int choJamo = -1;
		switch (cho) {
			case 0:
				choJamo = 12593;
				break;
			case 1:
				choJamo = 12594;
				break;
			case 2:
				choJamo = 12596;
				break;
			case 3:
				choJamo = 12599;
				break;
			case 4:
				choJamo = 12600;
				break;
			case 5:
				choJamo = 12601;
				break;
			case 6:
				choJamo = 12609;
				break;
			case 7:
				choJamo = 12610;
				break;
			case 8:
				choJamo = 12611;
				break;
			case 9:
				choJamo = 12613;
				break;
			case 10:
				choJamo = 12614;
				break;
			case 11:
				choJamo = 12615;
				break;
			case 12:
				choJamo = 12616;
				break;
			case 13:
				choJamo = 12617;
				break;
			case 14:
				choJamo = 12618;
				break;
			case 15:
				choJamo = 12619;
				break;
			case 16:
				choJamo = 12620;
				break;
			case 17:
				choJamo = 12621;
				break;
			case 18:
				choJamo = 12622;
				break;
			default:

				choJamo = -1;
		}

		int jungJamo = -1;
		// Vowel indices map linearly: index n becomes 12623 + n, so 4 becomes 12627.
		if (jung >= 0 && jung <= 20)
			jungJamo = jung + 12623;
		else {
			jungJamo = -1;
		}

		// Final index 0 means the syllable has no final; it falls to the default 0, and nothing is
		// appended for it below.
		switch (jong) {
			case 1:
				finalConsonantJamo = 12593;
				break;
			case 2:
				finalConsonantJamo = 12594;
				break;
			case 3:
				finalConsonantJamo = 12595;
				break;
			case 4:
				finalConsonantJamo = 12596;
				break;
			case 5:
				finalConsonantJamo = 12597;
				break;
			case 6:
				finalConsonantJamo = 12598;
				break;
			case 7:
				finalConsonantJamo = 12599;
				break;
			case 8:
				finalConsonantJamo = 12601;
				break;
			case 9:
				finalConsonantJamo = 12602;
				break;
			case 10:
				finalConsonantJamo = 12603;
				break;
			case 11:
				finalConsonantJamo = 12604;
				break;
			case 12:
				finalConsonantJamo = 12605;
				break;
			case 13:
				finalConsonantJamo = 12606;
				break;
			case 14:
				finalConsonantJamo = 12607;
				break;
			case 15:
				finalConsonantJamo = 12608;
				break;
			case 16:
				finalConsonantJamo = 12609;
				break;
			case 17:
				finalConsonantJamo = 12610;
				break;

			case 18:
				finalConsonantJamo = 12612;
				break;
			case 19:
				finalConsonantJamo = 12613;
				break;
			case 20:
				finalConsonantJamo = 12614;
				break;
			case 21:
				finalConsonantJamo = 12615;
				break;
			case 22:
				finalConsonantJamo = 12616;
				break;
			case 23:
				finalConsonantJamo = 12618;
				break;
			case 24:
				finalConsonantJamo = 12619;
				break;
			case 25:
				finalConsonantJamo = 12620;
				break;
			case 26:
				finalConsonantJamo = 12621;
				break;
			case 27:
				finalConsonantJamo = 12622;
				break;
			default:
				finalConsonantJamo = 0;
		}

		// An initial index outside 0..18 is left out instead of being appended.
		if (choJamo != -1) {
			jamos.append((char)choJamo);
		}

		if (jungJamo != -1) {
			CharArrayWriter buffer = new CharArrayWriter();
			// A compound vowel or final comes out as two jamo; a plain one comes out as itself.
			buffer = expandCompoundJamo(jungJamo);
			jamos.append(buffer.toCharArray());
		}

		if (finalConsonantJamo != 0) {
			CharArrayWriter buffer = new CharArrayWriter();
			buffer = expandCompoundJamo(finalConsonantJamo);
			jamos.append(buffer.toCharArray());
		}

		return jamos;
	}

	/**
	 * Returns a new writer that holds the two jamo of a compound vowel or final, or only _jamo as
	 * a single char when it is not a compound. For example, 12602 yields 12601 and then 12593,
	 * which is the reverse of combineJamo.
	 */
	public static CharArrayWriter expandCompoundJamo(int _jamo) {
		CharArrayWriter buffer = new CharArrayWriter();
		switch (_jamo) {
			case 12595:
				buffer.append('\u3131');
				buffer.append('\u3145');
				break;
			case 12597:
				buffer.append('\u3134');
				buffer.append('\u3148');

				break;
			case 12598:
				buffer.append('\u3134');
				buffer.append('\u314e');

				break;
			case 12602:
				buffer.append('\u3139');
				buffer.append('\u3131');

				break;
			case 12603:
				buffer.append('\u3139');
				buffer.append('\u3141');

				break;
			case 12604:
				buffer.append('\u3139');
				buffer.append('\u3142');

				break;
			case 12605:
				buffer.append('\u3139');
				buffer.append('\u3145');

				break;
			case 12606:
				buffer.append('\u3139');
				buffer.append('\u314c');

				break;
			case 12607:
				buffer.append('\u3139');
				buffer.append('\u314d');

				break;
			case 12608:
				buffer.append('\u3139');
				buffer.append('\u314e');

				break;
			case 12612:
				buffer.append('\u3142');
				buffer.append('\u3145');

				break;
			case 12632:
				buffer.append('\u3157');
				buffer.append('\u314f');

				break;
			case 12633:
				buffer.append('\u3157');
				buffer.append('\u3150');

				break;
			case 12634:
				buffer.append('\u3157');
				buffer.append('\u3163');

				break;
			case 12637:
				buffer.append('\u315c');
				buffer.append('\u3153');

				break;
			case 12638:
				buffer.append('\u315c');
				buffer.append('\u3154');

				break;
			case 12639:
				buffer.append('\u315c');
				buffer.append('\u3163');

				break;
			case 12642:
				buffer.append('\u3161');
				buffer.append('\u3163');

				break;
			default:
				buffer.append((char)_jamo);
		}

		return buffer;
	}

	private static int jongIndex(char _jamo) {
		int index = 0;
		switch (_jamo) {
			case '\u3131':
				index = 1;
				break;
			case '\u3132':
				index = 2;
				break;
			case '\u3133':
				index = 3;
				break;
			case '\u3134':
				index = 4;
				break;
			case '\u3135':
				index = 5;
				break;
			case '\u3136':
				index = 6;
				break;
			case '\u3137':
				index = 7;
				break;
			case '\u3139':
				index = 8;
				break;
			case '\u313a':
				index = 9;
				break;
			case '\u313b':
				index = 10;
				break;
			case '\u313c':
				index = 11;
				break;
			case '\u313d':
				index = 12;
				break;
			case '\u313e':
				index = 13;
				break;
			case '\u313f':
				index = 14;
				break;
			case '\u3140':
				index = 15;
				break;
			case '\u3141':
				index = 16;
				break;
			case '\u3142':
				index = 17;
				break;
			case '\u3144':
				index = 18;
				break;
			case '\u3145':
				index = 19;
				break;
			case '\u3146':
				index = 20;
				break;
			case '\u3147':
				index = 21;
				break;
			case '\u3148':
				index = 22;
				break;
			case '\u314a':
				index = 23;
				break;
			case '\u314b':
				index = 24;
				break;
			case '\u314c':
				index = 25;
				break;
			case '\u314d':
				index = 26;
				break;
			case '\u314e':
				index = 27;
				break;
			default:
				index = 0;
		}
		return index;
	}

	private static int choIndex(char _jamo) {
		int index = -1;
		switch (_jamo) {
			case '\u3131':
				index = 0;
				break;
			case '\u3132':
				index = 1;
				break;
			case '\u3134':
				index = 2;
				break;
			case '\u3137':
				index = 3;
				break;
			case '\u3138':
				index = 4;
				break;
			case '\u3139':
				index = 5;
				break;
			case '\u3141':
				index = 6;
				break;
			case '\u3142':
				index = 7;
				break;
			case '\u3143':
				index = 8;
				break;
			case '\u3145':
				index = 9;
				break;
			case '\u3146':
				index = 10;
				break;
			case '\u3147':
				index = 11;
				break;
			case '\u3148':
				index = 12;
				break;
			case '\u3149':
				index = 13;
				break;
			case '\u314a':
				index = 14;
				break;
			case '\u314b':
				index = 15;
				break;
			case '\u314c':
				index = 16;
				break;
			case '\u314d':
				index = 17;
				break;
			case '\u314e':
				index = 18;
				break;
			default:
				index = -1;
		}
		return index;
	}

	private static int jungIndex(char _jamo) {
		int index = -1;
		switch (_jamo) {
			case '\u314f':
				index = 0;
				break;
			case '\u3150':
				index = 1;
				break;
			case '\u3151':
				index = 2;
				break;
			case '\u3152':
				index = 3;
				break;
			case '\u3153':
				index = 4;
				break;
			case '\u3154':
				index = 5;
				break;
			case '\u3155':
				index = 6;
				break;
			case '\u3156':
				index = 7;
				break;
			case '\u3157':
				index = 8;
				break;
			case '\u3158':
				index = 9;
				break;
			case '\u3159':
				index = 10;
				break;
			case '\u315a':
				index = 11;
				break;
			case '\u315b':
				index = 12;
				break;
			case '\u315c':
				index = 13;
				break;
			case '\u315d':
				index = 14;
				break;
			case '\u315e':
				index = 15;
				break;
			case '\u315f':
				index = 16;
				break;
			case '\u3160':
				index = 17;
				break;
			case '\u3161':
				index = 18;
				break;
			case '\u3162':
				index = 19;
				break;
			case '\u3163':
				index = 20;
				break;
		}
		return index;
	}

	/**
	 * Unlike decomposeInto, this splits every syllable whatever its neighbours are. Only the jamo
	 * strings go through toLowerCase; all other characters are copied unchanged, so uppercase
	 * Latin letters in s are not lowercased.
	 */
	public static String toLowerJamo(String s) {
		StringBuilder builder = new StringBuilder();

		for (int i=0; i<s.length(); i++) {
			if (isHangulSyllable((int)s.charAt(i))) {
				StringBuilder jamos = new StringBuilder();

				jamos = decomposeSyllable(s.charAt(i));
				if (jamos != null)
					builder.append(jamos.toString().toLowerCase());
			} else {
				builder.append(s.charAt(i));
			}
		}

		return builder.toString();
	}
}
