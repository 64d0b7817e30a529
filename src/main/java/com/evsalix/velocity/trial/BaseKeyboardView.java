/*
 * Renders a soft keyboard into an off-screen bitmap and turns touches into key events for a
 * KeyboardInputListener. setKeyboard lays the keys out as KeyTouchTarget rows and columns,
 * drawKeys repaints the dirty part of the bitmap, and onDraw copies that bitmap to the screen.
 * onTouchEvent forwards touches to an open mini keyboard and reduces multi-pointer input to
 * single-pointer events. It then passes them to onModifiedTouchEvent, whose state fields drive
 * previews, multi-tap, key repeat, long press and slide-to-gesture, with delayed work posted
 * through a Handler and the static bridge methods. A second instance of this class in popup mode
 * serves as the mini keyboard, and the custom-theme methods rebuild GradientDrawables from values
 * stored in SharedPreferences.
 */
package com.evsalix.velocity.trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.KeyboardHandler;
import unnamed.KeyboardGestureListener;
import unnamed.KeyboardDismissListener;
import unnamed.KeyboardInputListener;
import unnamed.KeyboardInputAdapter;
import unnamed.MotionVelocityTracker;
import unnamed.KeyTouchTarget;
import unnamed.GestureTracker;
import unnamed.KeyboardViewStyleable;
import unnamed.AppSettings;
import unnamed.GradientDefaults;
import unnamed.GradientSettings;
import unnamed.ThemeElement;
import unnamed.KeyboardManager;
import unnamed.ThemeColor;
import unnamed.LanguageKeyboard;

/**
 * Acts as its own click listener, so any click routed to this view closes the mini keyboard.
 */
public class BaseKeyboardView extends View implements View.OnClickListener {
    /**
     * Passed as the nearby-code list with the delete that makePressEvent sends before a multi-tap
     * replacement, so the listener sees a one-element code array.
     */
    private static final int[] DELETE_KEY_CODES = {Keyboard.KEYCODE_DELETE};
    /**
     * Applied to the preview background when the previewed key has a popup resource, so a
     * state-aware drawable can mark keys that open a mini keyboard.
     */
    private static final int[] LONGPRESSABLE_STATE_SET = {android.R.attr.state_long_pressable};
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    /**
     * Length of each nearby-code array built in makePressEvent and of the distances array;
     * findNearestKey stores at most this many codes.
     */
    public static int MAX_NEARBY_KEYS = 12;

    /**
     * The what codes of messages posted to mHandler: setPressedKey posts show and remove, and
     * onModifiedTouchEvent and processPopupTouch post repeat and long press. removeMessages
     * cancels every kind except the remove message.
     */
    public static final int MSG_SHOW_PREVIEW = 1;
    public static final int MSG_REMOVE_PREVIEW = 2;
    public static final int MSG_REPEAT = 3;
    public static final int MSG_LONGPRESS = 4;

    private int mPopupOffsetX;
    private int mPopupOffsetY;
    private int[] mOffsetInWindow;
    /**
     * Both values are squared pixel distances, because findNearestKey compares them with
     * Keyboard.Key.squaredDistanceFrom; the strict value sets the starting nearest distance while
     * composingDisabled is set.
     */
    private int mProximityThreshold;
    private int mProximityThresholdStrict;
    /**
     * Preview popup position, first relative to this view and then shifted into window coordinates
     * by showKeyPreview.
     */
    private int mPopupPreviewX;
    private int mPopupPreviewY;
    private int mPopupWindowTop;
    /**
     * Touch point of the previous event handled by onModifiedTouchEvent; it becomes the slip-back
     * point when a move changes key.
     */
    private int mLastX;
    private int mLastY;
    private boolean mProximityCorrection;
    /**
     * Package-private, so openPopupKeyboard can read the mini keyboard's key list straight from
     * the popup view.
     */
    Keyboard mKeyboard;
    /**
     * Event time of the last key sent; a new press on the same key within 800 ms of it continues
     * multi-tap.
     */
    private long mLastKeyTime;
    private boolean mInMultiTap;
    /**
     * Set by invalidateAll and cleared at the end of drawKeys; while set, onDraw repaints the
     * dirty region before copying the bitmap.
     */
    private boolean mNeedBoardChanged;
    /**
     * Off-screen copy of the whole keyboard, kept between frames so that a key change repaints
     * only its own rectangle.
     */
    private Bitmap mBuffer;
    /**
     * Set by setKeyboard; it makes drawKeys check the buffer size against the view and mark the
     * whole view dirty.
     */
    private boolean boardChanged;
    private Canvas mCanvas;
    private int keyStrokeColor;
    private long mDownTime;
    private long mLastMoveTime;
    /**
     * Key the finger was on before the current one. Its dwell time is kept in mLastKeyDuration and
     * its touch point in mLastCodeX and mLastCodeY for the slip-back rule applied on release.
     */
    private int mLastKeyIndex;
    private int mLastCodeX;
    private int mLastCodeY;
    private long mLastKeyDuration;
    /**
     * Milliseconds the finger has spent on mCurrentKeyIndex since it arrived there, summed over
     * move events.
     */
    private long mCurrentKeyTime;
    /**
     * When set, release does not type: setKeyboard, an opened popup and a cancel set it, and each
     * down and each popup dismissal clear it.
     */
    private boolean mAbortKey;
    /**
     * Key that invalidateKey asks drawKeys to repaint alone; drawKeys clears it after each pass.
     */
    private Keyboard.Key mInvalidatedKey;
    /**
     * Whether the event being handled came from a pointer-count change in onTouchEvent.
     */
    private boolean mInMultiTouch;
    private float mOldPointerX;
    private float mOldPointerY;
    private int mLastKey;
    /**
     * Index into the current key's codes for multi-tap; -1 marks a first tap that makePressEvent
     * has not sent yet.
     */
    private int mCodeIndex;
    /**
     * Keys of mKeyboard in getKeys order, each with its row and column; the indices from
     * getNearestKeys and findNearestKey point into this list.
     */
    public ArrayList<KeyTouchTarget> keyList;
    KeyboardInputListener mKeyboardActionListener;
    private int[] mPopupLocationInWindow;
    private View mPopupContainer;
    /**
     * Mini keyboard view inside mPopupContainer; onTouchEvent forwards touches to it while
     * mPopupShowing is set.
     */
    private BaseKeyboardView mPopupKeyboardView;
    private boolean mPopupShowing;
    /**
     * True for a view that serves as a mini keyboard. It changes the row layout in setKeyboard and
     * the coordinate handling in onTouchEvent, and it lets a popup view type even when mAbortKey
     * is set.
     */
    private boolean mPopupMode = false;
    /**
     * Key drawn as pressed, owned by setPressedKey; mCurrentKeyIndex below is the key the touch
     * logic tracks, and the two can differ.
     */
    private int mCurrentKey = -1;
    private int mKeyStrokeWidth = 0;
    private int mKeyboardStrokeWidth = 0;
    /**
     * Gap in pixels around each key under a custom theme, read from preferences in createDrawable;
     * otherwise mKeyGap is used.
     */
    int keyGap = 0;
    private float density = getResources().getDisplayMetrics().density;
    /**
     * Evaluates to zero at any density, so edge keys without a custom theme get no extra inset in
     * drawKeys.
     */
    private final float mEdgeGap = 0.0F * density;
    /**
     * The int cast truncates, so a density below 1, such as 0.75, gives 1.0, while 1.5 stays 1.5;
     * the padding is never below one pixel.
     */
    private final float mLabelPadding = ((int) density > 0 ? density : 1.0F) * 1.0F;
    private final float mKeyGap = ((int) density > 0 ? density : 1.0F) * 1.0F;
    private boolean mPreviewEnabled = true;
    private int mCurrentKeyIndex = -1;
    /**
     * Reset to -1 for every slot on each release.
     */
    private int[] mKeyIndices = new int[12];
    private int mRepeatKeyIndex = -1;
    /**
     * Reused by drawKeys to receive the canvas clip bounds without allocating a new Rect.
     */
    private Rect mClipRegion = new Rect(0, 0, 0, 0);
    private MotionVelocityTracker gestureVelocity = new MotionVelocityTracker((byte) 0);
    private int mOldPointerCount = 1;
    /**
     * Sorted distances that run in step with the code array findNearestKey fills; each slot starts
     * at Integer.MAX_VALUE.
     */
    private int[] distances = new int[BaseKeyboardView.MAX_NEARBY_KEYS];
    private StringBuilder mPreviewLabel = new StringBuilder(1);
    private Rect mDirtyRect = new Rect();
    private final HashMap<Integer, Integer> textHeightCache = new HashMap<>();
    /**
     * Chooses between drawables from the style attributes and GradientDrawables built from stored
     * theme values.
     */
    private boolean customTheme = false;
    private Drawable keyboardBackground = null;
    private Drawable previewBg = null;
    private Drawable stickyKeyBackground = null;
    private Drawable pressedKeyBackground = null;
    /**
     * Height in pixels given to every key by setKeyboard.
     */
    private int touchHeight;
    private Handler mHandler;
    /**
     * Optional gesture tracker; onTouchEvent feeds it touch points and onDraw paints its path over
     * the keys.
     */
    private GestureTracker mFlickoHandler;
    private SharedPreferences prefs;
    /**
     * Alpha fraction of the black overlay drawn over the keyboard while a mini keyboard is open.
     */
    private float mPopupAlpha;
    private PopupWindow mPreviewPopup;
    private TextView previewTextView;
    /**
     * Text size of the inflated preview view, used again for single-character previews after
     * multi-character labels have shrunk it.
     */
    private int mPreviewTextSizeLarge;
    private PopupWindow mPopupKeyboard;
    private View mPopupParent;
    private Paint paint;
    private Rect mPadding;
    /**
     * One inflated popup container per key that has a popup resource; setKeyboard and
     * clearKeyboardState empty it.
     */
    private Map<Keyboard.Key, View> mMiniKeyboardCache;
    /**
     * Fling speed threshold in pixels per second, read through getSwipeThreshold.
     */
    private int mSwipeThreshold;
    private GestureDetector mGestureDetector;
    private KeyboardInputAdapter mAdapter;
    private Drawable mKeyBackground;
    /**
     * Added to each touch y before key lookup; only the style attribute sets it.
     */
    private int mVerticalCorrection;
    private int mPopupGap;
    private int popupHeight;
    private int mKeyTextSize;
    private int mKeyTextColor;
    private int mSymbolColor;
    private int mPopupLayout;
    private int mShadowColor;
    private float mShadowRadius;
    private int mLabelTextColor;
    /**
     * Fractions of a key's label-area height used as text sizes for letters, short labels and hint
     * characters.
     */
    private float primaryTextRatio;
    private float shortTextRatio;
    private float secondaryCharRatio;
    private float secondaryTextRatio;

    public BaseKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Starting key height; setKeyboard replaces it with the height stored in preferences.
        this.touchHeight = (int) getResources().getDimension(R.dimen.key_height);
        this.mHandler = new KeyboardHandler(this);
        this.mFlickoHandler = null;
        // Same preferences file the theme methods read their gradient, stroke and color values
        // from.
        this.prefs = getContext().getSharedPreferences("noema2", Context.MODE_PRIVATE);
        TypedArray array = context.obtainStyledAttributes(attrs, KeyboardViewStyleable.VelocityKeyboardView, defStyle,
                R.style.VelocityKeyboardView);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only the flag is set here; drawKeys builds the theme drawables on first draw, when
        // keyboardBackground is still null.
        if (KeyboardManager.theme == ThemeColor.Custom_Theme) {
            this.customTheme = true;
        }
        int indexCount = array.getIndexCount();
        int previewLayout = 0;
        // Only attributes present in the style are visited, so a field whose attribute is absent
        // keeps its Java default of 0 or null.
        for (int i = 0; i < indexCount; i++) {
            int index = array.getIndex(i);
            switch (index) {
                case KeyboardViewStyleable.VelocityKeyboardView_keyBackground:
                    this.mKeyBackground = array.getDrawable(index);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_keyTextSize:
                    this.mKeyTextSize = array.getDimensionPixelSize(index, 18);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_keyTextColor:
                    this.mKeyTextColor = array.getColor(index, Color.BLACK);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_modifierKeyTextColor:
                    this.mSymbolColor = array.getColor(index, Color.WHITE);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_keyPreviewLayout:
                    previewLayout = array.getResourceId(index, 0);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_keyPreviewOffset:
                    this.mPopupGap = array.getDimensionPixelOffset(index, 0);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_keyPreviewHeight:
                    this.popupHeight = array.getDimensionPixelSize(index, 80);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_verticalCorrection:
                    this.mVerticalCorrection = array.getDimensionPixelOffset(index, 0);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_popupLayout:
                    this.mPopupLayout = array.getResourceId(index, 0);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_shadowColor:
                    this.mShadowColor = array.getColor(index, 0);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_shadowRadius:
                    this.mShadowRadius = array.getFloat(index, 0.0F);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_hintTextColor:
                    this.mLabelTextColor = array.getColor(index, Color.WHITE);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_keyLetterRatio:
                    this.primaryTextRatio = getRatio(array, index);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_keyLabelRatio:
                    this.shortTextRatio = getRatio(array, index);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_keyHintLetterRatio:
                    this.secondaryCharRatio = getRatio(array, index);
                    break;
                case KeyboardViewStyleable.VelocityKeyboardView_keyHintLatinLetterRatio:
                    this.secondaryTextRatio = getRatio(array, index);
                    break;
                default:
                    break;
            }
        }
        array.recycle();
        this.mPopupAlpha = 0.5F;
        this.mPreviewPopup = new PopupWindow(context);
        // Without a preview layout there is no preview TextView, so previews are switched off
        // rather than shown empty.
        if (previewLayout != 0) {
            this.previewTextView = (TextView) inflater.inflate(previewLayout, null);
            this.mPreviewTextSizeLarge = (int) this.previewTextView.getTextSize();
            this.mPreviewPopup.setContentView(this.previewTextView);
            this.mPreviewPopup.setBackgroundDrawable(null);
        } else {
            this.mPreviewEnabled = false;
        }
        // A non-touchable preview lets touches under it fall through to the window below, so the
        // keyboard still receives them.
        this.mPreviewPopup.setTouchable(false);
        this.mPopupKeyboard = new PopupWindow(context);
        this.mPopupKeyboard.setBackgroundDrawable(new BitmapDrawable());
        this.mPopupParent = this;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        // Placeholder size; drawKeys sets a size for every label it draws.
        this.paint.setTextSize(0.0F);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setAlpha(255);
        this.mPadding = new Rect(0, 0, 0, 0);
        this.mMiniKeyboardCache = new HashMap<>();
        // The style must supply keyBackground, because its padding is read here.
        this.mKeyBackground.getPadding(this.mPadding);
        // 500 density-independent pixels, so on a density of 2.0 the threshold is 1000.
        this.mSwipeThreshold = (int) (500.0F * getResources().getDisplayMetrics().density);
        resetMultiTap();
        this.mGestureDetector = new GestureDetector(getContext(), new KeyboardGestureListener(this));
        // Long press is handled through MSG_LONGPRESS on mHandler, so the detector only reports
        // flings and other gestures.
        this.mGestureDetector.setIsLongpressEnabled(false);
        // Adapter given to mini keyboard views as their listener in openPopupKeyboard.
        this.mAdapter = new KeyboardInputAdapter(this, (byte) 0);
    }

    public BaseKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.keyboardViewStyle);
    }

    /**
     * Static accessors taking the view as an argument expose single private fields; each reads or
     * writes only the field it names.
     */
    public static TextView getPreviewText(BaseKeyboardView view) {
        return view.previewTextView;
    }

    public static void resetPopupShowing(BaseKeyboardView view) {
        view.mPopupShowing = false;
    }

    public static KeyboardInputListener getKeyboardActionListener(BaseKeyboardView view) {
        return view.mKeyboardActionListener;
    }

    public static boolean isInMultiTouch(BaseKeyboardView view) {
        return view.mInMultiTouch;
    }

    public static MotionVelocityTracker getVelocityTracker(BaseKeyboardView view) {
        return view.gestureVelocity;
    }

    public static int getSwipeThreshold(BaseKeyboardView view) {
        return view.mSwipeThreshold;
    }

    public static boolean isDebugEnabled() {
        return false;
    }

    /**
     * A null handler turns off both gesture point collection in onTouchEvent and path drawing in
     * onDraw.
     */
    public void setGestureHandler(GestureTracker handler) {
        this.mFlickoHandler = handler;
    }

    public void setOnKeyboardActionListener(KeyboardInputListener listener) {
        this.mKeyboardActionListener = listener;
    }

    /**
     * Rebuilds the touch layout for a new keyboard: key heights and y positions are rewritten in
     * place, keyList is rebuilt, and the derived text size, thresholds and preview height are
     * recomputed.
     */
    public void setKeyboard(Keyboard keyboard) {
        // Releasing the old pressed key first leaves no stale pressed state, since keyList is
        // about to be replaced.
        if (this.mKeyboard != null) {
            setPressedKey(-1);
        }
        // Pending repeat, long-press and preview messages refer to indices in the old keyList, so
        // they are dropped before the swap.
        removeMessages();
        this.mKeyboard = keyboard;
        this.touchHeight = AppSettings.getKeyHeight(this.prefs, getContext().getResources());
        List<Keyboard.Key> keys = this.mKeyboard.getKeys();
        this.keyList = new ArrayList<>();
        int keyCount = 0;
        int column = 0;
        int row = 0;
        for (Keyboard.Key key : keys) {
            // a key on the left edge starts a new row
            if ((key.edgeFlags & Keyboard.EDGE_LEFT) != 0) {
                row++;
                column = 0;
            }
            // Every key gets the stored height, whatever its keyboard resource declared.
            key.height = this.touchHeight;
            // Popup keyboards pack keys six to a row: a key that is not on the left edge at
            // position 7 goes to row 7 / 6 = 1, so its y is one touchHeight.
            if (this.mPopupMode && (key.edgeFlags & Keyboard.EDGE_LEFT) == 0) {
                key.y = keyCount / 6 * this.touchHeight;
            } else {
                // Rows start at 1 once the first left-edge key is seen, so the first row sits at y
                // = 0.
                key.y = (row - 1) * this.touchHeight;
            }
            column++;
            // The column is counted before the add, so the first key of a row is column 1.
            this.keyList.add(new KeyTouchTarget(key, row, column));
            keyCount++;
        }
        // Guards the division below against a keyboard with no left-edge key.
        int rows = row == 0 ? 1 : row;
        // When the keyboard's average row height no longer matches touchHeight, the keyboard is
        // resized; this cast requires mKeyboard to be a LanguageKeyboard.
        if (this.mKeyboard.getHeight() / rows != this.touchHeight) {
            ((LanguageKeyboard) this.mKeyboard).applyKeyHeight(this.touchHeight);
        }
        // Text size follows the first key's new height, for example 150 px times a letter ratio of
        // 0.5 gives 75 px; an empty keyboard gives 0.
        setKeyTextSize(keys.size() > 0 ? keys.get(0).height : 0);
        requestLayout();
        // Marks the buffer for a size check and the whole view as dirty, so the next draw repaints
        // every key.
        this.boardChanged = true;
        invalidateAll();
        // Must run after keyList is rebuilt, because the thresholds are averaged over its keys.
        computeProximityThreshold(keyboard);
        // Cached popup views belong to keys of the old keyboard.
        this.mMiniKeyboardCache.clear();
        // A touch still in progress across the swap does not type on release.
        this.mAbortKey = true;
        // Preview height scales with the key-size setting: a base of 80 px at scale 1.2 rounds to
        // 96 px.
        this.popupHeight = (int) Math.round(getContext().getResources()
                .getDimension(R.dimen.key_preview_height) * AppSettings.getKeyScale(this.prefs));
    }

    /**
     * Reads a fraction scaled by 1000 and divides it back, so an attribute of 50% yields 500 /
     * 1000 = 0.5.
     */
    private static float getRatio(TypedArray array, int index) {
        return array.getFraction(index, 1000, 1000, 1.0F) / 1000.0F;
    }

    /**
     * Sets only the size used for multi-character previews; drawKeys works out its own sizes from
     * each key's label area.
     */
    public void setKeyTextSize(int keyHeight) {
        this.mKeyTextSize = (int) (keyHeight * this.primaryTextRatio);
    }

    public final Keyboard getKeyboard() {
        return this.mKeyboard;
    }

    /**
     * Returns true only when a keyboard is set and its shift state actually changed, and repaints
     * everything in that case.
     */
    public boolean setKeyboardShifted(boolean shifted) {
        if (this.mKeyboard != null && this.mKeyboard.setShifted(shifted)) {
            invalidateAll();
            return true;
        } else {
            return false;
        }
    }

    public final boolean isShifted() {
        return this.mKeyboard != null ? this.mKeyboard.isShifted() : false;
    }

    public void setPreviewEnabled(boolean enabled) {
        this.mPreviewEnabled = enabled;
    }

    public void setVerticalCorrection(int correction) {
    }

    public void setPopupParent(View parent) {
        this.mPopupParent = parent;
    }

    /**
     * A showing preview is closed so that it reopens at the new offset on the next key.
     */
    public void setPopupOffset(int x, int y) {
        this.mPopupOffsetX = x;
        this.mPopupOffsetY = y;
        if (this.mPreviewPopup.isShowing()) {
            this.mPreviewPopup.dismiss();
        }
    }

    public void setProximityCorrectionEnabled(boolean enabled) {
        this.mProximityCorrection = enabled;
    }

    @Override
    public void onClick(View view) {
        dismissPopupKeyboard();
    }

    /**
     * Upper-cases a label shorter than three characters whose first character is lower case while
     * shifted: "ab" becomes "AB", while "abc" and "Ab" are returned unchanged.
     */
    private CharSequence adjustCase(CharSequence label) {
        return this.mKeyboard.isShifted() && label != null && label.length() < 3 && Character.isLowerCase(label.charAt(0))
                ? label.toString().toUpperCase() : label;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no keyboard the view takes no space.
        if (this.mKeyboard == null) {
            setMeasuredDimension(0, 0);
        } else {
            // Uses the available width when it is less than the minimum width plus 10, otherwise
            // the minimum: with a minimum of 1080, a spec of 1080 gives 1080 and a spec of 1200
            // also gives 1080.
            int width = this.mKeyboard.getMinWidth();
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec) < width + 10
                    ? MeasureSpec.getSize(widthMeasureSpec) : width, this.mKeyboard.getHeight());
        }
    }

    /**
     * Average of each key's shorter side plus its gap, scaled by 1.4 for the normal threshold and
     * 1.0 for the strict one, then squared. For example, 10 keys of 100 by 120 with gap 10 total
     * 1100, giving 154 squared = 23716 and 110 squared = 12100.
     */
    private void computeProximityThreshold(Keyboard keyboard) {
        if (keyboard != null && this.keyList != null && this.keyList.size() != 0) {
            int size = this.keyList.size();
            int total = 0;
            for (KeyTouchTarget target : this.keyList) {
                int min = Math.min(target.key.width, target.key.height);
                total = target.key.gap + min + total;
            }
            // The thresholds keep their previous values when the sum is negative.
            if (total >= 0 && size != 0) {
                this.mProximityThreshold = (int) (total * 1.4F / size);
                this.mProximityThresholdStrict = (int) (total * 1.0F / size);
                this.mProximityThreshold *= this.mProximityThreshold;
                this.mProximityThresholdStrict *= this.mProximityThresholdStrict;
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping the buffer makes the next drawKeys allocate one at the new size.
        this.mBuffer = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Repaints the off-screen bitmap only when something is dirty or no bitmap exists;
        // otherwise the last one is reused.
        if (this.mNeedBoardChanged || this.mBuffer == null || this.boardChanged) {
            drawKeys();
        }
        canvas.drawBitmap(this.mBuffer, 0.0F, 0.0F, null);
        // The gesture path is drawn on top of the keys each frame, with the tracker disabled while
        // its path and paint are read.
        if (this.mFlickoHandler != null && this.mFlickoHandler.enabled) {
            this.mFlickoHandler.setEnabled(false);
            canvas.drawPath(this.mFlickoHandler.path, this.mFlickoHandler.paint);
            this.mFlickoHandler.setEnabled(true);
        }
    }

    /**
     * Paints keys into mBuffer through mCanvas, clipped to mDirtyRect. When a single key was
     * invalidated and the clip lies within it, only that key is drawn; afterwards the dirty state
     * is cleared.
     */
    private void drawKeys() {
        // Theme drawables are built lazily on the first draw after the custom theme was chosen in
        // the constructor.
        if (this.customTheme && this.keyboardBackground == null) {
            setCustomTheme(true);
        }
        if (this.mBuffer == null || this.boardChanged) {
            // A new bitmap is made when there is none, or after a keyboard change when the view
            // size differs; the size is at least 1 by 1 so a zero-sized view still gets a bitmap.
            if (this.mBuffer == null || this.boardChanged
                    && (this.mBuffer.getWidth() != getWidth() || this.mBuffer.getHeight() != getHeight())) {
                this.mBuffer = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                        Bitmap.Config.ARGB_8888);
                this.mCanvas = new Canvas(this.mBuffer);
            }
            // A new or resized board is dirty everywhere.
            invalidateAll();
            this.boardChanged = false;
        }
        Canvas canvas = this.mCanvas;
        // REPLACE clips to the dirty rectangle alone, so pixels outside it keep what earlier
        // passes painted.
        canvas.clipRect(this.mDirtyRect, Region.Op.REPLACE);
        if (this.mKeyboard != null) {
            Paint paint = this.paint;
            Drawable keyBackground = this.mKeyBackground;
            Rect clipRegion = this.mClipRegion;
            int gap;
            if (this.customTheme) {
                gap = this.keyGap;
            } else {
                gap = (int) this.mKeyGap;
            }
            Keyboard.Key invalidatedKey = this.mInvalidatedKey;
            // only the invalidated key needs redrawing when the clip covers nothing else
            boolean drawSingleKey = invalidatedKey != null && canvas.getClipBounds(clipRegion)
                    && invalidatedKey.x + gap - 1 <= clipRegion.left
                    && invalidatedKey.y + gap - 1 <= clipRegion.top
                    && invalidatedKey.x + invalidatedKey.width + gap + 1 >= clipRegion.right
                    && invalidatedKey.y + invalidatedKey.height + gap + 1 >= clipRegion.bottom;
            // Clears the clipped area to transparent, so the view or parent background set below
            // shows between keys.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // Under a custom theme the keyboard background goes on this view when it is a
            // subclass, and on the parent view when it is this class itself.
            if (this.customTheme) {
                if (getClass() != BaseKeyboardView.class) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        setBackgroundDrawable(this.keyboardBackground);
                    } else {
                        setBackground(this.keyboardBackground);
                    }
                } else {
                    ViewParent parent = getParent();
                    if (parent != null && parent instanceof View) {
                        View parentView = (View) parent;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            parentView.setBackgroundDrawable(this.keyboardBackground);
                        } else {
                            parentView.setBackground(this.keyboardBackground);
                        }
                    }
                }
            }
            // layouts whose labels are drawn with the custom font instead of bold
            boolean complexScript;
            if (KeyboardManager.activeKeymapType != null) {
                switch (KeyboardManager.activeKeymapType) {
                    case androidbengali:
                    case androiddevanagari:
                    case androidgujarati:
                    case androidgurmukhi:
                    case androidkannada:
                    case androidkorean:
                    case androidmalayalam:
                    case androidodia:
                    case androidtamil:
                    case androidtelugu:
                        complexScript = true;
                        break;
                    default:
                        complexScript = false;
                        break;
                }
            } else {
                complexScript = false;
            }
            // The text color is set before the skip test, so the paint always holds the color for
            // the last key visited.
            for (KeyTouchTarget target : this.keyList) {
                if (target.key.modifier) {
                    paint.setColor(this.mSymbolColor);
                } else {
                    paint.setColor(this.mKeyTextColor);
                }
                if (drawSingleKey && invalidatedKey != target.key) {
                    continue;
                }
                // Lets a state-list key background show pressed, checked or sticky states.
                keyBackground.setState(target.key.getCurrentDrawableState());
                String label = target.key.label == null ? null : adjustCase(target.key.label).toString();
                // When turkishContext is set and the keyboard is shifted, the key whose first code
                // is 105 gets the fixed label below instead of its upper-cased label.
                if (KeyboardManager.turkishContext && this.mKeyboard.isShifted() && target.key.codes[0] == 105) {
                    label = "\u0130";
                }
                // Bounds are relative to the key's own origin, because the canvas is translated to
                // the key before drawing.
                Rect keyBounds = new Rect();
                keyBounds.top = gap;
                // Top-row keys are inset further by the keyboard stroke under a custom theme: with
                // gap 1 and stroke 3 the top edge is 4 instead of 1. The same rule applies to the
                // other three edges below.
                if ((target.key.edgeFlags & Keyboard.EDGE_TOP) != 0) {
                    float top = keyBounds.top;
                    keyBounds.top = (int) ((this.customTheme ? this.mKeyboardStrokeWidth : this.mEdgeGap) + top);
                }
                keyBounds.left = gap;
                if ((target.key.edgeFlags & Keyboard.EDGE_LEFT) != 0) {
                    float left = keyBounds.left;
                    keyBounds.left = (int) ((this.customTheme ? this.mKeyboardStrokeWidth : this.mEdgeGap) + left);
                }
                keyBounds.right = target.key.width - gap;
                if ((target.key.edgeFlags & Keyboard.EDGE_RIGHT) != 0) {
                    keyBounds.right = target.key.width - gap
                            - (this.customTheme ? this.mKeyboardStrokeWidth : (int) this.mEdgeGap);
                }
                keyBounds.bottom = target.key.height - gap;
                if ((target.key.edgeFlags & Keyboard.EDGE_BOTTOM) != 0) {
                    keyBounds.bottom = target.key.height - gap
                            - (this.customTheme ? this.mKeyboardStrokeWidth : (int) this.mEdgeGap);
                }
                keyBackground.setBounds(keyBounds.left, keyBounds.top, keyBounds.right, keyBounds.bottom);
                // Each key is drawn at its origin and the translation is undone at the end of the
                // loop body.
                canvas.translate(target.key.x, target.key.y);
                keyBackground.draw(canvas);
                Rect labelBounds = new Rect();
                // The label area sits inside the key stroke (custom theme only) and the label
                // padding, so text and highlights stay clear of the border.
                labelBounds.top = (this.customTheme ? this.mKeyStrokeWidth : 0) + keyBounds.top + (int) this.mLabelPadding;
                labelBounds.left = (this.customTheme ? this.mKeyStrokeWidth : 0) + keyBounds.left + (int) this.mLabelPadding;
                labelBounds.right = keyBounds.right - (this.customTheme ? this.mKeyStrokeWidth : 0) - (int) this.mLabelPadding;
                labelBounds.bottom = keyBounds.bottom - (this.customTheme ? this.mKeyStrokeWidth : 0) - (int) this.mLabelPadding;
                // Text sizes scale with the label-area height: a 100 px area with a letter ratio
                // of 0.5 gives 50 px.
                int shortTextSize = (int) (this.shortTextRatio * labelBounds.height());
                int primaryTextSize = (int) (labelBounds.height() * this.primaryTextRatio);
                int secondaryTextSize = (int) (this.secondaryTextRatio * labelBounds.height());
                int secondaryCharSize = (int) (this.secondaryCharRatio * labelBounds.height());
                if (this.customTheme) {
                    // The sticky highlight is drawn only while the keyboard reports shift lock.
                    if (target.key.sticky && ((LanguageKeyboard) this.mKeyboard).isShiftLocked()) {
                        this.stickyKeyBackground.setBounds(labelBounds);
                        this.stickyKeyBackground.draw(canvas);
                    }
                    // The pressed highlight is a separate drawable so it can use the keyboard
                    // gradient with the key stroke and corners.
                    if (target.key.pressed) {
                        this.pressedKeyBackground.setBounds(labelBounds);
                        this.pressedKeyBackground.draw(canvas);
                    }
                }
                if (label != null) {
                    // Multi-character labels on keys with a single code are drawn bold at the
                    // short-label size and shrunk one pixel at a time until they fit the label
                    // width.
                    if (label.length() > 1 && target.key.codes.length < 2) {
                        paint.setTextSize(shortTextSize);
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        while (paint.measureText(label) > labelBounds.width()) {
                            paint.setTextSize(paint.getTextSize() - 1.0F);
                        }
                    } else {
                        paint.setTextSize(primaryTextSize);
                        paint.setTypeface(Typeface.DEFAULT);
                        // Complex-script layouts keep the default typeface, or switch to the
                        // custom one when the font flags allow it; other layouts draw bold.
                        if (!complexScript) {
                            paint.setTypeface(Typeface.DEFAULT_BOLD);
                        } else if (KeyboardManager.fontEnabled && KeyboardManager.fontEnabledFile
                                && VelocityIMETrial.customTypeface != null) {
                            paint.setTypeface(VelocityIMETrial.customTypeface);
                        }
                        while (paint.measureText(label) > labelBounds.width()) {
                            paint.setTextSize(paint.getTextSize() - 1.0F);
                        }
                    }
                    paint.setShadowLayer(this.mShadowRadius, 0.0F, 0.0F, this.mShadowColor);
                    Integer cachedHeight = this.textHeightCache.get(shortTextSize);
                    if (cachedHeight != null) {
                        cachedHeight.intValue();
                    } else {
                        Rect textBounds = new Rect();
                        paint.getTextBounds(label, 0, 1, textBounds);
                        int height = textBounds.height();
                        this.textHeightCache.put(shortTextSize, height);
                    }
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Horizontally centred; a single character sits near the bottom of the label
                    // area, lifted by half the descent plus one pixel.
                    float x = labelBounds.left + labelBounds.width() / 2;
                    float y = labelBounds.bottom - paint.descent() / 2.0F - 1.0F;
                    // Multi-character labels are centred vertically instead.
                    if (label.length() > 1) {
                        y = labelBounds.top + labelBounds.height() / 2 + paint.descent();
                    }
                    canvas.drawText(label, x, y, paint);
                    // A single-character key with popup characters shows the first one as a small
                    // hint without shadow.
                    if (label.length() == 1 && target.key.popupCharacters != null
                            && target.key.popupCharacters.length() > 0) {
                        paint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
                        paint.setTypeface(Typeface.DEFAULT);
                        if (complexScript) {
                            paint.setTextSize(secondaryCharSize);
                            if (KeyboardManager.fontEnabled && KeyboardManager.fontEnabledFile
                                    && VelocityIMETrial.customTypeface != null) {
                                paint.setTypeface(VelocityIMETrial.customTypeface);
                            }
                        } else {
                            paint.setTextSize(secondaryTextSize);
                        }
                        paint.setColor(this.mLabelTextColor);
                        if (target.key.modifier) {
                            paint.setColor(this.mSymbolColor);
                        }
                        String hint = String.valueOf(target.key.popupCharacters.charAt(0));
                        // A "." key shows the first two popup characters as its hint.
                        if (target.key.label.toString().equals(".")) {
                            hint = target.key.popupCharacters.subSequence(0, 2).toString();
                        }
                        // For these three codes the hint is skipped only when voice input is
                        // supported; otherwise control falls through to draw the hint.
                        switch (target.key.codes[0]) {
                            case 38:
                            case 44:
                            case 47:
                                // these keys show the mic icon instead of a hint
                                if (VelocityIMETrial.voiceLanguageSupported) {
                                    break;
                                }
                            default:
                                canvas.drawText(hint, target.key.width / 3 * 2, target.key.height / 3 + 2, paint);
                                break;
                        }
                    }
                    // Modifier keys with these codes show a microphone icon when voice input is
                    // supported.
                    if (target.key.modifier && VelocityIMETrial.voiceLanguageSupported) {
                        switch (target.key.codes[0]) {
                            case 38:
                            case 44:
                            case 47:
                                {
                                    // Decoded on every draw and copied to a mutable bitmap so that
                                    // the custom theme can tint it in place.
                                    Bitmap micIcon = BitmapFactory.decodeResource(getResources(), R.drawable.mic_icon)
                                            .copy(Bitmap.Config.ARGB_8888, true);
                                    if (this.customTheme) {
                                        new Canvas(micIcon).drawColor(this.mKeyTextColor, PorterDuff.Mode.MULTIPLY);
                                    }
                                    // Drawn at half the key width and one seventh of its height
                                    // from the key origin.
                                    canvas.drawBitmap(micIcon, target.key.width / 4 * 2, target.key.height / 7, paint);
                                    paint.setColorFilter(null);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    paint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
                } else if (target.key.icon != null) {
                    int intrinsicWidth = target.key.icon.getIntrinsicWidth();
                    int width = labelBounds.width();
                    if (intrinsicWidth > width) {
                        target.key.icon.setBounds(labelBounds.left, labelBounds.top, labelBounds.left + width,
                                labelBounds.top + target.key.icon.getIntrinsicHeight());
                    } else {
                        target.key.icon.setBounds(labelBounds.left, labelBounds.top, labelBounds.left + intrinsicWidth,
                                labelBounds.top + target.key.icon.getIntrinsicHeight());
                    }
                    int dx = (labelBounds.width() - target.key.icon.getBounds().width()) / 2;
                    int dy = (labelBounds.height() - target.key.icon.getBounds().height()) / 2;
                    canvas.translate(dx, dy);
                    // Under a custom theme the icon is multiplied by the key text color; otherwise
                    // any earlier filter is removed, because the drawable may be shared.
                    if (this.customTheme) {
                        target.key.icon.setColorFilter(this.mKeyTextColor, PorterDuff.Mode.MULTIPLY);
                    } else {
                        target.key.icon.clearColorFilter();
                    }
                    target.key.icon.draw(canvas);
                    canvas.translate(-dx, -dy);
                }
                canvas.translate(-target.key.x, -target.key.y);
            }
            // The single-key shortcut lasts for one pass.
            this.mInvalidatedKey = null;
            // Dims the whole board while a mini keyboard is open: (int)(0.5 * 255) = 127 shifted
            // into the alpha byte gives black at alpha 127.
            if (this.mPopupShowing) {
                paint.setColor((int) (this.mPopupAlpha * 255.0F) << 24);
                canvas.drawRect(0.0F, 0.0F, getWidth(), getHeight(), paint);
            }
            this.mNeedBoardChanged = false;
            this.mDirtyRect.setEmpty();
        }
    }

    /**
     * Returns the index of the key that contains the point, the one whose centre is nearest when
     * several do, or else the nearest key within the proximity threshold; returns -1 when there is
     * none. When allKeys is given, it also fills allKeys with the codes of the qualifying keys,
     * sorted by distance.
     */
    public final int findNearestKey(int x, int y, int[] allKeys) {
        int closestInsideDistance = 0;
        int primaryIndex = -1;
        // Starts one above the threshold so that a key exactly at the threshold distance cannot
        // become the primary key.
        int closestKeyDistance = VelocityIMETrial.composingDisabled
                ? this.mProximityThresholdStrict + 1 : this.mProximityThreshold + 1;
        // Each call starts with empty distance slots, so earlier calls do not affect the sort.
        Arrays.fill(this.distances, Integer.MAX_VALUE);
        // getNearestKeys returns indices in getKeys order, which matches keyList.
        int[] nearestKeyIndices = this.mKeyboard.getNearestKeys(x, y);
        int keyCount = nearestKeyIndices.length;
        int insideIndex = -1;
        for (int i = 0; i < keyCount; i++) {
            Keyboard.Key key = this.keyList.get(nearestKeyIndices[i]).key;
            int distance = key.squaredDistanceFrom(x, y);
            boolean isInside = key.isInside(x, y);
            if (isInside) {
                // A distance of 0 stands for "no inside key yet", so the first inside key is
                // always taken.
                if (closestInsideDistance == 0) {
                    insideIndex = nearestKeyIndices[i];
                    closestInsideDistance = distance;
                } else if (distance < closestInsideDistance) {
                    insideIndex = nearestKeyIndices[i];
                    closestInsideDistance = distance;
                }
            }
            // A key qualifies when it contains the point, or when proximity correction is on and
            // it is within the threshold; keys whose first code is 32 or below are left out.
            if ((this.mProximityCorrection && distance < this.mProximityThreshold || isInside) && key.codes[0] > 32) {
                int codeCount = key.codes.length;
                if (distance < closestKeyDistance) {
                    primaryIndex = nearestKeyIndices[i];
                    closestKeyDistance = distance;
                }
                if (allKeys != null) {
                    // insert the key's codes sorted by distance
                    for (int j = 0; j < this.distances.length; j++) {
                        if (this.distances[j] > distance) {
                            System.arraycopy(this.distances, j, this.distances, j + codeCount,
                                    this.distances.length - j - codeCount);
                            System.arraycopy(allKeys, j, allKeys, j + codeCount, allKeys.length - j - codeCount);
                            for (int c = 0; c < codeCount; c++) {
                                allKeys[j + c] = key.codes[c];
                                this.distances[j + c] = distance;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // A key that contains the point wins over a merely nearer one.
        return insideIndex != -1 ? insideIndex : primaryIndex;
    }

    /**
     * Sends one key to the listener: text keys send their text, other keys send a code with its
     * nearby codes, and multi-tap replaces the previous character. It records the key and time
     * that the next down checks for multi-tap.
     */
    public final void makePressEvent(int keyIndex, int x, int y, long eventTime, boolean release, boolean repeat,
            int row, int column) {
        if (keyIndex != -1 && keyIndex < this.keyList.size()) {
            Keyboard.Key key = this.keyList.get(keyIndex).key;
            // Text keys bypass codes; onRelease receives -1 because no code applies.
            if (key.text != null) {
                this.mKeyboardActionListener.onText(key.text);
                this.mKeyboardActionListener.onRelease(-1);
            } else {
                int code = key.codes[0];
                int[] codes = new int[MAX_NEARBY_KEYS];
                Arrays.fill(codes, -1);
                // Fills codes with the codes near the touch point, nearest first, with -1 in
                // unused slots.
                findNearestKey(x, y, codes);
                // Multi-tap on a key with codes {c0, c1, c2}: the first release finds index -1,
                // sets it to 0 and sends c0. A second press within 800 ms moves the index to 1, so
                // this release sends a delete, then c1.
                if (this.mInMultiTap) {
                    if (this.mCodeIndex != -1) {
                        this.mKeyboardActionListener.onKey(Keyboard.KEYCODE_DELETE, DELETE_KEY_CODES, true, 0, 0);
                    } else {
                        this.mCodeIndex = 0;
                    }
                    code = key.codes[this.mCodeIndex];
                }
                // When the sent code is second in the nearby list, it is swapped to the front so
                // the listener sees it first.
                if (codes.length > 0 && codes[0] != code && codes[1] == code) {
                    codes[1] = codes[0];
                    codes[0] = code;
                }
                // In gesture mode, releasing a modifier sends -1 instead of its code.
                if (VelocityIMETrial.composingDisabled && key.modifier && release) {
                    code = -1;
                }
                // The repeat flag is passed through only in gesture mode; otherwise the listener
                // always gets true.
                if (VelocityIMETrial.composingDisabled) {
                    this.mKeyboardActionListener.onKey(code, codes, repeat, row, column);
                } else {
                    this.mKeyboardActionListener.onKey(code, codes, true, row, column);
                }
                if (release) {
                    this.mKeyboardActionListener.onRelease(code);
                }
            }
            // Recorded for the 800 ms multi-tap test in onModifiedTouchEvent.
            this.mLastKey = keyIndex;
            this.mLastKeyTime = eventTime;
        } else if (VelocityIMETrial.composingDisabled && release) {
            this.mKeyboardActionListener.onRelease(-1);
        }
    }

    /**
     * Moves the pressed state from the old key to the new one and repaints both, then shows, moves
     * or removes the preview; -1 releases without pressing anything.
     */
    private void setPressedKey(int keyIndex) {
        int oldKeyIndex = this.mCurrentKey;
        PopupWindow previewPopup = this.mPreviewPopup;
        this.mCurrentKey = keyIndex;
        if (oldKeyIndex != this.mCurrentKey) {
            if (oldKeyIndex != -1 && this.keyList.size() > oldKeyIndex) {
                // onReleased gets true when no new key is pressed, meaning the finger left the
                // keyboard rather than moving to another key.
                this.keyList.get(oldKeyIndex).key.onReleased(this.mCurrentKey == -1);
                invalidateKey(oldKeyIndex);
            }
            if (this.mCurrentKey != -1 && this.keyList.size() > this.mCurrentKey) {
                this.keyList.get(this.mCurrentKey).key.onPressed();
                invalidateKey(this.mCurrentKey);
            }
        }
        // Preview work happens only on an actual key change with previews enabled; a pending show
        // is dropped first.
        if (oldKeyIndex != this.mCurrentKey && this.mPreviewEnabled) {
            this.mHandler.removeMessages(MSG_SHOW_PREVIEW);
            // Removal on release is delayed 70 ms so a quick next press can reuse the open popup.
            if (previewPopup.isShowing() && keyIndex == -1) {
                this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_REMOVE_PREVIEW), 70L);
            }
            if (keyIndex != -1 && KeyboardManager.keyPopupEnabled) {
                // A visible preview moves at once; otherwise showing is posted with no delay and
                // runs after the current event.
                if (previewPopup.isShowing() && this.previewTextView.getVisibility() == View.VISIBLE) {
                    showKeyPreview(keyIndex);
                } else {
                    this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_SHOW_PREVIEW, keyIndex, 0), 0L);
                }
            }
        }
    }

    public static void showPreviewFor(BaseKeyboardView view, int keyIndex) {
        view.showKeyPreview(keyIndex);
    }

    /**
     * Fills the preview TextView for the key with an icon, the multi-tap character or the label,
     * sizes it and places it over the key in window coordinates. It moves the preview sideways and
     * down when it would leave the top of the screen.
     */
    private void showKeyPreview(int keyIndex) {
        // keyStrokeColor comes from createPreviewBackground.
        if (this.customTheme) {
            this.previewTextView.setTextColor(this.keyStrokeColor);
        }
        PopupWindow previewPopup = this.mPreviewPopup;
        if (keyIndex >= 0 && keyIndex < this.keyList.size()) {
            Keyboard.Key key = this.keyList.get(keyIndex).key;
            if (key.icon != null) {
                if (key.codes[0] == 32 && key.modifier) {
                    if (KeyboardManager.activeContextCode != null) {
                        // space preview shows the active language name above the space icon
                        key.iconPreview = null;
                        Resources res = getContext().getResources();
                        String name = KeyboardManager.activeContextCode;
                        Drawable spaceIconRaw = getContext().getResources()
                                .getDrawable(R.drawable.sym_keyboard_feedback_space);
                        int width = key.width;
                        int height = spaceIconRaw.getIntrinsicHeight();
                        // The bitmap is as wide as the key and as tall as the space icon, built
                        // anew for each preview.
                        Bitmap spaceIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(spaceIcon);
                        canvas.drawColor(getContext().getResources().getColor(R.color.latinkeyboard_transparent),
                                PorterDuff.Mode.CLEAR);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setTextSize((int) (key.height * getContext().getResources()
                                .getFraction(R.dimen.spacebar_text_ratio, 1, 1)));
                        float descent = paint.descent();
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        paint.setColor(Color.BLACK);
                        // The language name is drawn centred, with its baseline raised by the
                        // descent above the middle.
                        canvas.drawText(name, width / 2, height * 0.5F - descent, paint);
                        int spaceWidth = spaceIconRaw.getIntrinsicWidth();
                        int spaceHeight = spaceIconRaw.getIntrinsicHeight();
                        // The space icon is centred horizontally and aligned to the bottom of the
                        // bitmap.
                        int spaceX = (width - spaceWidth) / 2;
                        int spaceY = height - spaceHeight;
                        spaceIconRaw.setBounds(spaceX, spaceY, spaceWidth + spaceX, spaceHeight + spaceY);
                        spaceIconRaw.draw(canvas);
                        key.iconPreview = new BitmapDrawable(res, spaceIcon);
                        this.previewTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                                key.iconPreview != null ? key.iconPreview : key.icon);
                        this.previewTextView.setText(null);
                    } else {
                        this.previewTextView.setCompoundDrawables(null, null, null,
                                key.iconPreview != null ? key.iconPreview : key.icon);
                        this.previewTextView.setText(null);
                    }
                } else {
                    this.previewTextView.setCompoundDrawables(null, null, null,
                            key.iconPreview != null ? key.iconPreview : key.icon);
                    this.previewTextView.setText(null);
                }
            } else {
                this.previewTextView.setCompoundDrawables(null, null, null, null);
                TextView previewText = this.previewTextView;
                CharSequence text;
                // During multi-tap the preview shows the code about to be sent; an index of -1
                // shows the first code.
                if (this.mInMultiTap) {
                    this.mPreviewLabel.setLength(0);
                    this.mPreviewLabel.append((char) key.codes[this.mCodeIndex < 0 ? 0 : this.mCodeIndex]);
                    text = adjustCase(this.mPreviewLabel);
                } else {
                    text = adjustCase(key.label);
                }
                previewText.setText(text);
                // Multi-character labels use mKeyTextSize bold; single characters use the inflated
                // size with the custom or default typeface.
                if (key.label.length() > 1 && key.codes.length < 2) {
                    this.previewTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mKeyTextSize);
                    this.previewTextView.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    this.previewTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mPreviewTextSizeLarge);
                    if (KeyboardManager.fontEnabled && KeyboardManager.fontEnabledFile
                            && VelocityIMETrial.customTypeface != null) {
                        this.previewTextView.setTypeface(VelocityIMETrial.customTypeface);
                    } else {
                        this.previewTextView.setTypeface(Typeface.DEFAULT);
                    }
                }
            }
            if (this.customTheme) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    this.previewTextView.setBackgroundDrawable(this.previewBg);
                } else {
                    this.previewTextView.setBackground(this.previewBg);
                }
            }
            // Measured without limits so its natural width is known before sizing the popup.
            this.previewTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // At least as wide as the key plus the preview padding: a 100 px key with 10 px of
            // padding each side needs 120 px.
            int popupWidth = Math.max(this.previewTextView.getMeasuredWidth(),
                    key.width + this.previewTextView.getPaddingLeft() + this.previewTextView.getPaddingRight());
            int previewHeight = this.popupHeight;
            ViewGroup.LayoutParams layoutParams = this.previewTextView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = popupWidth;
                layoutParams.height = previewHeight;
            }
            // Aligns the preview's content edge with the key and places the preview above the key,
            // moved down by mPopupGap.
            this.mPopupPreviewX = key.x - this.previewTextView.getPaddingLeft();
            this.mPopupPreviewY = key.y - previewHeight + this.mPopupGap;
            this.mHandler.removeMessages(MSG_REMOVE_PREVIEW);
            this.mPopupLocationInWindow = null;
            this.mPopupLocationInWindow = new int[2];
            getLocationInWindow(this.mPopupLocationInWindow);
            this.mPopupLocationInWindow[0] += this.mPopupOffsetX;
            this.mPopupLocationInWindow[1] += this.mPopupOffsetY;
            int[] screenLocation = new int[2];
            getLocationOnScreen(screenLocation);
            this.mPopupWindowTop = screenLocation[1];
            // The preview background must exist, since its state is set here without a null check.
            this.previewTextView.getBackground().setState(key.popupResId != 0 ? LONGPRESSABLE_STATE_SET : EMPTY_STATE_SET);
            this.mPopupPreviewX += this.mPopupLocationInWindow[0];
            this.mPopupPreviewY += this.mPopupLocationInWindow[1];
            // move the preview beside the key when it would leave the top of the screen
            if (this.mPopupPreviewY + this.mPopupWindowTop < 0) {
                // Keys in the left half move the preview 2.5 key widths right, others 2.5 widths
                // left, so it points toward the middle: a 100 px key moves 250 px. The preview is
                // also lowered by its own height.
                if (key.x + key.width <= getWidth() / 2) {
                    this.mPopupPreviewX += (int) (key.width * 2.5);
                } else {
                    this.mPopupPreviewX -= (int) (key.width * 2.5);
                }
                this.mPopupPreviewY += previewHeight;
            }
            // Updating an open popup avoids closing and reopening it for every key change.
            if (previewPopup.isShowing()) {
                previewPopup.update(this.mPopupPreviewX, this.mPopupPreviewY, popupWidth, previewHeight);
            } else {
                previewPopup.setWidth(popupWidth);
                previewPopup.setHeight(previewHeight);
                previewPopup.showAtLocation(this.mPopupParent, Gravity.NO_GRAVITY, this.mPopupPreviewX, this.mPopupPreviewY);
            }
            this.previewTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the whole view dirty and schedules a draw; drawKeys does the repainting.
     */
    public final void invalidateAll() {
        this.mDirtyRect.union(0, 0, getWidth(), getHeight());
        this.mNeedBoardChanged = true;
        invalidate();
    }

    /**
     * Draws just this key into the bitmap at once, using the single-key path in drawKeys, and
     * invalidates only its rectangle on screen.
     */
    private void invalidateKey(int keyIndex) {
        if (this.keyList != null && keyIndex >= 0 && keyIndex < this.keyList.size()) {
            Keyboard.Key key = this.keyList.get(keyIndex).key;
            this.mInvalidatedKey = key;
            this.mDirtyRect.union(key.x, key.y, key.x + key.width, key.y + key.height);
            drawKeys();
            invalidate(key.x, key.y, key.x + key.width, key.y + key.height);
        }
    }

    /**
     * Opens the mini keyboard for the key under the touch and reports whether it opened. It
     * returns false when no popup layout is set or no key is tracked.
     */
    public static boolean processPopupTouch(BaseKeyboardView view, MotionEvent event) {
        boolean result;
        if (view.mPopupLayout == 0) {
            result = false;
        } else if (view.mCurrentKeyIndex >= 0 && view.mCurrentKeyIndex < view.keyList.size()) {
            Keyboard.Key key = view.keyList.get(view.mCurrentKeyIndex).key;
            result = view.openPopupKeyboard(key);
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // For these codes a down or move also presses the key and posts another long press
                // after 50 ms.
                switch (key.codes[0]) {
                    case -105:
                    case -104:
                    case -103:
                    case -102:
                    case Keyboard.KEYCODE_DELETE:
                        {
                            view.setPressedKey(view.mCurrentKeyIndex);
                            Message message = view.mHandler.obtainMessage(MSG_LONGPRESS, event);
                            view.mHandler.sendMessageDelayed(message, 50L);
                            break;
                        }
                    default:
                        break;
                }
            }
            // An opened popup cancels typing of the key under the finger and clears its pressed
            // look.
            if (result) {
                view.mAbortKey = true;
                view.setPressedKey(-1);
            }
        } else {
            result = false;
        }
        return result;
    }

    public void setIsPopupKeyboard() {
        this.mPopupMode = true;
    }

    public void setIsPopupKeyboardFalse() {
        this.mPopupMode = false;
    }

    /**
     * Shows the mini keyboard for a key that has a popup resource and returns false for other
     * keys. The popup view is inflated once per key and cached. The popup sits above the key, or
     * beside it for long top-row popups on large screens, and the dimming is turned on.
     */
    protected boolean openPopupKeyboard(Keyboard.Key popupKey) {
        boolean result = true;
        int screenLayout = getResources().getConfiguration().screenLayout;
        // on large and xlarge screens a long top-row popup is placed beside the key
        boolean placeBeside = popupKey.edgeFlags == Keyboard.EDGE_TOP && popupKey.popupCharacters != null
                && popupKey.popupCharacters.length() >= 6
                && ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                        || (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // Moving to a different key closes a popup left from an earlier key.
        if (this.mCurrentKeyIndex != this.mLastKeyIndex) {
            dismissPopupKeyboard();
        }
        int popupResId = popupKey.popupResId;
        if (popupResId != 0) {
            this.mPopupContainer = this.mMiniKeyboardCache.get(popupKey);
            // First use for this key: inflate the container, set up its keyboard view in popup
            // mode with mAdapter as listener, measure it within this view's size and cache it.
            if (this.mPopupContainer == null) {
                this.mPopupContainer = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(this.mPopupLayout, null);
                this.mPopupContainer.setFocusable(true);
                this.mPopupContainer.setFocusableInTouchMode(true);
                this.mPopupKeyboardView = (BaseKeyboardView) this.mPopupContainer.findViewById(R.id.popup_keyboardView);
                this.mPopupKeyboardView.setIsPopupKeyboard();
                this.mPopupKeyboardView.setFocusable(true);
                this.mPopupKeyboardView.setFocusableInTouchMode(true);
                this.mPopupKeyboardView.setOnKeyboardActionListener(this.mAdapter);
                // Popup characters, when present, become the mini keyboard's keys.
                LanguageKeyboard popupKeyboard = popupKey.popupCharacters != null
                        ? new LanguageKeyboard(getContext(), popupResId, popupKey.popupCharacters)
                        : new LanguageKeyboard(getContext(), popupResId);
                this.mPopupKeyboardView.setKeyboard(popupKeyboard);
                this.mPopupKeyboardView.setPopupParent(this);
                this.mPopupContainer.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
                this.mMiniKeyboardCache.put(popupKey, this.mPopupContainer);
            } else {
                this.mPopupKeyboardView = (BaseKeyboardView) this.mPopupContainer.findViewById(R.id.popup_keyboardView);
            }
            this.mOffsetInWindow = new int[2];
            getLocationInWindow(this.mOffsetInWindow);
            // Key width of the mini keyboard's first key drives the horizontal placement below.
            List<Keyboard.Key> keys = this.mPopupKeyboardView.mKeyboard.getKeys();
            int popupKeyWidth;
            if (keys.size() > 0) {
                popupKeyWidth = keys.get(0).width;
            } else {
                popupKeyWidth = 0;
            }
            boolean isLongKey = popupKey.popupCharacters != null && popupKey.popupCharacters.length() > 1;
            int keyLeft = popupKey.x + this.mOffsetInWindow[0] + getPaddingLeft();
            int popupX;
            // With several popup characters the popup's first key lines up near the key's right
            // side: key left 200, width 100, popup key 80 and padding 10 give 210. With at most
            // one character the popup's right part lines up over the key.
            if (isLongKey) {
                popupX = popupKey.width - popupKeyWidth + keyLeft - this.mPopupContainer.getPaddingLeft();
            } else {
                popupX = keyLeft + popupKeyWidth - this.mPopupContainer.getMeasuredWidth()
                        + this.mPopupContainer.getPaddingRight();
            }
            // Places the popup's bottom at the key's top, allowing for the container's bottom
            // padding.
            int popupY = popupKey.y + this.mOffsetInWindow[1] + getPaddingTop()
                    - this.mPopupContainer.getMeasuredHeight() + this.mPopupContainer.getPaddingBottom();
            if (placeBeside) {
                popupY = popupKey.y + this.mOffsetInWindow[1] - this.popupHeight + this.mPopupGap;
            }
            int showX;
            // Beside placement moves the popup two key widths toward the middle: a negative x
            // becomes two key widths, the left half moves right and the right half moves left.
            if (placeBeside) {
                if (popupX < 0) {
                    popupX = popupKeyWidth * 2;
                    showX = popupX;
                } else if (popupX < getMeasuredWidth() / 2) {
                    popupX += popupKeyWidth * 2;
                    showX = popupX;
                } else if (popupX > getMeasuredWidth() / 2) {
                    popupX -= popupKeyWidth * 2;
                    showX = popupX;
                } else {
                    showX = popupX;
                }
            } else if (popupX < 0) {
                showX = popupX;
                popupX = 0;
            } else if (popupX > getMeasuredWidth() - this.mPopupContainer.getMeasuredWidth()) {
                int maxX = getMeasuredWidth() - this.mPopupContainer.getMeasuredWidth();
                showX = popupX;
                popupX = maxX;
            } else {
                showX = popupX;
            }
            // The offset lets the popup view place its own previews relative to this keyboard.
            this.mPopupKeyboardView.setPopupOffset(popupX, popupY);
            // The mini keyboard takes the main keyboard's shift state.
            this.mPopupKeyboardView.setKeyboardShifted(isShifted());
            this.mPopupKeyboard.setContentView(this.mPopupContainer);
            this.mPopupKeyboard.setWidth(this.mPopupContainer.getMeasuredWidth());
            this.mPopupKeyboard.setHeight(this.mPopupContainer.getMeasuredHeight());
            this.mPopupShowing = true;
            this.mPopupKeyboard.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            this.mPopupKeyboard.setTouchable(true);
            this.mPopupKeyboard.setOutsideTouchable(true);
            this.mPopupKeyboard.setFocusable(true);
            // The dismiss listener receives this view when the popup closes by an outside touch or
            // by other means.
            this.mPopupKeyboard.setOnDismissListener(new KeyboardDismissListener(this));
            this.mPopupKeyboard.showAtLocation(this, Gravity.NO_GRAVITY, showX, popupY);
            invalidateAll();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Feeds the gesture tracker, forwards touches inside an open mini keyboard to it, and passes
     * single-pointer events to onModifiedTouchEvent. A change in pointer count becomes a synthetic
     * down or up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // While a popup is open, or on an up outside gesture mode, the tracker's current stroke is
        // cancelled instead of extended.
        if (KeyboardManager.gestureEnabled && this.mFlickoHandler != null) {
            if (!this.mPopupShowing) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.mFlickoHandler.reset();
                }
                if (event.getAction() != MotionEvent.ACTION_UP || VelocityIMETrial.composingDisabled) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        // Historical points are added before the current one; only the first point
                        // of a down is recorded as a down.
                        int pointAction = event.getAction() == MotionEvent.ACTION_DOWN && i == 0
                                ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
                        this.mFlickoHandler.addPoint((int) event.getHistoricalX(i), (int) event.getHistoricalY(i),
                                pointAction);
                    }
                    // When a down carries history, its current point continues the stroke as a
                    // move.
                    this.mFlickoHandler.addPoint((int) event.getX(), (int) event.getY(),
                            event.getAction() == MotionEvent.ACTION_DOWN && event.getHistorySize() > 0
                                    ? MotionEvent.ACTION_MOVE : event.getAction());
                } else {
                    this.mFlickoHandler.cancel();
                }
            } else {
                this.mFlickoHandler.cancel();
            }
        }
        if (!this.mPopupMode) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // Touches inside the popup's screen rectangle are given screen coordinates here, and
            // the popup view, in popup mode, subtracts its own screen position again below.
            if (this.mPopupShowing) {
                float screenX = location[0] + event.getX();
                float screenY = location[1] + event.getY();
                int[] popupLocation = new int[2];
                this.mPopupKeyboardView.getLocationOnScreen(popupLocation);
                if (screenX >= popupLocation[0] && screenX <= popupLocation[0] + this.mPopupKeyboardView.getWidth()
                        && screenY >= popupLocation[1]
                        && screenY <= popupLocation[1] + this.mPopupKeyboardView.getHeight()) {
                    event.setLocation(location[0] + event.getX(),
                            location[1] + event.getY() + this.mVerticalCorrection);
                    return this.mPopupKeyboardView.onTouchEvent(event);
                }
            }
            int touchX = (int) event.getX();
            int touchY = (int) event.getY() + this.mVerticalCorrection;
            // Lifting the finger outside the popup closes it.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dismissPopupKeyboard();
            }
            // An up over a different key than the tracked one is not passed on; in gesture mode an
            // up above the keyboard top just clears the pressed key.
            if (event.getAction() == MotionEvent.ACTION_UP && findNearestKey(touchX, touchY, null) != this.mCurrentKeyIndex) {
                if (touchY < 0 && VelocityIMETrial.composingDisabled) {
                    setPressedKey(-1);
                    handled = true;
                }
                return handled;
            }
            // A touch outside the open popup clears the popup's pressed key.
            if (this.mPopupShowing) {
                this.mPopupKeyboardView.mCurrentKeyIndex = -1;
                this.mPopupKeyboardView.setPressedKey(this.mPopupKeyboardView.mCurrentKeyIndex);
            }
        } else {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // Turns screen coordinates from the parent keyboard into this popup view's own
            // coordinates.
            event.setLocation(event.getX() - location[0], event.getY() - location[1]);
        }
        int pointerCount = event.getPointerCount();
        int action = event.getAction();
        long eventTime = event.getEventTime();
        // When a second pointer lands, the tracked key is released with an up at the last
        // single-pointer position. When the count drops back to one, a down starts at the
        // remaining pointer, followed by the real event if it is an up.
        if (pointerCount != this.mOldPointerCount) {
            if (pointerCount == 1) {
                MotionEvent down = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, event.getX(), event.getY(),
                        event.getMetaState());
                onModifiedTouchEvent(down, false);
                down.recycle();
                if (action == MotionEvent.ACTION_UP) {
                    onModifiedTouchEvent(event, true);
                }
            } else {
                MotionEvent up = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_UP, this.mOldPointerX, this.mOldPointerY,
                        event.getMetaState());
                onModifiedTouchEvent(up, true);
                up.recycle();
            }
        } else if (pointerCount == 1) {
            // Events with an unchanged count above one are ignored; the last single-pointer
            // position is kept for the synthetic up.
            onModifiedTouchEvent(event, false);
            this.mOldPointerX = event.getX();
            this.mOldPointerY = event.getY();
        }
        this.mOldPointerCount = pointerCount;
        return true;
    }

    /**
     * Runs the key state machine for one single-pointer event: down, up, move or cancel update the
     * tracked key, multi-tap, repeat, long press and gesture mode, and the pressed key. Always
     * returns true.
     */
    private boolean onModifiedTouchEvent(MotionEvent event, boolean possiblePoly) {
        float rawX = event.getX();
        float rawY = event.getY();
        int touchX = (int) rawX;
        int touchY = (int) rawY + this.mVerticalCorrection;
        int action = event.getAction();
        long eventTime = event.getEventTime();
        int keyIndex = findNearestKey(touchX, touchY, null);
        this.mInMultiTouch = possiblePoly;
        MotionVelocityTracker tracker = this.gestureVelocity;
        // Velocity samples, historical points included, are added for every event but a down,
        // which clears them.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            long time = event.getEventTime();
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                tracker.addSample(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i));
            }
            tracker.addSample(event.getX(), event.getY(), time);
        } else {
            tracker.samples.clear();
        }
        // A gesture the detector consumes, such as a fling, cancels the key press and any pending
        // repeat or long press.
        if (!this.mPopupMode && this.mGestureDetector.onTouchEvent(event)) {
            setPressedKey(-1);
            this.mHandler.removeMessages(MSG_REPEAT);
            this.mHandler.removeMessages(MSG_LONGPRESS);
        } else if (!this.mPopupShowing || action == MotionEvent.ACTION_CANCEL) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Each down leaves gesture mode, which a later move may turn on again.
                    VelocityIMETrial.composingDisabled = false;
                    this.mAbortKey = false;
                    this.mLastCodeX = touchX;
                    this.mLastCodeY = touchY;
                    this.mLastKeyDuration = 0L;
                    this.mCurrentKeyTime = 0L;
                    this.mLastKeyIndex = -1;
                    this.mCurrentKeyIndex = keyIndex;
                    this.mDownTime = event.getEventTime();
                    this.mLastMoveTime = this.mDownTime;
                    if (keyIndex != -1) {
                        Keyboard.Key key = this.keyList.get(keyIndex).key;
                        // A key with several codes enters multi-tap; a press on the same key
                        // within 800 ms advances the index modulo the code count, so with three
                        // codes index 2 wraps to 0.
                        if (key.codes.length > 1) {
                            this.mInMultiTap = true;
                            if (eventTime < this.mLastKeyTime + 800L && keyIndex == this.mLastKey) {
                                this.mCodeIndex = (this.mCodeIndex + 1) % key.codes.length;
                            } else {
                                this.mCodeIndex = -1;
                            }
                        } else if (eventTime > this.mLastKeyTime + 800L || keyIndex != this.mLastKey) {
                            resetMultiTap();
                        }
                    }
                    // onPress gets 0 when the touch hit no key.
                    this.mKeyboardActionListener.onPress(keyIndex != -1 ? this.keyList.get(keyIndex).key.codes[0] : 0);
                    // Repeatable keys fire at once and again after 400 ms through MSG_REPEAT; when
                    // the key is aborted, the repeat index is cleared and no long press is
                    // scheduled.
                    if (this.mCurrentKeyIndex >= 0 && this.keyList.get(this.mCurrentKeyIndex).key.repeatable) {
                        this.mRepeatKeyIndex = this.mCurrentKeyIndex;
                        Message message = this.mHandler.obtainMessage(MSG_REPEAT);
                        this.mHandler.sendMessageDelayed(message, 400L);
                        fireRepeatKey();
                        if (this.mAbortKey) {
                            this.mRepeatKeyIndex = -1;
                            break;
                        }
                    }
                    if (this.mCurrentKeyIndex != -1) {
                        this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_LONGPRESS, event),
                                LONGPRESS_TIMEOUT);
                    }
                    setPressedKey(keyIndex);
                    break;
                case MotionEvent.ACTION_UP:
                    // Pending repeat, long-press and show-preview messages no longer apply once
                    // the finger lifts.
                    removeMessages();
                    // Staying on the same key adds the last stretch of time; a new key starts its
                    // own time at zero and keeps the old key's total time.
                    if (keyIndex == this.mCurrentKeyIndex) {
                        this.mCurrentKeyTime += eventTime - this.mLastMoveTime;
                    } else {
                        resetMultiTap();
                        this.mLastKeyIndex = this.mCurrentKeyIndex;
                        this.mLastKeyDuration = this.mCurrentKeyTime + eventTime - this.mLastMoveTime;
                        this.mCurrentKeyIndex = keyIndex;
                        this.mCurrentKeyTime = 0L;
                    }
                    // a short slip onto another key counts as the previous key
                    if (this.mCurrentKeyTime < this.mLastKeyDuration && this.mCurrentKeyTime < 70L
                            && this.mLastKeyIndex != -1) {
                        // For example, 300 ms on one key and then 40 ms on a neighbour before
                        // lifting types the first key at its recorded point.
                        this.mCurrentKeyIndex = this.mLastKeyIndex;
                        touchX = this.mLastCodeX;
                        touchY = this.mLastCodeY;
                    }
                    setPressedKey(-1);
                    Arrays.fill(this.mKeyIndices, -1);
                    // A key types on release only when it was not repeating, no popup is open,
                    // gesture mode is off, and it was not aborted or belongs to a popup view.
                    if (this.mCurrentKeyIndex != -1 && this.mRepeatKeyIndex == -1 && !this.mPopupShowing
                            && (!this.mAbortKey || this.mPopupMode) && !VelocityIMETrial.composingDisabled) {
                        KeyTouchTarget target = this.keyList.get(this.mCurrentKeyIndex);
                        makePressEvent(this.mCurrentKeyIndex, touchX, touchY, eventTime, true, false, target.row,
                                target.column);
                    }
                    if (!VelocityIMETrial.composingDisabled) {
                        // Repaints the key under the finger, which may differ from the key that
                        // was typed.
                        invalidateKey(keyIndex);
                    }
                    this.mRepeatKeyIndex = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    {
                        // Tracks which key the finger is over and for how long, restarts the
                        // long-press timer on each key change, and switches to gesture mode when
                        // the finger slides onto another key.
                        boolean continueLongPress = false;
                        if (keyIndex != -1) {
                            // Coming onto a key from empty space counts all time since the down as
                            // dwell time.
                            if (this.mCurrentKeyIndex == -1) {
                                this.mCurrentKeyIndex = keyIndex;
                                this.mCurrentKeyTime = eventTime - this.mDownTime;
                            } else if (keyIndex == this.mCurrentKeyIndex) {
                                this.mCurrentKeyTime += eventTime - this.mLastMoveTime;
                                continueLongPress = true;
                            } else if (this.mRepeatKeyIndex == -1) {
                                resetMultiTap();
                                this.mLastKeyIndex = this.mCurrentKeyIndex;
                                this.mLastCodeX = this.mLastX;
                                this.mLastCodeY = this.mLastY;
                                this.mLastKeyDuration = this.mCurrentKeyTime + eventTime - this.mLastMoveTime;
                                this.mCurrentKeyIndex = keyIndex;
                                this.mCurrentKeyTime = 0L;
                                // sliding onto another key starts gesture input
                                if (KeyboardManager.gestureEnabled && (!this.mPopupShowing || this.mPopupMode)
                                        && !this.mAbortKey) {
                                    if (this.mPreviewPopup != null && this.mPreviewPopup.isShowing()) {
                                        this.mPreviewPopup.dismiss();
                                    }
                                    // Once gesture mode is on, moves stop updating the pressed key
                                    // and release no longer types.
                                    VelocityIMETrial.composingDisabled = true;
                                    this.mRepeatKeyIndex = -1;
                                }
                            }
                        }
                        // Long press keeps counting only while the finger stays on the same key;
                        // each new key restarts it with the latest event.
                        if (!continueLongPress) {
                            this.mHandler.removeMessages(MSG_LONGPRESS);
                            if (keyIndex != -1) {
                                this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_LONGPRESS, event),
                                        LONGPRESS_TIMEOUT);
                            }
                        }
                        if (!VelocityIMETrial.composingDisabled || this.mPopupMode) {
                            setPressedKey(this.mCurrentKeyIndex);
                        }
                        this.mLastMoveTime = eventTime;
                        break;
                    }
                // Cancel aborts the touch, closes the popup and clears the pressed key.
                case MotionEvent.ACTION_CANCEL:
                    removeMessages();
                    dismissPopupKeyboard();
                    this.mAbortKey = true;
                    setPressedKey(-1);
                    invalidateKey(this.mCurrentKeyIndex);
                    break;
                default:
                    break;
            }
            // Saved after every handled event as the slip-back point for the next key change.
            this.mLastX = touchX;
            this.mLastY = touchY;
        }
        return true;
    }

    /**
     * Reads the static flag that onModifiedTouchEvent sets while a slide gesture is in progress.
     */
    public static boolean isGestureActive() {
        return VelocityIMETrial.composingDisabled;
    }

    public static boolean repeatPendingKey(BaseKeyboardView view) {
        return view.fireRepeatKey();
    }

    /**
     * Sends the current key again as a repeated release, using the repeating key's top-left corner
     * as the touch point and row and column 0. mRepeatKeyIndex must be a valid index when this is
     * called.
     */
    private boolean fireRepeatKey() {
        Keyboard.Key key = this.keyList.get(this.mRepeatKeyIndex).key;
        makePressEvent(this.mCurrentKeyIndex, key.x, key.y, this.mLastKeyTime, true, true, 0, 0);
        return true;
    }

    public final void swipeRight() {
        this.mKeyboardActionListener.swipeRight();
    }

    public final void swipeLeft() {
        this.mKeyboardActionListener.swipeLeft();
    }

    public final void swipeUp() {
        this.mKeyboardActionListener.swipeUp();
    }

    public final void swipeDown() {
        this.mKeyboardActionListener.swipeDown();
    }

    /**
     * Closes the preview and the mini keyboard, drops pending messages and frees the bitmap; the
     * next draw rebuilds the bitmap and the next popup rebuilds its view.
     */
    public final void clearKeyboardState() {
        if (this.mPreviewPopup.isShowing()) {
            this.mPreviewPopup.dismiss();
        }
        removeMessages();
        dismissPopupKeyboard();
        this.mBuffer = null;
        this.mCanvas = null;
        this.mMiniKeyboardCache.clear();
    }

    /**
     * The remove-preview message is left queued so an open preview still closes.
     */
    private void removeMessages() {
        this.mHandler.removeMessages(MSG_REPEAT);
        this.mHandler.removeMessages(MSG_LONGPRESS);
        this.mHandler.removeMessages(MSG_SHOW_PREVIEW);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearKeyboardState();
    }

    public static void closePopupKeyboard(BaseKeyboardView view) {
        view.dismissPopupKeyboard();
    }

    /**
     * Closing the popup also clears the abort flag so the next touch types normally, and it
     * redraws to remove the dimming. Returns whether a popup was showing.
     */
    public final boolean dismissPopupKeyboard() {
        if (this.mPopupKeyboard.isShowing()) {
            this.mPopupKeyboard.dismiss();
            this.mPopupShowing = false;
            this.mAbortKey = false;
            invalidateAll();
            return true;
        }
        return false;
    }

    /**
     * Returns the same result as dismissPopupKeyboard.
     */
    public final boolean dismissPopupIfShowing() {
        boolean dismissed;
        if (this.mPopupKeyboard.isShowing()) {
            dismissPopupKeyboard();
            dismissed = true;
        } else {
            dismissed = false;
        }
        return dismissed;
    }

    /**
     * Invalid key and time values make the next down fail the same-key, 800 ms multi-tap test.
     */
    private void resetMultiTap() {
        this.mLastKey = -1;
        this.mCodeIndex = 0;
        this.mLastKeyTime = -1L;
        this.mInMultiTap = false;
    }

    // perceived brightness of a color, 0..255
    private static int getBrightness(int color) {
        // Weighted sum of red, green and blue with weights 77, 150 and 29 out of 256: white gives
        // 255 * 256 >> 8 = 255 and black gives 0.
        return (color >> 16 & 0xff) * 77 + (color >> 8 & 0xff) * 150 + (color & 0xff) * 29 >> 8;
    }

    /**
     * Rebuilds the keyboard and key backgrounds and both text colors from stored values when
     * enabling; disabling only clears the flag.
     */
    public void setCustomTheme(boolean customTheme) {
        this.customTheme = customTheme;
        if (customTheme) {
            for (ThemeElement element : ThemeElement.values()) {
                switch (element) {
                    case Keyboard_Background:
                    case Key_Background:
                        applyThemeElement(element);
                        break;
                    case Key_Primary_Text:
                    case Key_Secondary_Text:
                        applyThemeColor(element);
                        break;
                    default:
                        break;
                }
            }
            invalidate();
        }
    }

    public final void applyThemeElement(ThemeElement element) {
        // Preference keys use the element name without underscores, so Key_Background reads
        // settings stored under KeyBackground.
        GradientSettings settings = new GradientSettings(element.name().replace("_", ""), this.prefs);
        String gradient = settings.gradientString;
        GradientDrawable.Orientation orientation = settings.orientation;
        int borderColor = settings.borderColor;
        int borderWidth = settings.borderWidth;
        int cornerRadius = settings.cornerRadius;
        float[] cornerRadii = settings.cornerRadii;
        boolean dashed = settings.strokeEnabled;
        int dashWidth = settings.strokeLength;
        int dashGap = settings.strokeGap;
        createDrawable(element, gradient, orientation, borderColor, borderWidth, cornerRadius, cornerRadii, dashed, dashWidth, dashGap);
    }

    /**
     * Rebuilds the keyboard or key background from the given values instead of the stored ones.
     */
    public final void createDrawable(ThemeElement element, String gradient, GradientDrawable.Orientation orientation,
            int borderColor, int borderWidth, int cornerRadius, float[] cornerRadii, boolean dashed, int dashWidth,
            int dashGap) {
        // An empty gradient string falls back to the default gradient; the string is split on
        // semicolons and each part is parsed as an int color, so a part that is not a number
        // throws.
        List<String> parts = Arrays.asList((gradient.length() == 0 ? GradientDefaults.defaultGradient : gradient)
                .split(";"));
        int size = parts.size();
        // Three stored colors give three stops, and a single color gets an array of two.
        int[] colors = new int[size > 1 ? size : 2];
        int i;
        for (i = 0; i < size; i++) {
            colors[i] = Integer.parseInt(parts.get(i));
        }
        // a single color is repeated so the gradient has two stops
        for (; i < 2; i++) {
            colors[i] = Integer.parseInt(parts.get(0));
        }
        switch (element) {
            case Keyboard_Background:
                // The pressed-key highlight is rebuilt with it, because that highlight uses the
                // keyboard gradient.
                this.keyboardBackground = new GradientDrawable(orientation, colors);
                createPressedKeyBackground();
                setElementStroke(element, borderColor, borderWidth, dashed, dashWidth, dashGap);
                setElementCornerRadius(element, cornerRadius, cornerRadii);
                // The key gap under a custom theme defaults to 1 px.
                this.keyGap = this.prefs.getInt("KeyboardBackground_KeyGap", 1);
                break;
            case Key_Background:
                // Both key drawables have to exist before setElementStroke and setElementCornerRadius, which
                // cast and modify them.
                this.mKeyBackground = new GradientDrawable(orientation, colors);
                this.stickyKeyBackground = new GradientDrawable(orientation, colors);
                setElementStroke(element, borderColor, borderWidth, dashed, dashWidth, dashGap);
                setElementCornerRadius(element, cornerRadius, cornerRadii);
                updateShadowColor();
                createPreviewBackground();
                break;
            default:
                break;
        }
        invalidate();
        invalidateAll();
    }

    /**
     * Reads the last color stop of the stored key gradient, or black when none is stored, and the
     * stored primary text color, then compares the brightness of each with the midpoint 127.
     */
    private void updateShadowColor() {
        String gradient = this.prefs.getString("KeyBackground_Gradient", "");
        int backgroundColor;
        if (gradient.length() > 0) {
            String[] parts = gradient.split(";");
            backgroundColor = Integer.parseInt(parts[parts.length - 1]);
        } else {
            backgroundColor = Color.BLACK;
        }
        int textColor = this.prefs.getInt("KeyPrimaryText_Color", 0);
        int backgroundBrightness = getBrightness(backgroundColor);
        int textBrightness = getBrightness(textColor);
        if (backgroundBrightness > 127 && textBrightness > 127) {
            this.mShadowColor = 0;
        } else if (textBrightness > 127) {
            this.mShadowColor = 0;
        } else {
            this.mShadowColor = Color.HSVToColor(0, new float[]{0.0F, 0.0F, 0.0F});
        }
    }

    public final void applyThemeColor(ThemeElement element) {
        // The color is read from the element name plus "_Color", for example KeyPrimaryText_Color,
        // with the default text color as fallback.
        int color = this.prefs.getInt(element.name().replace("_", "") + "_Color", GradientDefaults.defaultTextColor);
        setElementColor(element, color);
    }

    public final void setElementColor(ThemeElement element, int color) {
        switch (element) {
            case Key_Primary_Text:
                // Primary text sets both letter and modifier colors, and the preview gradient is
                // rebuilt because it starts at this color.
                this.mKeyTextColor = color;
                this.mSymbolColor = color;
                updateShadowColor();
                createPreviewBackground();
                break;
            case Key_Secondary_Text:
                // Secondary text is the hint color and the end color of the preview gradient.
                this.mLabelTextColor = color;
                createPreviewBackground();
                break;
            default:
                break;
        }
        invalidateAll();
    }

    /**
     * Builds the pressed highlight from the keyboard background gradient, with the key
     * background's stored orientation, border color and width, and corner radii.
     */
    private void createPressedKeyBackground() {
        String[] parts = this.prefs.getString(ThemeElement.Keyboard_Background.name().replace("_", "") + "_Gradient",
                GradientDefaults.defaultGradient).split(";");
        int[] colors;
        // A single stored color is duplicated so the gradient has two stops.
        if (parts.length == 1) {
            colors = new int[2];
        } else {
            colors = new int[parts.length];
        }
        for (int i = 0; i < parts.length; i++) {
            colors[i] = Integer.parseInt(parts[i]);
        }
        if (parts.length == 1) {
            colors[1] = colors[0];
        }
        String keyBackgroundName = ThemeElement.Key_Background.name().replace("_", "");
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.valueOf(this.prefs.getString(
                keyBackgroundName + "_GradientOrientation", GradientDefaults.defaultOrientation));
        int borderColor = this.prefs.getInt(keyBackgroundName + "_BorderColor", GradientDefaults.defaultBorderColor);
        int cornerRadius = this.prefs.getInt(keyBackgroundName + "_CornerRadiusMain", 0);
        // The default string splits into eight zeros, one per corner radius value; a stored string
        // with fewer than eight parts makes the loop below fail.
        List<String> radii = Arrays.asList(this.prefs.getString(keyBackgroundName + "_CornerRadii",
                "0;0;0;0;0;0;0;0;").split(";"));
        float[] cornerRadii = new float[8];
        for (int i = 0; i < 8; i++) {
            cornerRadii[i] = Float.parseFloat(radii.get(i));
        }
        int borderWidth = this.prefs.getInt(keyBackgroundName + "_BorderWidth", 1);
        this.pressedKeyBackground = new GradientDrawable(orientation, colors);
        ((GradientDrawable) this.pressedKeyBackground).setStroke(borderWidth, borderColor);
        // A non-zero uniform radius takes precedence over the per-corner radii.
        if (cornerRadius != 0) {
            ((GradientDrawable) this.pressedKeyBackground).setCornerRadius(cornerRadius);
        } else {
            ((GradientDrawable) this.pressedKeyBackground).setCornerRadii(cornerRadii);
        }
    }

    /**
     * Builds the preview background as a gradient from the primary to the secondary text color at
     * full alpha, with a 2 px border taken from the first stop of the stored key gradient. That
     * first stop, made opaque, becomes the preview text color.
     */
    private void createPreviewBackground() {
        float[] hsv = new float[3];
        Color.colorToHSV(this.mKeyTextColor, hsv);
        int startColor = Color.HSVToColor(255, hsv);
        Color.colorToHSV(this.mLabelTextColor, hsv);
        int endColor = Color.HSVToColor(255, hsv);
        String keyBackgroundName = ThemeElement.Key_Background.name().replace("_", "");
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.valueOf(this.prefs.getString(
                keyBackgroundName + "_GradientOrientation", GradientDefaults.defaultOrientation));
        this.previewBg = new GradientDrawable(orientation, new int[]{startColor, endColor});
        int borderColor = Integer.parseInt(this.prefs.getString(keyBackgroundName + "_Gradient",
                GradientDefaults.defaultGradient).split(";")[0]);
        Color.colorToHSV(borderColor, hsv);
        // showKeyPreview uses this as the preview text color under a custom theme.
        this.keyStrokeColor = Color.HSVToColor(255, hsv);
        ((GradientDrawable) this.previewBg).setStroke(2, borderColor);
        String radii = this.prefs.getString(keyBackgroundName + "_CornerRadii", "0;0;0;0;0;0;0;0;");
        float[] cornerRadii = new float[8];
        String[] parts = radii.split(";");
        // The default string gives eight values; with fewer stored values the remaining radii stay
        // 0.
        for (int i = 0; i < parts.length; i++) {
            cornerRadii[i] = Float.valueOf(parts[i]);
        }
        ((GradientDrawable) this.previewBg).setCornerRadii(cornerRadii);
    }

    /**
     * Sets the border and records its width, which drawKeys uses to inset edge keys and label
     * areas. The sticky background gets a border one pixel wider in the key text color, and the
     * pressed highlight is rebuilt.
     */
    public final void setElementStroke(ThemeElement element, int color, int width, boolean dashed, int dashWidth, int dashGap) {
        switch (element) {
            case Keyboard_Background:
                if (dashed) {
                    ((GradientDrawable) this.keyboardBackground).setStroke(width, color, dashWidth, dashGap);
                } else {
                    ((GradientDrawable) this.keyboardBackground).setStroke(width, color);
                }
                this.mKeyboardStrokeWidth = width;
                break;
            case Key_Background:
                if (dashed) {
                    ((GradientDrawable) this.mKeyBackground).setStroke(width, color, dashWidth, dashGap);
                    ((GradientDrawable) this.stickyKeyBackground).setStroke(width + 1, this.mKeyTextColor, dashWidth,
                            dashGap);
                } else {
                    ((GradientDrawable) this.mKeyBackground).setStroke(width, color);
                    ((GradientDrawable) this.stickyKeyBackground).setStroke(width + 1, this.mKeyTextColor);
                }
                this.mKeyStrokeWidth = width;
                createPressedKeyBackground();
                break;
            default:
                break;
        }
        invalidateAll();
    }

    /**
     * A non-zero uniform radius is used in place of the per-corner array; for key backgrounds the
     * sticky drawable gets the same corners and the pressed highlight is rebuilt.
     */
    public final void setElementCornerRadius(ThemeElement element, int cornerRadius, float[] cornerRadii) {
        switch (element) {
            case Keyboard_Background:
                if (cornerRadius != 0) {
                    ((GradientDrawable) this.keyboardBackground).setCornerRadius(cornerRadius);
                    break;
                }
                ((GradientDrawable) this.keyboardBackground).setCornerRadii(cornerRadii);
                break;
            case Key_Background:
                if (cornerRadius != 0) {
                    ((GradientDrawable) this.mKeyBackground).setCornerRadius(cornerRadius);
                    ((GradientDrawable) this.stickyKeyBackground).setCornerRadius(cornerRadius);
                } else {
                    ((GradientDrawable) this.mKeyBackground).setCornerRadii(cornerRadii);
                    ((GradientDrawable) this.stickyKeyBackground).setCornerRadii(cornerRadii);
                }
                createPressedKeyBackground();
                break;
            default:
                break;
        }
        invalidateAll();
    }
}
