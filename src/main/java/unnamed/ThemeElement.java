/*
 * Theme parts the customizer edits; GradientOrientationDialog redraws only the three background
 * elements.
 */
package unnamed;

public enum ThemeElement {
	Keyboard_Background,
	Key_Background,
	Key_Primary_Text,
	Key_Secondary_Text,
	Candidate_Background,
	Candidate_Text
}
