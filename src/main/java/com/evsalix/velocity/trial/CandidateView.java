/*
 * Draws a horizontally scrolling strip of up to 32 word suggestions and turns touches on it into
 * picks sent to the static input service. setSuggestions copies the list and runs a canvas-less
 * onDraw pass that only measures, filling the per-candidate width and start arrays and
 * contentWidth. Later real draws repeat that layout, paint the highlight under the touch point,
 * show a preview popup and draw text and dividers. onTouchEvent records touchX, the next onDraw
 * maps it to selectedIndex, and lifting or dragging off the top edge hands that index to the
 * service. setService must run before any pick or Arabic-script draw, since both use the static
 * service.
 */
package com.evsalix.velocity.trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import unnamed.CandidateScrollListener;
import unnamed.AppSettings;
import unnamed.GradientDefaults;
import unnamed.GradientSettings;
import unnamed.ThemeElement;
import unnamed.KeyboardManager;
import unnamed.KeyboardLayout;

public class CandidateView extends View {
	/**
	 * Raw list of CharSequence entries, capped at 32 by setSuggestions to match the two arrays
	 * below.
	 */
	private final ArrayList suggestions = new ArrayList();
	private Context context;
	private SharedPreferences prefs;
	private Drawable highlightDrawable;
	private Drawable dividerDrawable;
	private final Paint paint;
	private int selectedIndex;
	private int textColor;
	private int textSize;
	private int fitTextSize;
	private int previewX;
	private int previewY;
	/**
	 * Window-relative x of the current touch, or -1 when no touch is active; onDraw adds scrollX
	 * before hit-testing.
	 */
	private int touchX = -1;
	/**
	 * Width and left edge, in content coordinates, of each candidate from the latest onDraw pass,
	 * indexed like suggestions.
	 */
	private final int[] candidateWidths = new int[32];
	private final int[] candidateStarts = new int[32];
	private final PopupWindow previewPopup;
	private final TextView previewView;
	/**
	 * Static, so every instance shares the last service passed to setService; drawTextViaView also
	 * uses it as the Context for its shared TextView.
	 */
	private static VelocityIMETrial service;
	private boolean typedFirst;
	/**
	 * Candidate to embolden in Latin-script layouts when the typed word is valid.
	 */
	private byte boldIndex = 0;
	private CharSequence selectedText;
	/**
	 * While true, onDraw draws no highlight and selects nothing, and lifting a finger picks
	 * nothing.
	 */
	private boolean locked;
	private final int textDescent;
	/**
	 * Candidate whose preview is showing; the popup is only repositioned when the highlighted
	 * index differs from this, and hidePreview resets it to -1.
	 */
	private int lastHighlightedIndex = -1;
	private int contentWidth;
	/**
	 * Scroll offset that onDraw animates toward in 20-pixel steps through scrollToTarget.
	 */
	private int targetScroll;
	private boolean boldHighlight;
	private final int minTouchWidth;
	private boolean customTheme = false;
	/**
	 * Background padding, read once on the first draw; its null state also triggers the one-time
	 * divider sizing.
	 */
	private Rect paddingRect;
	private GradientDrawable candidateBackground;

	public static void setLocked(final CandidateView view, final boolean l) {
		view.locked = l;
	}

	public static boolean isLocked(final CandidateView view) {
		return view.locked;
	}

	public static void setTargetScroll(final CandidateView view, final int scroll) {
		view.targetScroll = scroll;
	}

	/**
	 * Width measured by the latest onDraw, the sum of all candidate widths.
	 */
	public static int getContentWidth(final CandidateView view) {
		return view.contentWidth;
	}

	public CandidateView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// This preferences file supplies the key-scale, gradient and color settings read by
		// updateScale and the theme methods.
		prefs = context.getSharedPreferences("noema2", Context.MODE_PRIVATE);
		textSize = (int) getResources().getDimension(
				R.dimen.candidate_text_size);
		fitTextSize = (int) getResources().getDimension(
				R.dimen.candidate_fit_to_text_size);
		// Highlight drawable and, below, text color come from the current theme's resources;
		// setCustomTheme(false) reloads them the same way.
		highlightDrawable = context.getResources().getDrawable(
				KeyboardManager.getLayoutId(this.context,
						KeyboardManager.theme, 3));
		final LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Resources res = context.getResources();
		previewPopup = new PopupWindow(context);
		previewView = (TextView) inflate.inflate(R.layout.candidate_preview,
				null);
		previewPopup
				.setWindowLayoutMode(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		previewPopup.setContentView(previewView);
		previewPopup.setBackgroundDrawable(null);
		textColor = res.getColor(KeyboardManager.getLayoutId(this.context,
				KeyboardManager.theme, 2));
		dividerDrawable = res.getDrawable(R.drawable.custom_divider);
		paint = new Paint();
		paint.setColor(textColor);
		paint.setAntiAlias(true);
		paint.setTextSize((int) getResources().getDimension(
				R.dimen.candidate_text_size));
		paint.setStrokeWidth(0);
		paint.setTextAlign(Paint.Align.CENTER);
		// Descent is read once at the base text size and reused for the baseline in every draw,
		// even after updateScale changes textSize.
		textDescent = (int) paint.descent();
		minTouchWidth = (int) res
				.getDimension(R.dimen.candidate_min_touchable_width);
		// The gesture detector sees every touch first; when it consumes an event onTouchEvent
		// stops there.
		gestureDetector = new GestureDetector(new CandidateScrollListener(this,
				minTouchWidth));
		this.setWillNotDraw(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.scrollTo(0, this.getScrollY());
	}

	public void setService(final VelocityIMETrial ks) {
		service = ks;
	}

	@Override
	public int computeHorizontalScrollRange() {
		// Reports the summed candidate widths from the latest draw as the horizontal scroll range.
		return contentWidth;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// canvas is null when setSuggestions calls onDraw directly to lay out widths without
		// painting; every canvas use below is guarded for that case.
		if (canvas != null) {
			super.onDraw(canvas);
		}
		contentWidth = 0;
		final int height = getHeight();
		// First draw only: read background padding, then size the divider to four fifths of the
		// layout height (a 50-pixel strip gives 40) and tint it with the text color; the layout
		// params must be LinearLayout ones.
		if (paddingRect == null) {
			paddingRect = new Rect(0, 0, 0, 0);
			if (this.getBackground() != null) {
				this.getBackground().getPadding(paddingRect);
			}
			final LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) getLayoutParams());
			dividerDrawable.setBounds(0, 0, dividerDrawable
					.getIntrinsicWidth(), (lp.height * 4) / 5);
			dividerDrawable.setColorFilter(textColor,
					PorterDuff.Mode.MULTIPLY);
		}
		final int count = suggestions.size();
		final Rect bgPadding = paddingRect;
		final Paint paint = this.paint;
		paint.setTextSize(textSize);
		final int touchX = this.touchX;
		final int scrollX = getScrollX();
		final boolean scrolled = locked;
		final boolean typedWordValid = typedFirst;
		// Baseline that centres the text vertically: with height 60, text size 30 and descent 6, y
		// is (60 + 30 - 6) / 2 = 42.
		final int y = (int) (height + paint.getTextSize() - textDescent) / 2;
		int x = 0;

		// With a custom theme the gradient background is applied on every draw, through
		// setBackground by reflection where it exists and setBackgroundDrawable otherwise; any
		// failure is printed and drawing continues.
		if (customTheme) {
			try {
				Method method = null;
				boolean hasSetBackground = false;
				try {
					method = View.class.getMethod("setBackground",
							Drawable.class);
					hasSetBackground = true;
				} catch (NoSuchMethodException e) {
					// older platforms only have setBackgroundDrawable
				}
				if (hasSetBackground) {
					method.invoke(this, candidateBackground);
				} else {
					this.setBackgroundDrawable(candidateBackground);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		// count is at least 1 inside the loop, so the divisions by count below never divide by
		// zero.
		for (int i = 0; i < count; i++) {

			final CharSequence suggestion = (CharSequence) suggestions.get(i);

			// Reset per candidate because a previous candidate may have switched the paint to the
			// fitted size.
			paint.setTextSize(textSize);

			// Null entries get no width, start or drawing, so their array slots keep the values
			// from reset or an earlier pass.
			if (suggestion == null) {
				continue;
			}
			final int wordLength = suggestion.length();

			paint.setColor(textColor);
			// Typeface is chosen per candidate by keymap; when no keymap is active the paint keeps
			// whatever typeface was set last.
			if (KeyboardManager.activeKeymapType != null) {
				switch (KeyboardManager.activeKeymapType) {
				// Latin-script layouts: bold marks candidate 1 when the typed word is not valid
				// and candidate boldIndex when it is, only if boldHighlight is set.
				case androidlatinqwerty:
				case androiduzbek:
				case androidukrainian:
				case androidrussian:
				case androidgreek:
				case androidbulgarianph:
				case androidbulgarianstd:
					// bolding latin scripts
					if (boldHighlight
							&& ((i == 1 && !typedWordValid) || (i == boldIndex && typedWordValid))) {
						paint.setTypeface(Typeface.DEFAULT_BOLD);
					} else {
						paint.setTypeface(Typeface.DEFAULT);
					}
					break;
				// These scripts use the custom typeface only when both font flags are on and the
				// typeface has loaded; otherwise the default.
				case androiddevanagari:
				case androidmalayalam:
				case androidgujarati:
				case androidgurmukhi:
				case androidbengali:
				case androidtamil:
				case androidtelugu:
				case androidkannada:
				case androidkorean:
				case androidodia:
					if (KeyboardManager.fontEnabled
							&& KeyboardManager.fontEnabledFile
							&& (VelocityIMETrial.customTypeface != null)) {

						paint.setTypeface(VelocityIMETrial.customTypeface);

					} else
						paint.setTypeface(Typeface.DEFAULT);
					break;
				default:
					paint.setTypeface(Typeface.DEFAULT);
					break;
				}
			}
			if (boldHighlight
					&& ((i == 1 && !typedWordValid) || (i == 0 && typedWordValid))) {
				paint.setColor(textColor);
			} else if (i != 0 || (wordLength == 1 && count > 1)) {
			
				paint.setColor(textColor);
			}
			int wordWidth = 0;
			final float textWidth = paint.measureText(suggestion, 0,
					wordLength);
			int wordWidth2 = 0;
			if (canvas != null) {
				final int canvasWidth = canvas.getWidth();
			
				// In effect the fitted size is used whenever the text is wider than a third of the
				// width; each width is then the larger of an equal share and the fitted text plus
				// 10, else the larger of the share and the text plus 20. At width 480 with 3
				// candidates, 100-pixel text gets 160, while 200-pixel text refitted to 170 gets
				// max(160, 180) = 180.
				if ((int) textWidth > (canvasWidth / 3)
						|| (int) textWidth > (canvasWidth / 2)
						|| (int) textWidth > canvasWidth) {
					paint.setTextSize(fitTextSize);
					final float textWidth2 = paint.measureText(suggestion, 0,
							wordLength);
					wordWidth2 = Math.max(canvasWidth / count,
							(int) textWidth2 + 10);
					wordWidth = wordWidth2;
				} else {
					paint.setTextSize(textSize);
					wordWidth = canvas.getWidth() / count < ((int) textWidth + 20) ? ((int) textWidth + 20)
							: (canvas.getWidth() / count);
				}
			} else {
				// The measuring pass uses the view's own width with the same rules, so widths
				// match the later draw when canvas and view widths agree.
				final int actualWidth = getWidth();
				if ((int) textWidth > (actualWidth / 3)
						|| (int) textWidth > (actualWidth / 2)
						|| (int) textWidth > actualWidth) {
					paint.setTextSize(fitTextSize);
					final float textWidth2 = paint.measureText(suggestion, 0,
							wordLength);
					wordWidth2 = Math.max(actualWidth / count,
							(int) textWidth2 + 10);
					wordWidth = wordWidth2;
				} else {
					paint.setTextSize(textSize);
					wordWidth = getWidth() / count < ((int) textWidth + 20) ? ((int) textWidth + 20)
							: (getWidth() / count);
				}
			}
			candidateWidths[i] = wordWidth;
			candidateStarts[i] = x;
			// Hit test in content coordinates: the candidate whose span [x, x + wordWidth) holds
			// touchX + scrollX is highlighted and selected, unless locked.
			if (touchX != -1 && !scrolled && touchX + scrollX >= x
					&& touchX + scrollX < x + wordWidth) {
				if (canvas != null) {
					// Translate so the highlight's bounds start at 0; it spans from the top
					// padding to the full height, and the translate is undone right after.
					canvas.translate(x, 0);
					highlightDrawable.setBounds(0, bgPadding.top, wordWidth,
							height);
					highlightDrawable.draw(canvas);
					canvas.translate(-x, 0);

					int lastWordStart = candidateStarts[i];
					int hlIndex = lastHighlightedIndex;
					lastHighlightedIndex = i;

					// The preview popup is only built or moved when the highlight moves to a
					// different candidate, not on every redraw.
					if (hlIndex != lastHighlightedIndex) {
						if (i == -1) {
							hidePreview();
						} else {

							final CharSequence previewText = (CharSequence) suggestions
									.get(i);
							previewView.setText(previewText);
							if (KeyboardManager.fontEnabled
									&& KeyboardManager.fontEnabledFile
									&& (VelocityIMETrial.customTypeface != null)) {

								previewView
										.setTypeface(VelocityIMETrial.customTypeface);

							} else
								previewView.setTypeface(Typeface.DEFAULT);
							previewView.measure(MeasureSpec.makeMeasureSpec(0,
									MeasureSpec.UNSPECIFIED), MeasureSpec
									.makeMeasureSpec(0,
											MeasureSpec.UNSPECIFIED));
							int wordLength1 = previewText.length();
							// Preview width uses this view's paint, at whatever size this
							// candidate was measured with, plus 20 pixels and the preview's
							// horizontal padding.
							final int previewTextWidth = (int) (this.paint.measureText(
									previewText, 0, wordLength1) + 20);
							final int previewWidth = previewView.getPaddingLeft()
									+ previewTextWidth
									+ previewView.getPaddingRight();

							final int previewHeight = previewView
									.getMeasuredHeight();
							// Centre the preview over the candidate in window coordinates: start
							// 160, padding 10, scroll 0, candidate width 160 and text width 120
							// give previewX = 150 + (160 - 120) / 2 = 170.
							lastWordStart -= previewView.getPaddingLeft();
							lastWordStart -= getScrollX();
							previewX = lastWordStart
									+ (candidateWidths[i] - previewTextWidth) / 2;
							// Negative height plus the view's window y places the popup just above
							// the strip.
							previewY = -previewHeight;
							final int[] offsetInWindow = new int[2];
							getLocationInWindow(offsetInWindow);
							// An already showing popup is moved and resized in place; otherwise it
							// is sized and shown.
							if (previewPopup.isShowing()) {
								previewPopup
										.update(previewX,
												previewY + offsetInWindow[1],
												previewWidth, previewHeight);
							} else {
								previewPopup.setWidth(previewWidth);
								previewPopup.setHeight(previewHeight);
								previewPopup.showAtLocation(this, Gravity.NO_GRAVITY,
										previewX, previewY + offsetInWindow[1]);
							}
							previewView.setVisibility(VISIBLE);
						}
					}
				}
				// Selection is recorded in both the measuring and the painting pass, and
				// onTouchEvent reads it.
				selectedText = suggestion;
				selectedIndex = i;
			}

			if (canvas != null) {
				// Urdu and Arabic are drawn through a TextView rather than drawText; the y passed
				// is (height - baseline) / 2, e.g. (60 - 42) / 2 = 9.
				if (KeyboardManager.activeKeymapType != null
						&& (KeyboardManager.activeKeymapType == KeyboardLayout.androidurdu || KeyboardManager.activeKeymapType == KeyboardLayout.androidarabic)) {
					drawTextViaView(canvas, suggestion, x, (getHeight()
							- y)
							/ 2, wordWidth, height, paint);
				} else
					canvas.drawText(suggestion, 0, wordLength, x + wordWidth
							/ 2, y, paint);

				paint.setColor(textColor);
				// The divider sits at the right edge of each candidate except the last.
				canvas.translate(x + wordWidth, 0);
				if (i != (count - 1))
					dividerDrawable.draw(canvas);
				canvas.translate(-x - wordWidth, 0);
			}
			x += wordWidth;
		}
		contentWidth = x;
		// Each draw moves one step toward targetScroll and invalidates again, so the scroll
		// animates frame by frame until it arrives.
		if (targetScroll != scrollX) {
			scrollToTarget();
			invalidate();
		}
	}

	private static TextView staticTextView;
	private static PopupWindow staticPopup;

	/**
	 * Draws text by laying out one shared TextView to width by height and drawing it into the
	 * canvas at (x, y), centred by its gravity. The view is created on first use with the static
	 * service as Context, so setService must have run; it is laid out directly and never shown
	 * here. Any Throwable is printed and swallowed so the strip keeps drawing.
	 */
	private static void drawTextViaView(Canvas canvas, CharSequence toDraw,
			int x, int y, int width, int height, Paint paint) {
		try {
			if (staticTextView == null)
				try {
					staticTextView = new TextView(service);
					staticPopup = new PopupWindow(service);
					staticTextView.setPadding(0, 0, 0, 0);
					staticPopup.setWidth(480);
					staticPopup.setHeight(100);
					staticTextView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					staticTextView.setGravity(Gravity.CENTER);
					staticTextView.setVisibility(View.GONE);
					staticPopup.setContentView(staticTextView);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			staticTextView.setText(toDraw);
			staticTextView.setTextColor(paint.getColor());
			staticTextView.setTypeface(paint.getTypeface());
			// Pixel units so the view's size matches the paint's exactly.
			staticTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
			staticTextView.layout(0, 0, width, height);
			canvas.translate(x, y);
			staticTextView.draw(canvas);
			canvas.translate(-x, -y);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the list, keeping at most the first 32 entries; each must be a String or the cast
	 * throws. Scroll returns to 0, then a canvas-less onDraw fills the width arrays and
	 * contentWidth before the real redraw and relayout.
	 */
	public void setSuggestions(final List suggestions,
			final boolean hasAutoCorrection, final boolean typedWordValid,
			final boolean boldHighlight, final byte boldIndex) {
		reset();
		if (suggestions != null) {
			final int suggSize = suggestions.size();
			int suggLimit = Math.min(suggSize, 32);
			final Iterator it = suggestions.iterator();
			while (it.hasNext()) {
				String word = (String) it.next();
				this.suggestions.add(word);
				// Pre-decrement stops after the 32nd add; an empty list never enters the loop, so
				// the zero check cannot be skipped past.
				if (--suggLimit == 0) {
					break;
				}
			}
		}
		typedFirst = typedWordValid;
		this.boldIndex = boldIndex;
		this.scrollTo(0, this.getScrollY());
		targetScroll = 0;
		this.boldHighlight = boldHighlight;
		// Synchronous measuring pass so getContentWidth and touch hit tests have fresh widths
		// before the next real draw.
		onDraw(null);
		invalidate();
		requestLayout();
	}

	/**
	 * Clears suggestions, touch and selection, and zeroes the width and start arrays so stale
	 * spans do not outlive the list.
	 */
	public final void reset() {
		suggestions.clear();
		touchX = -1;
		selectedText = null;
		selectedIndex = -1;
		invalidate();
		Arrays.fill(candidateWidths, 0);
		Arrays.fill(candidateStarts, 0);
	}

	private final GestureDetector gestureDetector;

	@Override
	public boolean onTouchEvent(final MotionEvent me) {
		// Events the gesture detector consumes never update touchX or the selection.
		if (gestureDetector.onTouchEvent(me)) {
			return true;
		}
		final int action = me.getAction();
		final int x = (int) me.getX();
		final int y = (int) me.getY();
		touchX = x;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging to the top edge or above picks the selected candidate at once and clears
			// the selection, so the following UP picks nothing more.
			if (y <= 0 && selectedText != null) {
				service.pickSuggestion(selectedIndex);
				selectedText = null;
				selectedIndex = -1;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Lifting picks only when not locked; selection, touch and preview are cleared either
			// way.
			if (!locked && selectedText != null) {
				service.pickSuggestion(selectedIndex);
			}
			selectedText = null;
			selectedIndex = -1;
			requestLayout();
			hidePreview();
			invalidate();
			break;
		}
		return true;
	}

	public static void hidePreviewFor(CandidateView view) {
		view.hidePreview();
	}

	/**
	 * Clears touch and preview state so the next draw shows no highlight and the next highlight
	 * reopens the popup.
	 */
	private void hidePreview() {
		this.touchX = -1;
		this.lastHighlightedIndex = -1;
		this.previewPopup.dismiss();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		hidePreview();
	}
	/**
	 * Reads the semicolon-separated integer colors under KeyBackground_Gradient for the highlight
	 * gradient. A single color is doubled, e.g. "5" gives [5, 5], since a gradient takes at least
	 * two; an empty value gives white to black. A non-integer entry throws NumberFormatException.
	 */
	private int[] parseGradientColors() {
		final String gradientString = prefs.getString(
				"KeyBackground_Gradient", "");
		int[] gradientColors;
		if (gradientString.length() > 0) {
			final List colors = new ArrayList<String>(Arrays.asList(gradientString.split(";")));
			if (colors.size() == 1){
				colors.add(colors.get(0));
			}
			gradientColors = new int[colors.size()];
			for (int i = 0; i < colors.size(); i++) {
				gradientColors[i] = Integer.parseInt((String) colors.get(i));
			}
		} else {
			gradientColors = new int[] { Color.WHITE, Color.BLACK };
		}
		return gradientColors;
	}

	/**
	 * With a custom theme, rebuilds the background and highlight gradients and the text color from
	 * preferences; otherwise reloads text color and highlight from theme resources, leaving
	 * candidateBackground and the divider tint as they were.
	 */
	public void setCustomTheme(boolean customTheme) {
		this.customTheme = customTheme;

		if (customTheme) {
			for (final ThemeElement type : ThemeElement.values()) {
				switch (type) {
				// Gradients
				case Candidate_Background:
					applyThemeElement(type);
					break;
				// Text
				case Candidate_Text:
					applyThemeColor(type);
					break;
				default:
					break;
				}
			}
			invalidate();
		} else {
			textColor = getResources().getColor(
					KeyboardManager.getLayoutId(this.context,
							KeyboardManager.theme, 2));
			highlightDrawable = getResources().getDrawable(
					KeyboardManager.getLayoutId(this.context,
							KeyboardManager.theme, 3));
		}
	}

	/**
	 * Builds both gradient drawables for a theme element, with settings looked up under its name
	 * without underscores, e.g. Candidate_Background becomes CandidateBackground. Background
	 * colors come from those settings or the default, padded to two when only one is given ("7"
	 * gives [7, 7]); the highlight uses the KeyBackground_Gradient colors but shares the same
	 * stroke and corners.
	 */
	public final void applyThemeElement(final ThemeElement type) {
		final GradientSettings gradientStringObject = new GradientSettings(type
				.name().replaceAll("_", ""), prefs);
		final String gradientString = gradientStringObject.gradientString;
		final GradientDrawable.Orientation gradientOrientation = gradientStringObject.orientation;
		final int borderColor = gradientStringObject.borderColor;
		final int borderWidth = gradientStringObject.borderWidth;
		final int cornerRadius = gradientStringObject.cornerRadius;
		final float[] cornerRadiusArray = gradientStringObject.cornerRadii;
		final boolean stroke = gradientStringObject.strokeEnabled;
		final int strokeLength = gradientStringObject.strokeLength;
		final int strokeGap = gradientStringObject.strokeGap;
		final List gradientColors = Arrays.asList(((gradientString.length() == 0) ? GradientDefaults.defaultGradient : gradientString).split(";"));
		int arrayLength = gradientColors.size();
		if (arrayLength <= 1) {
			arrayLength = 2;
		}
		final int[] gradientArray = new int[arrayLength];
		int i = 0;
		while (i < gradientColors.size()) {
			gradientArray[i] = Integer.parseInt((String) gradientColors.get(i));
			++i;
		}
		while (i < 2) {
			gradientArray[i] = Integer.parseInt((String) gradientColors.get(0));
			++i;
		}

		candidateBackground = new GradientDrawable(gradientOrientation,
				gradientArray);
		
		highlightDrawable = new GradientDrawable(gradientOrientation,parseGradientColors());	
		
		// Dashed stroke with length and gap when stroke is enabled, else a solid border.
		if (stroke) {
			candidateBackground.setStroke(borderWidth, borderColor,
					strokeLength, strokeGap);
			
			((GradientDrawable) highlightDrawable).setStroke(borderWidth, borderColor,
					strokeLength, strokeGap);
			
		} else {
			candidateBackground.setStroke(borderWidth, borderColor);
		
			((GradientDrawable) highlightDrawable).setStroke(borderWidth, borderColor);
		
		}
		invalidate();
		// A single nonzero radius wins; zero falls back to the per-corner array.
		if (cornerRadius != 0) {
			candidateBackground.setCornerRadius(cornerRadius);

			((GradientDrawable) highlightDrawable).setCornerRadius(cornerRadius);
		} else {
			candidateBackground.setCornerRadii(cornerRadiusArray);
	
			((GradientDrawable) highlightDrawable).setCornerRadii(cornerRadiusArray);
		}
		invalidate();
		invalidate();
		invalidate();
	}

	/**
	 * Text color comes from the name plus _Color, e.g. Candidate_Text reads CandidateText_Color;
	 * the divider tint follows it.
	 */
	public final void applyThemeColor(final ThemeElement type) {
		final String name = type.name().replaceAll("_", "");
		textColor = prefs.getInt(name + "_Color",
				GradientDefaults.defaultTextColor);
		dividerDrawable.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
		invalidate();
	}

	/**
	 * Moves 20 pixels toward targetScroll and snaps when the next step would reach or pass it:
	 * from 0 to 50 gives 20, 40, then 50. Called only while targetScroll differs from scrollX, so
	 * the else branch means the target lies to the left.
	 */
	private void scrollToTarget() {
		final int sx = getScrollX();
		if (targetScroll > sx) {
			final int newSx = sx + 20;
			if (newSx >= targetScroll) {
				scrollTo(targetScroll, getScrollY());
				requestLayout();
			} else {
				scrollTo(newSx, getScrollY());
			}
		} else {
			final int newSx = sx - 20;
			if (newSx <= targetScroll) {
				scrollTo(targetScroll, getScrollY());
				requestLayout();
			} else {
				scrollTo(newSx, getScrollY());
			}
		}
	}

	/**
	 * Scales text size and strip height by the key-scale preference, e.g. a 40-pixel dimension at
	 * scale 1.25 becomes 50, then resizes the divider to four fifths of the new height; the layout
	 * params must be LinearLayout ones.
	 */
	public final void updateScale() {
		final double scaleFactor = AppSettings.getKeyScale(prefs);
		textSize = (int) Math
				.round(getResources().getDimension(R.dimen.candidate_text_size)
						* scaleFactor);
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
		params.height = (int) Math.round(getResources().getDimension(
				R.dimen.candidate_strip_height)
				* scaleFactor);

		setLayoutParams(params);
		dividerDrawable.setBounds(0, 0, dividerDrawable.getIntrinsicWidth(),
				(params.height * 4) / 5);
	}
}
