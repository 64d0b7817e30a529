/*
 * Help topics; each constant's name builds its string resource names.
 */
package unnamed;

enum HelpTopic {
	Tips,
	Adding_A_New_Word,
	Custom_Font,
	Troubleshooting;
}
