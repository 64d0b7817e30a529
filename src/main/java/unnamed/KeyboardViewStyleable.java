/*
 * Holds an int array of 25 values and 25 index constants, 0 to 24, each naming one position in
 * that array; e.g. keyTextSize = 2 picks the third value. The constants are positions only, so
 * inserting, removing or reordering array entries shifts what every later name refers to, and the
 * two must be changed together.
 */
package unnamed;

public final class KeyboardViewStyleable
{
	public static final int[] VelocityKeyboardView = {
		0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
		0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
		0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
		0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 
		0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018 };
	public static final int VelocityKeyboardView_keyboardViewStyle 		= 0;
	public static final int VelocityKeyboardView_keyBackground 			= 1;
	public static final int VelocityKeyboardView_keyTextSize 			= 2;
	public static final int VelocityKeyboardView_labelTextSize 			= 3;
	public static final int VelocityKeyboardView_hintTextSize 			= 4;
	public static final int VelocityKeyboardView_latinHintTextSize 		= 5;
	public static final int VelocityKeyboardView_keyTextColor 			= 6;
	public static final int VelocityKeyboardView_modifierKeyTextColor 	= 7;
	public static final int VelocityKeyboardView_keyPreviewLayout 		= 8;
	public static final int VelocityKeyboardView_keyPreviewOffset 		= 9;
	public static final int VelocityKeyboardView_keyPreviewHeight 		= 10;
	public static final int VelocityKeyboardView_keyHysteresisDistance 	= 11;
	public static final int VelocityKeyboardView_verticalCorrection 	= 12;
	public static final int VelocityKeyboardView_popupLayout 			= 13;
	public static final int VelocityKeyboardView_shadowColor 			= 14;
	public static final int VelocityKeyboardView_shadowRadius 			= 15;
	public static final int VelocityKeyboardView_backgroundDimAmount 	= 16;
	public static final int VelocityKeyboardView_keyTextStyle	 		= 17;
	public static final int VelocityKeyboardView_symbolColorScheme 		= 18;
	public static final int VelocityKeyboardView_hintTextColor	 		= 19;
	public static final int VelocityKeyboardView_keyLetterRatio	 		= 20;
	public static final int VelocityKeyboardView_keyLargeLetterRatio	 		= 21;
	public static final int VelocityKeyboardView_keyLabelRatio	 		= 22;
	public static final int VelocityKeyboardView_keyHintLetterRatio		 		= 23;
	/**
	 * 24 is the last valid index; a new array entry would need index 25.
	 */
	public static final int VelocityKeyboardView_keyHintLatinLetterRatio		 		= 24;
}
