/*
 * The set of keyboard layouts, one constant per language or script variant.
 */
package unnamed;

public enum KeyboardLayout {
	androidarabic,
	androidbengali,
	androiddevanagari,
	androiddevanew,
	androidgreek,
	androidgujarati,
	androidgurmukhi,
	androidkannada,
	androidkorean,
	androidlatinqwerty,
	androidmalayalam,
	androidodia,
	androidtamil,
	androidtelugu,
	androidurdu,
	androidrussian,
	androidukrainian,
	androiduzbek,
	androidbulgarianph,
	androidbulgarianstd;
}
