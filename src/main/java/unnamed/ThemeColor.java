/*
 * Named colour themes, plus a Custom_Theme choice.
 */
package unnamed;

public enum ThemeColor {
	Gray,
	Black,
	Ocean_Teal,
	Brilliant_Rose,
	Yellow_Sapphire,
	Dense_Forest,
	White_Smoke,
	Silver,
	Lavender,
	Mint_Green,
	Punch_Red,
	Aqua_Marine,
	Custom_Theme;
}
