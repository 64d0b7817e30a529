/*
 * Implements a keyboard whose keys are all StickyKey instances, remembering the enter key (code
 * 10) and the space key while the layout is parsed. updateEnterKey relabels the enter key for the
 * editor's IME action. drawLanguageIcon and drawEllipsisIcon paint a bitmap onto the space key.
 * Once findShiftKey has found a shift key, the shift methods here replace the base class's shift
 * handling with a three-state model. Heights are rescaled from the layout's key_height dimension
 * to the key height stored in AppSettings.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

import com.evsalix.velocity.trial.R;

/**
 * Keyboard that tracks its enter, space and shift keys, adapts the enter key to the
 * editor's action and draws the active language on the space bar.
 */
public final class LanguageKeyboard extends Keyboard {

	private Key spaceKey; // Used for showing language in spacebar
	private Drawable spaceIcon;
	private Key enterKey;

	/**
	 * Assigned in the character-template constructor and the mode constructor; the first
	 * constructor gets it by delegating.
	 */
	private final Resources resources;

	private SharedPreferences prefs;
	private Context context;

	// Shift states of this keyboard: off, shifted, and locked
	private static final int MAIN_KEYBOARD_SHIFT_STATE_OFF = 0;
	private static final int MAIN_KEYBOARD_SHIFT_STATE_ON = 1;
	private static final int MAIN_KEYBOARD_SHIFT_STATE_LOCKED = 2;
	/**
	 * Used only once shiftKey is set; until then the base class tracks shift.
	 */
	private int shiftState = MAIN_KEYBOARD_SHIFT_STATE_OFF;

	// Vertical touch correction added to touches on the space key
	static int spacebarCorrection;

	private Key shiftKey;
	private Drawable shiftLockedIcon;
	/**
	 * The shift key's icon from the layout, put back when shift turns off.
	 */
	private Drawable savedShiftIcon;
	private Drawable feedbackShiftIcon;


	public LanguageKeyboard(Context context, int xmlLayoutResId) {
		// Delegates with mode 0, which loads the icons and preferences; the two following lines
		// set fields the delegate has already set.
		this(context, xmlLayoutResId, 0);
		this.context = context;
		this.prefs = context.getSharedPreferences("noema2", android.content.Context.MODE_PRIVATE);
	}

	public LanguageKeyboard(Context context , int layoutTemplateResId, CharSequence characters) {
		// Builds the base class's character-template keyboard with 6 columns and no horizontal
		// padding; the space icon is not loaded here, so the space-bar drawing methods need one of
		// the other constructors.
		super(context, layoutTemplateResId, characters,  6,  0);
		resources = context.getResources();
		this.context = context;
		this.prefs = context.getSharedPreferences("noema2", android.content.Context.MODE_PRIVATE);
	}

	public LanguageKeyboard(Context context, int xmlLayoutResId, int modeId) {
		super(context,xmlLayoutResId, modeId);
		this.context = context;
		resources = context.getResources();

		spaceIcon = resources.getDrawable(R.drawable.sym_keyboard_space);

		shiftLockedIcon = resources.getDrawable(R.drawable.sym_keyboard_shift_locked);
		feedbackShiftIcon = resources.getDrawable(R.drawable.sym_keyboard_feedback_shift_locked);
		feedbackShiftIcon.setBounds(0, 0, feedbackShiftIcon.getIntrinsicWidth(), feedbackShiftIcon.getIntrinsicHeight());

		// Static, so the value from the most recently built keyboard applies to the space-key hit
		// test of every StickyKey.
		spacebarCorrection = resources.getDimensionPixelOffset(R.dimen.spacebar_vertical_correction);
		this.prefs = context.getSharedPreferences("noema2", android.content.Context.MODE_PRIVATE);
	}

	@Override
	protected final Key createKeyFromXml (Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		Key key = new StickyKey(res, parent, x, y, parser);
		if (key.codes[0] == 10) enterKey = key;
		if (key.codes[0] == ' ') spaceKey = key;
		return key;
	}

	final void updateEnterKey(Resources res, int imeOptions) {
		int screenLayout = res.getConfiguration().screenLayout;
		if (enterKey != null) {

			// Reset some of the rarely used attributes.
			enterKey.popupCharacters = null;
			enterKey.popupResId = 0;
			enterKey.text = null;

			// The mask keeps the action bits and the no-enter-action flag; when that flag is set
			// the value matches no action case, so it falls to default.
			switch (imeOptions&(EditorInfo.IME_MASK_ACTION|EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
			case EditorInfo.IME_ACTION_GO:
				enterKey.iconPreview = null;
				enterKey.icon = null;
				enterKey.label = res.getText(R.string.label_go_key);
				break;
			case EditorInfo.IME_ACTION_NEXT:
				enterKey.iconPreview = null;
				enterKey.icon = null;
				enterKey.label = res.getText(R.string.label_next_key);
				break;
			case EditorInfo.IME_ACTION_SEARCH:
				enterKey.iconPreview = res.getDrawable(R.drawable.sym_keyboard_feedback_search);
				enterKey.icon = res.getDrawable(R.drawable.sym_keyboard_search);
				enterKey.label = null;
				break;
			case EditorInfo.IME_ACTION_SEND:
				enterKey.iconPreview = null;
				enterKey.icon = null;
				enterKey.label = res.getText(R.string.label_send_key);
				break;
			case EditorInfo.IME_ACTION_DONE:
				enterKey.iconPreview = null;
				enterKey.icon = null;
				enterKey.label = res.getText(R.string.label_done_key);
				break;
			default:
				// Small, normal and large screens get the smiley key with a popup of smiley
				// symbols; other size classes get the plain return icon.
				if ((screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
						|| (screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
						|| (screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
					enterKey.icon = res.getDrawable(R.drawable.enter_smiley);
					enterKey.iconPreview = res.getDrawable(R.drawable.enter_smiley_preview);
					enterKey.popupResId = R.xml.smiley_symbols;
					enterKey.label = null;
				} else {
					enterKey.iconPreview = res.getDrawable(R.drawable.sym_keyboard_feedback_return);
					enterKey.icon = res.getDrawable(R.drawable.sym_keyboard_return);
					enterKey.label = null;
				}
				break;
			}

			// Preview drawables need bounds before they can be drawn; the intrinsic size is used.
			if(enterKey.iconPreview != null)
				enterKey.iconPreview.setBounds(0, 0, enterKey.iconPreview.getIntrinsicWidth(), enterKey.iconPreview.getIntrinsicHeight());
		}
	}

	/**
	 * Acts only when KeyboardManager.activeContextCode is set, and otherwise leaves the icon
	 * unchanged; the bitmap is as wide as the space key and as tall as the space icon.
	 */
	public final void drawLanguageIcon() {
		Key key =spaceKey;
		Resources res=resources;
		if(KeyboardManager.activeContextCode != null){
			String language=KeyboardManager.activeContextCode;
			int w = spaceKey.width;
			int h = spaceIcon.getIntrinsicHeight();
			Bitmap buffer=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(buffer);
			// With Mode.CLEAR the colour value has no effect and every pixel becomes transparent.
			canvas.drawColor(resources.getColor(R.color.latinkeyboard_transparent), Mode.CLEAR);
			Paint paint=new Paint();
			paint.setAntiAlias(true);
			paint.setTextAlign(Align.CENTER);
			paint.setAlpha(255);
			// Text size is the stored key height times the spacebar_text_ratio fraction; e.g. a
			// 100 px key height and a 40% ratio give 40 px.
			int textSize = Math.round(AppSettings.getKeyHeight(prefs, resources) * resources.getFraction(R.dimen.spacebar_text_ratio, 1, 1));
			paint.setTextSize(textSize);
			// Descent is measured before the bold typeface is set; the baseline sits at 60% of the
			// height minus that descent.
			float descent = paint.descent();
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setShadowLayer(2.25f, 0.0f, 0.0f, Color.BLACK);
			paint.setColor(resources.getColor(R.color.latinkeyboard_bar_language_text));
			canvas.drawText(language,  w/2, h*0.6f - descent, paint);

			// Centres the space icon and aligns it to the bottom; e.g. w 300 and an icon 100 wide
			// give padding 100 and bounds 100..200.
			int padding = (w - spaceIcon.getIntrinsicWidth()) / 2;
			int width = spaceIcon.getIntrinsicWidth();
			int height = spaceIcon.getIntrinsicHeight();
			spaceIcon.setBounds(padding, h - height, padding + width, h);
			spaceIcon.clearColorFilter();
			spaceIcon.draw(canvas);
			paint.setTextSize(textSize);
			paint.setColor(resources.getColor(R.color.latinkeyboard_bar_language_text));
			// Places the ellipsis at 92% of the width and 98.7% of the height; e.g. w 300 and h 60
			// give x 276 and y 59 after integer division.
			canvas.drawText("…", w * 92 / 100, h * 987 / 1000, paint);
			paint.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
			// Replaces the key's icon with the new bitmap; the view must redraw the key to show
			// it.
			key.icon=new BitmapDrawable(res,buffer);
		}
	}

	/**
	 * Same bitmap layout without the language text, with the space icon drawn beneath the
	 * ellipsis; text size comes from the space key's own height, not from the stored setting.
	 */
	public final void drawEllipsisIcon() {
		Key key =spaceKey;
		Resources res=resources;
			int w = spaceKey.width;
			int h = spaceIcon.getIntrinsicHeight();
			Bitmap buffer=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(buffer);
			canvas.drawColor(resources.getColor(R.color.latinkeyboard_transparent), Mode.CLEAR);
			 int padding = (w - spaceIcon.getIntrinsicWidth()) / 2;
			 int width = spaceIcon.getIntrinsicWidth();
			 int height = spaceIcon.getIntrinsicHeight();
			 spaceIcon.setBounds(padding, h - height, padding + width, h);
			 spaceIcon.draw(canvas);
			Paint paint=new Paint();
			paint.setAlpha(255);
			paint.setAntiAlias(true);
			paint.setTextAlign(Align.CENTER);
			int textSize =  (int) (spaceKey.height * resources.getFraction(R.dimen.spacebar_text_ratio, 1, 1));
			paint.setTextSize(textSize);
			paint.setColor(resources.getColor(R.color.latinkeyboard_bar_language_text));
			canvas.drawText("…", w * 92 / 100, h * 987 / 1000, paint);
			key.icon=new BitmapDrawable(res,buffer);
	}

	/**
	 * Must run after the layout has been parsed; a locked StickyKey toggles its pressed state on
	 * release. With no shift key, shiftKey stays null and every shift call goes to the base class.
	 */
	final void findShiftKey()
	{
		int id = getShiftKeyIndex();

		if (id >= 0)
		{
			shiftKey = getKeys().get(id);
			if (shiftKey instanceof StickyKey)
				((StickyKey) shiftKey).lock();
			savedShiftIcon = shiftKey.icon;
		}
	}

	/**
	 * Both branches show the locked icon; passing false leaves the state ON with the key not
	 * marked on.
	 */
	public final void setShiftLocked(boolean shiftLocked) {
		if (shiftKey != null) {
			if (shiftLocked) {
				shiftKey.on = true;
				shiftKey.icon = shiftLockedIcon;
				shiftState = MAIN_KEYBOARD_SHIFT_STATE_LOCKED;
			} else {
				shiftKey.on = false;
				shiftKey.icon = shiftLockedIcon;
				shiftState = MAIN_KEYBOARD_SHIFT_STATE_ON;
			}
		}
	}

	public final boolean isShiftLocked() {
		return shiftState == MAIN_KEYBOARD_SHIFT_STATE_LOCKED;
	}

	/**
	 * false always returns to OFF. true only moves OFF to ON, so a
	 * LOCKED state is kept and reported as unchanged.
	 */
	@Override
	public final boolean setShifted(boolean shifted)
	{
		boolean shiftChanged = false;

		if (shiftKey != null)
		{
			if (!shifted)
			{
				shiftChanged = (shiftState != MAIN_KEYBOARD_SHIFT_STATE_OFF);
				shiftState = MAIN_KEYBOARD_SHIFT_STATE_OFF;
				shiftKey.on = false;
				shiftKey.icon = savedShiftIcon;
			}
			else
			{
				if (shiftState == MAIN_KEYBOARD_SHIFT_STATE_OFF)
				{
					shiftChanged = true;
					shiftState = MAIN_KEYBOARD_SHIFT_STATE_ON;
					shiftKey.icon = shiftLockedIcon;
				}
			}
		}
		else
		{
			shiftChanged = super.setShifted(shifted);
		}

		return shiftChanged;
	}

	@Override
	public final boolean isShifted()
	{
		if (shiftKey != null)
		{
			// Both ON and LOCKED count as shifted.
			return (shiftState != MAIN_KEYBOARD_SHIFT_STATE_OFF);
		}
		else
		{
			return super.isShifted();
		}
	}

	public final int getHeight() {
		// Row count by integer division; e.g. a 200 px layout with a 50 px key_height gives 4, and
		// a 60 px stored key height then returns 240. Any remainder is dropped.
		int heightMultiplier = super.getHeight() /(int) resources.getDimension(R.dimen.key_height);
		if (prefs == null)
			prefs = context.getSharedPreferences("noema2", android.content.Context.MODE_PRIVATE);
		return heightMultiplier * AppSettings.getKeyHeight(prefs, resources);
	}

	public final void applyKeyHeight(int newKeyHeight) {
		setKeyHeight(newKeyHeight);
		// The returned indices are discarded; the call is made only for its effect inside the base
		// class.
		getNearestKeys(0, 0);
	}
}
