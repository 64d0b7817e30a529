/*
 * Lets the user restyle each ThemeElement of a keyboard theme and previews every change live,
 * either on a test keyboard view or on the candidate TextView, before writing it to the "noema2"
 * SharedPreferences. A ViewFlipper holds four screens: child 0 is the element picker, child 1 the
 * background editor, child 2 the HSV/alpha color editor and child 3 the per-corner radius editor.
 * Background elements load a GradientSettings working object into themeSettings, which every
 * slider, checkbox and button changes in place; only the background Save button persists it, and
 * back navigation re-applies stored values to the preview. Text elements and border/gradient
 * colors go through the color editor, whose editMode decides where the composed color goes. Most
 * handlers read currentElement and route through elementOrdinalMap(), which turns enum ordinals
 * into the fixed case numbers 1 to 6 used by every switch.
 */
package com.evsalix.velocity.trial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import unnamed.PositionCallback;
import unnamed.GradientListAdapter;
import unnamed.ParentTouchListener;
import unnamed.KeyboardToggleListener;
import unnamed.GradientDefaults;
import unnamed.GradientSettings;
import unnamed.GradientOrientationDialog;
import unnamed.ThemeElement;
import unnamed.LanguageKeyboard;

public class ThemeCustomizer_MainActivity extends Activity implements PositionCallback, OnClickListener, OnCheckedChangeListener, OnSeekBarChangeListener {

	/**
	 * Static and assigned in onCreate; savePreference and saveIntPreference dereference it, so
	 * neither may run before onCreate has set it.
	 */
	private static SharedPreferences preferences = null;
	/**
	 * Holds the result of requestWindowFeature; the custom title views are only set up when the
	 * window accepted the custom title feature.
	 */
	private boolean hasCustomTitleBar = false;
	private ViewFlipper flipper;
	private LinearLayout widgetPickerLayout;
	private View keyGapLayout;
	
	// candidate
	private TextView candidateView = null;
	private SeekBar cornerSeekBar1, cornerSeekBar2, cornerSeekBar3, cornerSeekBar4;
	private TextView cornerText1, cornerText2, cornerText3, cornerText4;
	private ImageView cornerPreview;
	
	// common theme controls
	private ScrollView backgroundScroll;
	private ListView gradientList;
	private GradientListAdapter gradientAdapter;
	private ImageButton addGradientColorButton;
	private ImageButton gradientOrientationButton;
	private ImageButton borderColorButton;
	private SeekBar borderThicknessBar;
	private TextView borderThicknessText;
	private TextView cornerRadiusLabel;
	private SeekBar cornerRadiusBar;
	private TextView cornerRadiusText;
	private CheckBox strokeCheckBox;
	private SeekBar strokeLengthBar;
	private TextView strokeLengthText;
	private SeekBar strokeGapBar;
	private TextView strokeGapText;
	private SeekBar keyGapBar;
	private TextView keyGapText;
	private View strokeContainer;
	private Button saveBgButton;
	private Button resetBgButton;

	
	// edit color controls
	private final int hueColors[] = new int[360];
	private ThemeCustomizer_VerticalSeekbar hueBar;
	private ThemeCustomizer_ColorPickerGrid colorPickerGrid;
	private SeekBar alphaBar;
	private TextView alphaText;
	private Button saveColorButton;
	private Button resetColorButton;
	/**
	 * Working copy of the gradient colors in editMode 2, so live previews do not touch
	 * themeSettings until the color is saved.
	 */
	private ArrayList gradientColors;
	
	// editing status
	private float hue;
	private float saturation;
	private float value;
	private int alpha;
	/**
	 * Color the editor opened with; the reset button reopens the editor with it.
	 */
	private int savedColor;
	/**
	 * 0 = element's own color, 1 = border color, 2 = gradient entry; chooses the preview target in
	 * updateEditedColor and the save target in onClick.
	 */
	private int editMode;
	/**
	 * Gradient index being edited, equal to the list size when adding a new entry, and -1 in modes
	 * 0 and 1 where it is unused.
	 */
	private int savedColorIndex;
	/**
	 * Shown after the element name in the title bar in editMode 1.
	 */
	private String currentLabel;
	/**
	 * Set when a picker item is clicked and set back to null when back navigation returns to the
	 * picker; the seek bar, checkbox, color and back handlers index elementOrdinalMap() with its
	 * ordinal.
	 */
	private ThemeElement currentElement;
	
	
	private Keyboard qwertyKeyboard, smallKeyboard;
	private ThemeCustomizer_TestKeyboardView testKeyboardView = null;
	
	/**
	 * Starts as the candidate background settings loaded by loadCandidateTheme in onCreate, and is
	 * replaced whenever a background element is picked.
	 */
	private GradientSettings themeSettings = null;

	/**
	 * Static accessors hand this activity's private state to other code that holds a reference to
	 * it.
	 */
	public static ThemeElement getCurrentElement(ThemeCustomizer_MainActivity activity){
		return activity.currentElement;
	}
	
	public static ImageButton getGradientOrientationButton(ThemeCustomizer_MainActivity activity){
		return activity.gradientOrientationButton;
	}
	
	public static ScrollView getBackgroundScroll(ThemeCustomizer_MainActivity activity){
		return activity.backgroundScroll;
	}
	
	public static ThemeCustomizer_TestKeyboardView getTestKeyboardView(ThemeCustomizer_MainActivity activity){
		return activity.testKeyboardView;
	}
	
	public static Keyboard getQwertyKeyboard(ThemeCustomizer_MainActivity activity){
		return activity.qwertyKeyboard;
	}
	
	public static Keyboard getSmallKeyboard(ThemeCustomizer_MainActivity activity){
		return activity.smallKeyboard;
	}
	
	public static GradientSettings getThemeSettings(ThemeCustomizer_MainActivity activity){
		return activity.themeSettings;
	}
	
	/**
	 * Appends ";" after each entry, so ["-1","-16777216"] becomes "-1;-16777216;" and an empty
	 * list becomes ""; this is the format saved under the "_Gradient" key.
	 */
	public static String toColorString(List<String> elements){
		StringBuilder sb = new StringBuilder();
		int size = elements.size();
		for(int i=0; i<size; i++){
			sb.append(elements.get(i)).append(";");
		}
		return sb.toString();
	}
	
	/**
	 * Same ";"-terminated format as toColorString; used to pass gradient colors to the test
	 * keyboard view's createDrawable.
	 */
	private static String joinColors(List<String> elements){
		StringBuilder sb = new StringBuilder();
		int size = elements.size();
		for(int i=0; i < size; i++){
			sb.append(elements.get(i)).append(";");
		}
		return sb.toString();
	}
	
	/**
	 * commit() writes synchronously, so each value is stored before the next line runs.
	 */
	private static void savePreference(String key, String value){
		preferences.edit().putString(key, value).commit();
	}
	
	/**
	 * Any key containing "Text" also records the ThemeCustomized marker; for example, saving
	 * "KeyPrimaryText_Color" stores "Key_Primary_Text_Color", because the marker uses the enum
	 * name with its underscores kept.
	 */
	private void saveIntPreference(String key, int value){
		preferences.edit().putInt(key, value).commit();
		if(key.contains("Text")) savePreference("ThemeCustomized", currentElement.name() + "_Color");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("noema2", Context.MODE_PRIVATE);
		// A marker left unread (no custom keyboard running) would hide the next save of that element.
		savePreference("ThemeCustomized", "");
		// requestWindowFeature must be called before setContentView; after content is set the call
		// is not allowed.
		hasCustomTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.themecustomizer_mainlayout);
		
		String titleText = getText(R.string.themecustomizer).toString();
		// In a freshly created activity currentElement has not been assigned yet, so the title
		// stays the string resource.
		if(currentElement != null){
			titleText = currentElement.name().replace("_", " ");
		}
		if(hasCustomTitleBar){
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
			((ImageView) findViewById(R.id.titlebar_image)).setImageResource(R.drawable.velocity_icon);
			((TextView)findViewById(R.id.titlebar_text)).setText(titleText);
		}
		
		flipper = (ViewFlipper)findViewById(R.id.themecust_viewflipper);
		widgetPickerLayout = (LinearLayout)findViewById(R.id.themecustomizer_widgetpicker_layout);
		// One picker row per ThemeElement; the enum value is stored as the name view's tag, and
		// all rows share one view id, so onClick tells them apart only by the tag.
		for(ThemeElement ele : ThemeElement.values()){
			View item = getLayoutInflater().inflate(R.layout.themecustomizer_widgetpicker_item, null);
			TextView name = (TextView)item.findViewById(R.id.themecustomizer_widgetpicker_item_name);
			name.setText(ele.name().replace('_', ' '));
			name.setTag(ele);
			name.setOnClickListener(this);
			widgetPickerLayout.addView(item);
		}
		
		// Background Editor sliding panel
		backgroundScroll = (ScrollView)findViewById(R.id.sv_themecustbglayout);
		gradientList = (ListView) findViewById(R.id.lv_gradcolors);
		gradientList.setOnTouchListener(new ParentTouchListener(this));
		addGradientColorButton = (ImageButton) backgroundScroll.findViewById(R.id.imgbtn_addgradcolor);
		addGradientColorButton.setOnClickListener(this);
		gradientOrientationButton = (ImageButton) findViewById(R.id.themecustomizer_bgdetails_imgbtn_gradorientation);
		gradientOrientationButton.setOnClickListener(this);
		borderColorButton = (ImageButton) findViewById(R.id.ib_bordercolor);
		borderColorButton.setOnClickListener(this);
		borderThicknessBar = (SeekBar) backgroundScroll.findViewById(R.id.sb_borderthickness);
		borderThicknessBar.setOnSeekBarChangeListener(this);
		borderThicknessText = (TextView) findViewById(R.id.txt_borderthickness);
		cornerRadiusLabel = (TextView)findViewById(R.id.lbl_cornerradius);
		cornerRadiusLabel.setOnClickListener(this);
		cornerRadiusBar = (SeekBar)backgroundScroll.findViewById(R.id.sb_cornerradius);
		cornerRadiusBar.setOnSeekBarChangeListener(this);
		cornerRadiusText = (TextView) backgroundScroll.findViewById(R.id.txt_cornerradius);
		keyGapLayout = backgroundScroll.findViewById(R.id.themecustlayout_keygap);
		keyGapBar = (SeekBar)backgroundScroll.findViewById(R.id.sb_keygap);
		keyGapBar.setOnSeekBarChangeListener(this);
		keyGapText = (TextView) backgroundScroll.findViewById(R.id.txt_keygap);
		strokeCheckBox = (CheckBox)findViewById(R.id.cb_stroke);
		strokeCheckBox.setOnCheckedChangeListener(this);
		strokeContainer = findViewById(R.id.rlyt_strokecontainer);
		strokeContainer.setVisibility(View.GONE);
		strokeLengthBar = (SeekBar)backgroundScroll.findViewById(R.id.sb_strokelen);
		strokeLengthBar.setOnSeekBarChangeListener(this);
		strokeLengthText = (TextView) backgroundScroll.findViewById(R.id.txt_strokelen);
		strokeGapBar = (SeekBar)backgroundScroll.findViewById(R.id.sb_strokegap);
		strokeGapBar.setOnSeekBarChangeListener(this);
		strokeGapText = (TextView) backgroundScroll.findViewById(R.id.txt_strokegap);
		saveBgButton = (Button)backgroundScroll.findViewById(R.id.btn_bgsave);
		saveBgButton.setOnClickListener(this);
		resetBgButton = (Button)backgroundScroll.findViewById(R.id.btn_bgreset);
		resetBgButton.setOnClickListener(this);
		
		
		// Setup the HUE bar 
		hueBar = (ThemeCustomizer_VerticalSeekbar)findViewById(R.id.huebar);
		// Saturation and value stay at 1 while h runs from 0 to 359, filling hueColors with the
		// pure hue colors.
		final float hsv[] = new float[]{0.0f, 1.0f, 1.0f};
		int col = 0;
		for(float h=0; h<360; h+=1f,col++){
			hsv[0] = h;
			hueColors[col] = Color.HSVToColor(hsv);
		}
		// Max 359 makes every progress value a valid hueColors index, so progress 120 maps
		// straight to the color at 120 degrees.
		hueBar.setMax(hueColors.length-1);
		hueBar.setProgressDrawable(new GradientDrawable(Orientation.LEFT_RIGHT, hueColors));
		hueBar.setProgress(0);
		hueBar.setOnSeekBarChangeListener(this);
		
		// setup color 2 parameter picker plane
		colorPickerGrid = (ThemeCustomizer_ColorPickerGrid)findViewById(R.id.mycolorpickergrid);
		// The grid reports saturation and value through onPositionChanged on this activity; the
		// hue bar is passed to it as resize listener.
		colorPickerGrid.setChangeListener(this);
		colorPickerGrid.setResizeListener(hueBar);
		
		
		// set up alpha bar
		alphaBar = (SeekBar)findViewById(R.id.sb_alpha);
		// Progress 0 to 255 is used directly as the alpha channel.
		alphaBar.setMax(255);
		alphaBar.setOnSeekBarChangeListener(this);
		alphaText = (TextView)findViewById(R.id.tv_alpha);
		
		saveColorButton = (Button) findViewById(R.id.btn_saveclr);
		saveColorButton.setOnClickListener(this);
		resetColorButton = (Button) findViewById(R.id.btn_resetclr);
		resetColorButton.setOnClickListener(this);
		
		gradientColors = new ArrayList();
		
		// create keyboards
		qwertyKeyboard = new LanguageKeyboard(this, R.xml.customtheme_qwerty);
		smallKeyboard = new LanguageKeyboard(this, R.xml.customtheme_smallkb);
		
		testKeyboardView = (ThemeCustomizer_TestKeyboardView) findViewById(R.id.kv_test);
		// The test view starts with the smaller keyboard; both keyboards stay reachable through
		// the static getters.
		testKeyboardView.setKeyboard(smallKeyboard);
		Button btnKeyboardToggle = (Button)findViewById(R.id.keyboard_down);
		btnKeyboardToggle.setText("\u21E7");
		btnKeyboardToggle.setOnClickListener(new KeyboardToggleListener(this, btnKeyboardToggle));
		
		// setup the candidate view
		candidateView = (TextView) findViewById(R.id.candidateview);
		// Besides styling the candidate view, this assigns themeSettings, so handlers have a
		// settings object before any element is picked.
		loadCandidateTheme();
		
		cornerSeekBar1 = (SeekBar)findViewById(R.id.sb_corner1);
		cornerSeekBar1.setOnSeekBarChangeListener(this);
		cornerSeekBar2 = (SeekBar)findViewById(R.id.sb_corner2);
		cornerSeekBar2.setOnSeekBarChangeListener(this);
		cornerSeekBar3 = (SeekBar)findViewById(R.id.sb_corner3);
		cornerSeekBar3.setOnSeekBarChangeListener(this);
		cornerSeekBar4 = (SeekBar)findViewById(R.id.sb_corner4);
		cornerSeekBar4.setOnSeekBarChangeListener(this);
		
		cornerText1 = (TextView)findViewById(R.id.res_corner1);
		cornerText2 = (TextView)findViewById(R.id.res_corner2);
		cornerText3 = (TextView)findViewById(R.id.res_corner3);
		cornerText4 = (TextView)findViewById(R.id.res_corner4);
		
		cornerPreview = (ImageView) findViewById(R.id.iv_cornerradiitest);
	}
	
	/**
	 * Preference keys drop the underscores from the enum name, so the candidate background is read
	 * from keys starting with "CandidateBackground" and its text color from "CandidateText_Color",
	 * with GradientDefaults.defaultTextColor as fallback.
	 */
	private void loadCandidateTheme(){
		String name = ThemeElement.Candidate_Background.name().replace("_", "");
		
		themeSettings = new GradientSettings(name, preferences);
		
		applyGradient(themeSettings.gradientColors, themeSettings.orientation);

		// Textcolor
		setCandidateTextColor(preferences.getInt(ThemeElement.Candidate_Text.name().replace("_", "")+"_Color", GradientDefaults.defaultTextColor));
	}

	/**
	 * Lazily filled cache behind elementOrdinalMap(); stays null until that method first runs.
	 */
	private static int[] elementOrdinalMap;
	/**
	 * Re-applies the whole themeSettings to the current element: the candidate background gets a
	 * new TextView background, and every other element has its drawable rebuilt on the test
	 * keyboard view.
	 */
	private void applyThemeToKeyboard(){
		switch(elementOrdinalMap()[currentElement.ordinal()]){
		case 5: //ThemeElement.Candidate_Background
			applyGradient(themeSettings.gradientColors, themeSettings.orientation);
			break;
		default:
			testKeyboardView.createDrawable(
					currentElement, 
					joinColors(themeSettings.gradientColors), 
					themeSettings.orientation, 
					themeSettings.borderColor, 
					themeSettings.borderWidth,
					themeSettings.cornerRadius,
					themeSettings.cornerRadii,
					themeSettings.strokeEnabled,
					themeSettings.strokeLength,
					themeSettings.strokeGap);
		}
	}
	   
	/**
	 * Entries are decimal int strings such as those written by String.valueOf(color). A single
	 * entry is copied into both slots, so ["-16777216"] gives {-16777216, -16777216} and a solid
	 * fill, because GradientDrawable needs two colors; the list needs at least one entry, which
	 * gradient deletion keeps.
	 */
	public final void applyGradient(List<String> colorArgs, Orientation orientation){
		final int len = colorArgs.size();
		final int[] colors = new int[(len > 1) ? len : 2];
		int i=0;
		for(; i<len; i++){
			colors[i] = Integer.parseInt(colorArgs.get(i));
		}
		for(; i<2; i++){
			colors[i] = Integer.parseInt(colorArgs.get(0));
		}
		
		GradientDrawable drawable = new GradientDrawable(orientation, colors);
        // setBackground exists only from Jelly Bean on; older releases use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) candidateView.setBackgroundDrawable(drawable);
        else candidateView.setBackground(drawable);
        // Border and corners come from themeSettings, not from the arguments, so a mode-2 preview
        // shows the working colors with the stored border. These two calls cast the background
        // that was just set, so they must come after it.
        final GradientSettings settings = themeSettings;
        applyBorderStroke(settings.borderWidth, settings.borderColor, settings.strokeEnabled, settings.strokeLength, settings.strokeGap);
        applyCornerRadii(settings.cornerRadius, settings.cornerRadii);
	}
	   
	/**
	 * Casts the candidate background, so it only works once applyGradient has installed a
	 * GradientDrawable; with stroke enabled the border is dashed by strokeLen and strokeGap,
	 * otherwise solid.
	 */
	private void applyBorderStroke(int borderThickness, int borderColor, boolean hasStroke, int strokeLen, int strokeGap){
		GradientDrawable drawable = (GradientDrawable) candidateView.getBackground();
		if(hasStroke) drawable.setStroke(borderThickness, borderColor, strokeLen, strokeGap);
		else drawable.setStroke(borderThickness, borderColor);
	}
	
	/**
	 * A non-zero single radius wins and the eight-value array is ignored; a radius of 0 means the
	 * per-corner array is in use.
	 */
	private void applyCornerRadii(int cornerRadius, float[] cornerRadii){
		GradientDrawable drawable = (GradientDrawable) candidateView.getBackground();
		if(cornerRadius != 0) {
			drawable.setCornerRadius(cornerRadius);
		}
		else {
			drawable.setCornerRadii(cornerRadii);
		}
	}
	
	private void setCandidateTextColor(int color){
		candidateView.setTextColor(color);
	}
	
	private void refreshThemeControls(){
		
		// The icon is found by name, so TOP_BOTTOM looks up drawable
		// "gradientorientation_top_bottom"; each Orientation value needs a drawable named this
		// way.
		int orientationDrawableId = getResources().getIdentifier("gradientorientation_"+themeSettings.orientation.name().toLowerCase(), "drawable", getPackageName());
		gradientOrientationButton.setImageDrawable(getResources().getDrawable(orientationDrawableId));
		// Orientation only matters with two or more colors, so the button is hidden for a single
		// color.
		gradientOrientationButton.setVisibility(themeSettings.gradientColors.size() > 1 ? View.VISIBLE :  View.GONE);
		gradientAdapter = new GradientListAdapter(this, themeSettings.gradientColors, this); 
		gradientList.setAdapter(gradientAdapter);
		fitListViewHeight(gradientList);
		
		GradientDrawable drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{themeSettings.borderColor, themeSettings.borderColor});
		borderColorButton.setImageDrawable(drawable);
		// A changed progress makes onProgressChanged run with fromUser false, which copies the
		// value back into themeSettings and its label without touching the preview. A changed
		// checkbox state, however, triggers onCheckedChanged, which does preview.
		borderThicknessBar.setProgress(themeSettings.borderWidth);
		cornerRadiusBar.setProgress(themeSettings.cornerRadius);
		strokeCheckBox.setChecked(themeSettings.strokeEnabled);
		strokeLengthBar.setProgress(themeSettings.strokeLength);
		strokeGapBar.setProgress(themeSettings.strokeGap);
		keyGapBar.setProgress(themeSettings.keyGap);
		// Even indices are the X radii of top-left, top-right, bottom-right and bottom-left in
		// GradientDrawable's eight-value order. A changed bar writes its value into both the X and
		// Y slots of that corner.
		cornerSeekBar1.setProgress((int)themeSettings.cornerRadii[0]);
		cornerSeekBar2.setProgress((int)themeSettings.cornerRadii[2]);
		cornerSeekBar3.setProgress((int)themeSettings.cornerRadii[4]);
		cornerSeekBar4.setProgress((int)themeSettings.cornerRadii[6]);
		
		// Show corner radii
		if(themeSettings.cornerRadius == 0) updateCornerPreview(true);
	}
	
	/**
	 * mode 0 edits an element's own color, 1 edits the border color, and 2 edits gradient entry
	 * gradientIndex; an index equal to the list size means a new entry. In mode 2 the working list
	 * is a copy of the settings' gradient, so live previews never change themeSettings until Save.
	 */
	private void setEditedColor(int color, int mode, int gradientIndex){
		if(mode == 2){
			gradientColors.clear();
			gradientColors.addAll(themeSettings.gradientColors);
		}
		
		// Mode and index are stored before the bars are moved, because setProgress fires
		// onProgressChanged, whose updateEditedColor relies on editMode and savedColorIndex being
		// current.
		savedColor = color;
		editMode = mode;
		savedColorIndex = gradientIndex;
		
		final float hsv[] = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		saturation = hsv[1];
		value = hsv[2];
		// Alpha is taken separately because colorToHSV drops it.
		alpha = Color.alpha(color);
		alphaBar.setProgress(alpha);
		alphaText.setText(String.valueOf(alpha));
		
		// The cast truncates, so a hue of 200.7 puts the bar at 200; if the progress changes, the
		// bar's listener resets hue from hueColors[200].
		hueBar.setProgress((int)hue);
		colorPickerGrid.setColorPicker(hue, saturation, value);
		
		TextView titleBar = (TextView) findViewById(R.id.titlebar_text);
		switch(mode){
		case 0:
			titleBar.setText(currentElement.name().replace("_", " "));
			break;
		case 1:
			// Mode 1 titles the screen with currentLabel; mode 2 shows the gradient position
			// counted from 1, so index 0 appears as "Color[1]".
			titleBar.setText(currentElement.name().replace("_", "")+": "+currentLabel);
			break;
		case 2:
			titleBar.setText(currentElement.name().replace("_", "")+": Color["+String.valueOf(gradientIndex+1)+"]");
			break;
		}
		// Child 2 is the color editor. The final updateEditedColor previews the starting color,
		// and in mode 2 with an index equal to the list size it appends the new entry to the
		// working list.
		flipper.setDisplayedChild(2);
		
		updateEditedColor();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		final int id = seekBar.getId();
		switch(id){
		case R.id.huebar:
			// from hue seekbar
			float hsv[] = new float[3];
			// Hue is read back through the table instead of being taken as progress, so it matches
			// the bar's drawn color exactly.
			Color.colorToHSV(hueColors[progress], hsv);
			hue = hsv[0];
			colorPickerGrid.setHue(hsv[0]);
			// redraw sample block with new hue
			updateEditedColor();
			break;
		case R.id.sb_alpha:
			alpha = progress;
			alphaText.setText(String.valueOf(alpha));
			updateEditedColor();
			break;
		case R.id.sb_borderthickness:
			themeSettings.borderWidth = progress;
			borderThicknessText.setText(String.valueOf(progress));
			if(fromUser) {
				switch(elementOrdinalMap()[currentElement.ordinal()]){
				case 5: //ThemeElement.Candidate_Background
					applyBorderStroke(themeSettings.borderWidth, themeSettings.borderColor, themeSettings.strokeEnabled, themeSettings.strokeLength, themeSettings.strokeGap);
					break;
				default:
					testKeyboardView.setElementStroke(
							currentElement, 
							themeSettings.borderColor, 
							themeSettings.borderWidth,
							themeSettings.strokeEnabled,
							themeSettings.strokeLength,
							themeSettings.strokeGap);
				}
			}
			break;
		case R.id.sb_cornerradius:
			themeSettings.cornerRadius = progress;
			cornerRadiusText.setText(String.valueOf(progress));
			if(fromUser) {
				// update float cornerRadii[8] values also
				for(int i=0; i<8; i++) themeSettings.cornerRadii[i] = progress;
				switch(elementOrdinalMap()[currentElement.ordinal()]){
				case 5: //ThemeElement.Candidate_Background
					applyCornerRadii(themeSettings.cornerRadius, themeSettings.cornerRadii);
					break;
				default:
					testKeyboardView.setElementCornerRadius(currentElement, themeSettings.cornerRadius, themeSettings.cornerRadii);
				}
			}
			break;
		case R.id.sb_keygap:
			themeSettings.keyGap = progress;
			keyGapText.setText(String.valueOf(progress));
			if(fromUser) testKeyboardView.setKeyGap(progress);
			break;
		case R.id.sb_strokelen:
			themeSettings.strokeLength = progress;
			strokeLengthText.setText(String.valueOf(progress));
			if(fromUser) {
				switch(elementOrdinalMap()[currentElement.ordinal()]){
				case 5: //ThemeElement.Candidate_Background
					applyBorderStroke(themeSettings.borderWidth, themeSettings.borderColor, themeSettings.strokeEnabled, themeSettings.strokeLength, themeSettings.strokeGap);
					break;
				default:
					testKeyboardView.setElementStroke(
							currentElement, 
							themeSettings.borderColor, 
							themeSettings.borderWidth,
							themeSettings.strokeEnabled,
							themeSettings.strokeLength,
							themeSettings.strokeGap);
				}
			}
			break;
		case R.id.sb_strokegap:
			themeSettings.strokeGap = progress;
			strokeGapText.setText(String.valueOf(progress));
			if(fromUser) {
				switch(elementOrdinalMap()[currentElement.ordinal()]){
				case 5: //ThemeElement.Candidate_Background
					applyBorderStroke(themeSettings.borderWidth, themeSettings.borderColor, themeSettings.strokeEnabled, themeSettings.strokeLength, themeSettings.strokeGap);
					break;
				default:
					testKeyboardView.setElementStroke(
							currentElement, 
							themeSettings.borderColor, 
							themeSettings.borderWidth,
							themeSettings.strokeEnabled,
							themeSettings.strokeLength,
							themeSettings.strokeGap);
				}
			}
			break;
		case R.id.sb_corner1:
			// from corner seekbar fields
			themeSettings.cornerRadii[0] = 
			themeSettings.cornerRadii[1] = progress;
			cornerText1.setText(String.valueOf(themeSettings.cornerRadii[0]));
			// The preview and target only change on user moves; programmatic progress changes just
			// update the array and label.
			updateCornerPreview(fromUser);
			break;
		case R.id.sb_corner2:
			// from corner seekbar fields
			themeSettings.cornerRadii[2] = 
			themeSettings.cornerRadii[3] = progress;
			cornerText2.setText(String.valueOf(themeSettings.cornerRadii[2]));
			updateCornerPreview(fromUser);
			break;
		case R.id.sb_corner3:
			// from corner seekbar fields
			themeSettings.cornerRadii[4] = 
			themeSettings.cornerRadii[5] = progress;
			cornerText3.setText(String.valueOf(themeSettings.cornerRadii[4]));
			updateCornerPreview(fromUser);
			break;
		case R.id.sb_corner4:
			// from corner seekbar fields
			themeSettings.cornerRadii[6] = 
			themeSettings.cornerRadii[7] = progress;
			cornerText4.setText(String.valueOf(themeSettings.cornerRadii[6]));
			updateCornerPreview(fromUser);
			break;
		}
	}
	
	/**
	 * Draws a fixed two-color sample with a 2 px stroke using the current radii, applies the same
	 * radii to the real target, then zeroes cornerRadiusBar. The zeroing fires onProgressChanged
	 * with fromUser false, which sets themeSettings.cornerRadius to 0 so that applyCornerRadii and
	 * the saved values use the per-corner array.
	 */
	private void updateCornerPreview(boolean userSet){
		if(userSet){
			GradientDrawable drawable = new GradientDrawable(themeSettings.orientation, new int[]{0xFFFF00FF, 0xFF0000FF});
			drawable.setStroke(2, 0xFF00FFFF);
			drawable.setCornerRadii(themeSettings.cornerRadii);
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) cornerPreview.setBackgroundDrawable(drawable);
	        else cornerPreview.setBackground(drawable);
	        switch(elementOrdinalMap()[currentElement.ordinal()]){
	        case 5: //ThemeElement.Candidate_Background
	        	GradientDrawable cand = (GradientDrawable) candidateView.getBackground();
	        	cand.setCornerRadii(themeSettings.cornerRadii);
	        	break;
	        default:
				testKeyboardView.setElementCornerRadius(currentElement, 0, themeSettings.cornerRadii);
	        }
	        cornerRadiusBar.setProgress(0);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		themeSettings.strokeEnabled = isChecked;
		if(isChecked) strokeContainer.setVisibility(View.VISIBLE);
		else strokeContainer.setVisibility(View.GONE);
		switch(elementOrdinalMap()[currentElement.ordinal()]){
		case 5: //ThemeElement.Candidate_Background
			applyBorderStroke(themeSettings.borderWidth, themeSettings.borderColor, themeSettings.strokeEnabled, themeSettings.strokeLength, themeSettings.strokeGap);
			break;
		default:
			testKeyboardView.setElementStroke(
					currentElement, 
					themeSettings.borderColor, 
					themeSettings.borderWidth,
					themeSettings.strokeEnabled,
					themeSettings.strokeLength,
					themeSettings.strokeGap);
		}
	}
	
	/**
	 * Created on first use and reused for later opens.
	 */
	private GradientOrientationDialog orientationDialog = null;
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imgbtn_addgradcolor:
			currentLabel = "Gradient";
			// An index equal to the current size tells setEditedColor and the save path to append
			// rather than replace; black is the starting color.
			setEditedColor(Color.BLACK, 2, themeSettings.gradientColors.size());
			break;
		case R.id.themecustomizer_bgdetails_imgbtn_gradorientation:
			if(orientationDialog == null) orientationDialog = new GradientOrientationDialog(this, this);
			orientationDialog.show();
			break;
		case R.id.ib_bordercolor:
			currentLabel = "Border Color";
			setEditedColor(themeSettings.borderColor, 1, -1);
			break;
		case R.id.lbl_cornerradius:
			// The corner bars are synced from themeSettings before child 3 is shown; passing false
			// keeps updateCornerPreview from redrawing or zeroing the single radius until the user
			// moves a bar.
			cornerSeekBar1.setProgress((int)themeSettings.cornerRadii[0]);
			cornerSeekBar2.setProgress((int)themeSettings.cornerRadii[2]);
			cornerSeekBar3.setProgress((int)themeSettings.cornerRadii[4]);
			cornerSeekBar4.setProgress((int)themeSettings.cornerRadii[6]);
			updateCornerPreview(false);
			flipper.setDisplayedChild(3);
			break;
		case R.id.btn_bgsave:
			// Keys are the element name without underscores plus a suffix, e.g.
			// "KeyBackground_BorderWidth". None of these keys contain "Text", so saveIntPreference
			// writes no marker here.
			savePreference(currentElement.name().replace("_", "")+"_Gradient", toColorString(themeSettings.gradientColors));
			// gradient orientation
			savePreference(currentElement.name().replace("_", "")+"_GradientOrientation", themeSettings.orientation.name());
			// border color
			saveIntPreference(currentElement.name().replace("_", "")+"_BorderColor", themeSettings.borderColor);
			// border thickness
			saveIntPreference(currentElement.name().replace("_", "")+"_BorderWidth", themeSettings.borderWidth);
			// key gap
			saveIntPreference(currentElement.name().replace("_", "")+"_KeyGap", themeSettings.keyGap);
			// corner radius
			saveIntPreference(currentElement.name().replace("_", "")+"_CornerRadiusMain", themeSettings.cornerRadius);
			// check if stroke is to be drawn
			preferences.edit().putBoolean(currentElement.name().replace("_", "")+"_ChkStroke", themeSettings.strokeEnabled).commit();
			// stroke length
			saveIntPreference(currentElement.name().replace("_", "")+"_StrokeLen", themeSettings.strokeLength);
			// stroke gap
			saveIntPreference(currentElement.name().replace("_", "")+"_StrokeGap", themeSettings.strokeGap);
			
			// Eight radii are stored as ";"-terminated floats, e.g.
			// "8.0;8.0;0.0;0.0;0.0;0.0;0.0;0.0;".
			StringBuilder radiiSb = new StringBuilder();
			for(int i=0; i<8; i++) radiiSb.append(String.valueOf(themeSettings.cornerRadii[i])).append(";");
			savePreference(currentElement.name().replace("_", "")+"_CornerRadii", radiiSb.toString());
			// The marker, the enum name with underscores kept, is written after every setting it
			// refers to has been committed.
			savePreference("ThemeCustomized", currentElement.name());
			// From child 1 this returns to the picker, re-applies the preview and clears
			// currentElement.
			onBackPressed();
			break;
		case R.id.btn_bgreset:
			// The controls and preview are refreshed from the reset settings; nothing is written
			// to preferences until Save.
			themeSettings.reset();
			refreshThemeControls();
			applyThemeToKeyboard();
			break;
		case R.id.btn_saveclr:
			
			// Same composition as updateEditedColor, so the saved color is the one last previewed.
			final int color = Color.HSVToColor(alpha, new float[]{hue, saturation, value});
			switch(editMode){
			case 0: // editing main element color
				// Text colors are persisted at once. Every mode-0 element name contains "Text", so
				// saveIntPreference also records the ThemeCustomized marker.
				saveIntPreference(currentElement.name().replace("_", "")+"_Color", color);
				break;
			case 1: // editing border color
				// Border and gradient colors only change themeSettings; they reach preferences
				// only through the background editor's Save.
				themeSettings.borderColor = color;
				GradientDrawable dr = new GradientDrawable(themeSettings.orientation, new int[]{themeSettings.borderColor, themeSettings.borderColor});
				borderColorButton.setImageDrawable(dr);
				break;
			case 2: // gradient color, or add new gradient color
				if(savedColorIndex == themeSettings.gradientColors.size()){
					themeSettings.gradientColors.add(String.valueOf(color));
					if(themeSettings.gradientColors.size() > 1) gradientOrientationButton.setVisibility(View.VISIBLE);
				}
				else themeSettings.gradientColors.set(savedColorIndex, String.valueOf(color));
				gradientAdapter.notifyDataSetChanged();
				fitListViewHeight(gradientList);
				switch(elementOrdinalMap()[currentElement.ordinal()]){
				case 5: //ThemeElement.Candidate_Background
					applyGradient(themeSettings.gradientColors, themeSettings.orientation);
					break;
				default:
					testKeyboardView.createDrawable(
						currentElement, 
						joinColors(themeSettings.gradientColors), 
						themeSettings.orientation, 
						themeSettings.borderColor, 
						themeSettings.borderWidth,
						themeSettings.cornerRadius,
						themeSettings.cornerRadii,
						themeSettings.strokeEnabled,
						themeSettings.strokeLength,
						themeSettings.strokeGap);
				}
				break;
			default:
				// An unknown mode leaves the editor open.
				return;
			}
			onBackPressed();
			break;
		case R.id.btn_resetclr:
			// Reopening the editor with the stored color, mode and index restores the starting
			// color; in mode 2 it also recopies the gradient list, dropping live edits to the
			// working copy.
			switch(editMode){
			case 0: // editing main element color
			case 1: // editing border color
			case 2: // gradient color, or add new gradient color
				setEditedColor(savedColor, editMode, savedColorIndex);
				break;
			}
			setEditedColor(savedColor, editMode, savedColorIndex);
			
			break;
		case R.id.graditem_color:
			// The tag holds the entry's zero-based position in the gradient list.
			int index = (Integer)v.getTag();
			currentLabel = "Color " + String.valueOf(index);
			setEditedColor(Integer.parseInt(themeSettings.gradientColors.get(index)), 2, index);
			break;
		case R.id.graditem_delcolor:
			index = (Integer)v.getTag();
			// At least one gradient color always remains, which applyGradient needs for its get(0)
			// padding.
			if(themeSettings.gradientColors.size() > 1){
				themeSettings.gradientColors.remove(index);
				gradientAdapter.notifyDataSetChanged();
				fitListViewHeight(gradientList);
				if(currentElement == ThemeElement.Candidate_Background) applyGradient(themeSettings.gradientColors, themeSettings.orientation);
				else testKeyboardView.createDrawable(
						currentElement, 
						joinColors(themeSettings.gradientColors), 
						themeSettings.orientation, 
						themeSettings.borderColor, 
						themeSettings.borderWidth,
						themeSettings.cornerRadius,
						themeSettings.cornerRadii,
						themeSettings.strokeEnabled,
						themeSettings.strokeLength,
						themeSettings.strokeGap);
			}
			gradientOrientationButton.setVisibility(themeSettings.gradientColors.size() > 1 ? View.VISIBLE : View.GONE);
			break;
		case R.id.themecustomizer_widgetpicker_item_name:
			// show the editor screen for that element
			ThemeElement ele = (ThemeElement)v.getTag();
			// Text elements (cases 3, 4, 6) go straight to the color editor in mode 0 with their
			// stored or default color; background elements (cases 1, 2, 5) open the background
			// editor.
			switch(elementOrdinalMap()[ele.ordinal()]){
			case 3: // Key Primary Text
			case 4: // Key Secondary Text
			case 6: // Candidate Text
				// edit main element color
				
				currentElement = ele;
				currentLabel = "";
				setEditedColor(preferences.getInt(currentElement.name().replace("_", "")+"_Color", GradientDefaults.defaultTextColor), 0, -1);
				break;
			case 1: // Keyboard Background
			case 2: // Key Background
			case 5: // Candidate Background
				TextView titleBar = (TextView) findViewById(R.id.titlebar_text);
				titleBar.setText(ele.name().replace("_", " "));
				currentElement = ele;
				currentLabel = "";
				switch(elementOrdinalMap()[ele.ordinal()]){
				// Only the keyboard background has a key gap. Its border is limited to 5, against
				// 10 for the others. The limit is set before the stored width reaches the bar, which
				// would clamp it to the previous limit.
				case 1: //ThemeElement.Keyboard_Background
					keyGapLayout.setVisibility(View.VISIBLE);
					borderThicknessBar.setMax(5);
					break;
				default:
				keyGapLayout.setVisibility(View.GONE);
				borderThicknessBar.setMax(10);
				}
				// A new settings object is loaded from preferences for the picked element, so
				// unsaved edits to the previous element are dropped.
				themeSettings = new GradientSettings(currentElement.name().replace("_", ""), preferences);
				refreshThemeControls();
				// The current values are applied to the preview before child 1 is shown.
				applyThemeToKeyboard();
				flipper.setDisplayedChild(1);
				
				break;
			}
			break;
		}
	}
	
	/**
	 * Maps each enum ordinal to the fixed case numbers used across this class: 1
	 * Keyboard_Background, 2 Key_Background, 3 Key_Primary_Text, 4 Key_Secondary_Text, 5
	 * Candidate_Background, 6 Candidate_Text. Slots left 0, such as a constant missing at run
	 * time, fall through to each switch's default branch.
	 */
	static int[] elementOrdinalMap(){
		if(elementOrdinalMap == null){
			elementOrdinalMap = new int[ThemeElement.values().length];
			try {elementOrdinalMap[ThemeElement.Candidate_Background.ordinal()] = 5;} catch(NoSuchFieldError e){}
			try {elementOrdinalMap[ThemeElement.Candidate_Text.ordinal()] = 6;} catch(NoSuchFieldError e){}
			try {elementOrdinalMap[ThemeElement.Key_Background.ordinal()] = 2;} catch(NoSuchFieldError e){}
			try {elementOrdinalMap[ThemeElement.Key_Primary_Text.ordinal()] = 3;} catch(NoSuchFieldError e){}
			try {elementOrdinalMap[ThemeElement.Key_Secondary_Text.ordinal()] = 4;} catch(NoSuchFieldError e){}
			try {elementOrdinalMap[ThemeElement.Keyboard_Background.ordinal()] = 1;} catch(NoSuchFieldError e){}
		}
		return elementOrdinalMap;
	}
	
	@Override
	public void onBackPressed() {
		TextView titleText = (TextView) findViewById(R.id.titlebar_text);
		switch(flipper.getDisplayedChild()){
		case 0: // root -> close activity
			super.onBackPressed();
			break;
		case 1: // background editor -> item picker
			// discard changes
			flipper.setDisplayedChild(0);
			titleText.setText(R.string.themecustomizer);
			// The candidate view is rebuilt from preferences; other elements are re-applied by the
			// test keyboard view.
			switch(elementOrdinalMap()[currentElement.ordinal()]){
			case 5: //ThemeElement.Candidate_Background
				loadCandidateTheme();
				break;
			default:
				testKeyboardView.applyThemeElement(currentElement);
			}
			currentElement = null;
			break;
		case 2: // color editor
			switch(editMode){
			case 0: // editor invoked for main element color -> item picker
				flipper.setDisplayedChild(0);
				titleText.setText(R.string.themecustomizer);
				switch(elementOrdinalMap()[currentElement.ordinal()]){
				case 6: //ThemeElement.Candidate_Text
					// Unsaved text color previews are undone by reading the stored color again.
					setCandidateTextColor(preferences.getInt(currentElement.name().replace("_", "")+"_Color", GradientDefaults.defaultTextColor));
					break;
				default:
					testKeyboardView.applyThemeColor(currentElement);
				}
				currentElement = null;
				break;
			default: // border/gradient color editor -> background editor
				flipper.setDisplayedChild(1);
				titleText.setText(currentElement.name().replaceAll("_", " "));
				currentLabel = "";
				// Re-applies themeSettings, which drops an unsaved mode-2 preview because the
				// working list was only a copy; a saved color is already in themeSettings.
				applyThemeToKeyboard();
				break;
			}
			break;
		case 3: // corner radius preview -> back to background editor
			// Radii set on the corner screen stay in themeSettings; they are persisted only by the
			// background Save.
			flipper.setDisplayedChild(1);
			break;
		}
	}
	
	@Override
	public final void onPositionChanged(float sat, float val) {
		// update edited color
		saturation = sat;
		value = val;
		updateEditedColor();
	}
	
	/**
	 * Composes the color from the four edit fields and previews it on the target chosen by
	 * editMode. In mode 2 it writes into the working gradientColors copy, replacing the entry or
	 * appending at the end.
	 */
	private void updateEditedColor(){
		final int color = Color.HSVToColor(alpha, new float[]{hue, saturation, value});
		switch(editMode){
		case 0: // Set main edited element color
			switch(elementOrdinalMap()[currentElement.ordinal()]){
			case 6: //ThemeElement.Candidate_Text
				setCandidateTextColor(color);
				break;
			default:
				testKeyboardView.setElementColor(currentElement, color);
			}
			break;
		case 1: // Edit border color
			switch(elementOrdinalMap()[currentElement.ordinal()]){
			case 5: //ThemeElement.Candidate_Background
				// The border preview uses the edited color but keeps every other border setting
				// from themeSettings.
				applyBorderStroke(themeSettings.borderWidth, color, themeSettings.strokeEnabled, themeSettings.strokeLength, themeSettings.strokeGap);
				break;
			default:
				testKeyboardView.setElementStroke(
						currentElement, 
						color, 
						themeSettings.borderWidth,
						themeSettings.strokeEnabled,
						themeSettings.strokeLength,
						themeSettings.strokeGap);
			}
			break;
		case 2: // Edit a gradient color/ Add a new gradient color
			// Appending only when the index is past the end means repeated previews of a new entry
			// keep replacing it after the first append, since the index then falls inside the
			// list.
			if(savedColorIndex < gradientColors.size()){
				gradientColors.set(savedColorIndex, String.valueOf(color));
			}
			else{
				gradientColors.add(String.valueOf(color));
			}
			switch(elementOrdinalMap()[currentElement.ordinal()]){
			case 5: //ThemeElement.Candidate_Background
				applyGradient(gradientColors, themeSettings.orientation);
		        break;
			default:
				testKeyboardView.createDrawable(
						currentElement, 
						joinColors(gradientColors),
						themeSettings.orientation, 
						themeSettings.borderColor, 
						themeSettings.borderWidth,
						themeSettings.cornerRadius,
						themeSettings.cornerRadii,
						themeSettings.strokeEnabled,
						themeSettings.strokeLength,
						themeSettings.strokeGap);
			}
			break;
		}
	}

	/**
	 * Sizes the list to its content: the width is the widest item, and the height covers only the
	 * first three items. Dividers are still counted for every gap, plus 10 px, so five 40 px items
	 * with 1 px dividers give 120 + 4 + 10 = 134.
	 */
	private void fitListViewHeight(ListView list) {
	    ListAdapter listAdapter = list.getAdapter();
	    if(listAdapter == null)
	        return;
	    
	    final FrameLayout parent = new FrameLayout(this);
	    View itemView = null;
	    
	    int itemWidth = 0;
	    int height = 0;
	    int len = listAdapter.getCount();
	    for(int i=0; i<len; i++){
	        // The previous view is passed back as convertView so the adapter may reuse it.
	        itemView = listAdapter.getView(i, itemView, parent);
	        // measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural size.
	        itemView.measure(0, 0);
	        int thisWidth = itemView.getMeasuredWidth();
	        if(thisWidth > itemWidth) itemWidth = thisWidth;
	        if(i < 3) height += itemView.getMeasuredHeight(); // we resize to fit 3 items in the list.
	    }
	    ViewGroup.LayoutParams params = list.getLayoutParams();
	    height += list.getDividerHeight() * (len - 1) + 10;
	    params.height = height;
	    params.width = itemWidth;
	    list.setLayoutParams(params);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch(screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
}
