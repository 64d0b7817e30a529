/*
 * Enumerates settings entries in a fixed order; each option_-prefixed constant starts a group,
 * e.g. option_Themes is followed by Current_Theme and Custom_Theme_Designer. Ordinals follow this
 * order.
 */
package unnamed;

public enum SettingsOption
{
	option_Data_Upload,
	Data_Upload_checkbox,
	
	option_Language_Settings,
	Current_Language,
	Keyboard_Layout,
	Force_Keyboard_Display_checkbox,
	
	Reset_Dictionary, 
	Add_Language,
	Remove_Language,
	
	Auto_Text_Replacement,
	
	option_Features,
	Spellcheck_checkbox,
	Gesture_checkbox,
	
	option_Themes,
	Current_Theme,
	Custom_Theme_Designer,
	
	option_Feedback,
	Sound_checkbox,
	Vibrate_checkbox,
	Popup_checkbox,
	
	option_Backup,
	Backup_Data,
	Restore_Data,
	
	option_Velocity,
	About_Velocity,
	Help,
	KPC_Statistics,
	Share_Velocity,
	Rate_Us,
	Contact_Us
}
