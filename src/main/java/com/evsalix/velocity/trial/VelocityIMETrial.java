package com.evsalix.velocity.trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.StatFs;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.MetaKeyKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.voiceime.VoiceRecognitionTrigger;

import java.io.CharArrayWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.KeyboardInputListener;
import unnamed.EngineHandler;
import unnamed.MultiKeyEvent;
import unnamed.KeyPressEvent;
import unnamed.PrefKeys;
import unnamed.ResizeKeyboardDialog;
import unnamed.AppSettings;
import unnamed.SpanHelper;
import unnamed.HelpDialog;
import unnamed.KeyboardManager;
import unnamed.KeyboardLayout;
import unnamed.ThemeColor;
import unnamed.LanguageKeyboard;
import unnamed.TrialChoiceClickListener;
import unnamed.TrialDialogCancelListener;
import unnamed.TrialCheckTask;
import unnamed.StatsUploadTask;
import unnamed.TrialMessageHandler;
import unnamed.KoreanJamo;
import unnamed.KoreanJamoHelper;
import unnamed.MetaStateBits;
import unnamed.ComposingInputConnection;
import unnamed.TrialTouchListener;
import unnamed.SymbolKeyAction;
import unnamed.EmoticonKeyAction;
import unnamed.CloseKeyboardAction;
import unnamed.ImeSwitchHelper;
import unnamed.TrialRef;

public class VelocityIMETrial extends InputMethodService implements
		KeyboardInputListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

	/**
	 * Cache from KeyboardLayout ordinal to a small layout code used by every layout switch in this
	 * class; built once by getKeymapIndex, and a slot left at 0 means the layout has no code,
	 * which each switch treats as its default case.
	 */
	private static int[] keymapIndexMap;

	/**
	 * Static, so the static dismissPopup can close it; created lazily by showAlternates and reused
	 * for each long press.
	 */
	public static PopupWindow alternatesPopup = null;
	/**
	 * Shared typeface for the extract editor; loadCustomTypeface sets it from the configured font
	 * file or to null on failure, usesCustomFont sets it to Typeface.DEFAULT for password, email
	 * and phone fields, and onDestroy clears it.
	 */
	public static Typeface customTypeface = null;
	/**
	 * Set by reloadKeyboard from hasLanguageMatch.
	 */
	public static boolean voiceLanguageSupported = false;
	/**
	 * When true, handleCharacter stops appending to composingWord and onRelease calls
	 * messageHandler.sendStop after each key.
	 */
	public static boolean composingDisabled = false;

	/**
	 * Process-wide settings object, created by the first getAppSettings call and shared by all
	 * instances.
	 */
	private static AppSettings appSettings = null;

	private SharedPreferences prefs;
	private int orientation;
	/**
	 * True when a hardware keyboard is present and not hidden. It is
	 * recomputed in onCreate, onConfigurationChanged, onStartInput and onStartInputView.
	 */
	private boolean hardKeyboardShown;
	/**
	 * Language picker built by the -106 key; hideWindow and onDestroy dismiss and drop it, and the
	 * -100 key will not open the options menu while it is showing.
	 */
	private AlertDialog languageDialog;
	/**
	 * Keyboard mode code picked in onStartInputView: 1 text, 2 number or date, 3 phone, 4 URI, 5
	 * email or password, 6 short message; toggleMetaState passes it to loadShiftedKeyboard. Fields
	 * of other input classes leave the previous value in place.
	 */
	private int inputTypeMode;

	/**
	 * Usage counters kept by addKeystrokeStats together with keysPressed, totalChars, keysSaved,
	 * totalWords and nextWords; all are restored in onCreate and written back in onUnbindInput.
	 */
	private int wordCompletionCount, totalWordCompletion, commitCount;

	private View settingsOptionView, helpOptionView, languageHelpOptionView,
			atrOptionView, themeOptionView, resizeOptionView;

	private VoiceRecognitionTrigger voiceTrigger;
	private ImageButton micButton;
	private View voiceView;

	/**
	 * Keystroke totals; each addKeystrokeStats call recomputes keysSaved as totalChars minus
	 * keysPressed.
	 */
	private int keysPressed, totalChars, keysSaved;
	private int totalWords, nextWords;

	private boolean vibrationEnabled;
	private boolean soundEnabled;

	/**
	 * Case level for the next output: 0 lower, 1 capitalize the first letter, 2 all capitals.
	 * applyCase reads it to re-case candidates, and updateWordHistory, updateCandidatesFor and
	 * updateShiftFromCaps move it between levels.
	 */
	private int shiftState;

	private LatinKeyboardView keyboardView;
	private CandidateView candidateView;
	/**
	 * Completions the editor supplied through onDisplayCompletions, used only while
	 * fullscreenInput is true; pickSuggestion commits one and clears the array.
	 */
	private CompletionInfo[] completions;

	/**
	 * Loaded from resources in onCreate; isSeparator tests membership in wordSeparators, while
	 * sentenceSeparators drive the punctuation move after a space and the shift-on-next-word check
	 * in updateWordHistory.
	 */
	private String wordSeparators;
	private String sentenceSeparators;

	private Vibrator vibrator = null;
	private MediaPlayer clickSound = null;
	private AudioManager audioManager = null;

	/**
	 * Set when a volume or menu key is released; while set, resetComposing leaves a running engine
	 * request uncancelled. Cleared by the next onKeyDown, by onUnbindInput and by onFinishInput.
	 */
	private boolean hardKeyHeld = false;

	/**
	 * The word under construction, shown in the editor as composing text through
	 * setStyledComposingText or setComposingRegion; emptied on commit, reset, field start and
	 * finish.
	 */
	private StringBuilder composingWord = new StringBuilder();

	/**
	 * True when the field takes composing and suggestions; onStartInput sets it from the input
	 * class, variation and flags, and an evaluation count of zero turns it off.
	 */
	private boolean inWordMode = false;
	/**
	 * True when the field asked for auto-complete and the IME is fullscreen; then the editor's own
	 * completions fill the strip and updateCandidates returns without doing anything.
	 */
	private boolean fullscreenInput = false;
	/**
	 * Caps lock flag; for script layouts it is flipped together with the shifted keyboard in
	 * toggleMetaState instead of following metaState.
	 */
	private boolean capsLock = false;

	/**
	 * Strings shown in the candidate strip, after case has been applied. Index 0 is what a pending
	 * commit sends, and pickSuggestion indexes into it directly.
	 */
	private ArrayList candidates = new ArrayList();
	/**
	 * Raw engine suggestions, reached from outside through getSuggestions; updateCandidates copies
	 * them into candidates with case applied.
	 */
	private ArrayList suggestions = new ArrayList();
	/**
	 * Index into the suggestion list, or -1 for none; with autoCorrect on, updateCandidates
	 * highlights candidates[selectedCandidate + 1] if that index exists, e.g. 0 highlights index
	 * 1.
	 */
	private byte selectedCandidate = -1;

	/**
	 * Data file passed to the engine's requestLoad.
	 */
	private String dataFilePath = AppSettings.dataDirectory + "Velocity.ini";

	private boolean licenseAccepted = false;
	private String activeKeymap = null;

	public KeyboardManager keyboardState = null;

	/**
	 * Modifier bits in the MetaKeyKeyListener format; getMetaState on it returns 0 for off, 1 for
	 * pressed once and 2 for locked, and the shift and alt cycles switch on that value.
	 */
	private long metaState = 0;
	private MetaStateBits metaKeyStates = new MetaStateBits();

	/**
	 * Key code whose long press opened the alternates popup; onKeyUp swallows that key's release
	 * instead of typing it.
	 */
	private int longPressKey = 0;
	private boolean longPressActive = false;

	/**
	 * True while a space, pending commit or picked suggestion is being committed; during that time
	 * updateCandidatesFor keeps an active caps lock or shiftState 2 instead of recomputing case
	 * from the cursor.
	 */
	private boolean committingSpace = false;
	/**
	 * True only inside onConfigurationChanged; onStartInput checks it to keep meta state and skip
	 * the restart commit.
	 */
	private boolean inConfigChange = false;

	private boolean paidLicense = false;
	/**
	 * Set on a back key down; onFinishInput then removes the notification, hideWindow skips
	 * re-showing the candidates, and hideWindow clears it again.
	 */
	private boolean backPressed = false;

	private NotificationManager notificationManager = null;
	private int notificationId = 1;

	/**
	 * Marks that the IME has just edited the field itself; the next onUpdateSelection sees it set
	 * and does not rebuild the composing word, and clears it on every call.
	 */
	private boolean inputConnectionReady = false;

	/**
	 * Wrapper around the platform input connection, created on the first onStartInput and pointed
	 * at the new connection on later ones; most edits in this class go through it.
	 */
	private ComposingInputConnection inputConnection = null;

	/**
	 * When true, handleDelete clears the whole composing word instead of one character; set by a
	 * held delete key (-107) and by handleDelete when a commit was pending.
	 */
	private boolean clearOnDelete = false;
	private boolean autoCorrect = false;

	/**
	 * Typed word saved when a space commits the auto-corrected alternate instead;
	 * onUpdateExtractedText uses it to commit the typed word plus a space. Any key but delete
	 * clears it.
	 */
	private StringBuilder typedBuffer = new StringBuilder();
	/**
	 * Alternate candidate that a space commits in place of composingWord; filled by the
	 * auto-correct highlight and by applyCase, cleared on delete and at the start of
	 * updateCandidates.
	 */
	private StringBuilder altCandidateBuffer = new StringBuilder();
	/**
	 * Expansion of the word shortcut matching the composing word; pickSuggestion commits it when
	 * the placeholder candidate (word plus ellipsis) is chosen.
	 */
	private StringBuilder swipeBuffer = new StringBuilder();

	private boolean textInputMode = false;
	private boolean emailMode = false;

	/**
	 * Options menu for the -100 key, built once and reused; hideWindow and onDestroy dismiss and
	 * drop it.
	 */
	private Dialog optionsDialog = null;

	/**
	 * Language list read by hasLanguageMatch; null or empty means no voice language matches.
	 */
	List languages = null;

	/**
	 * Mirror of the noema.atrstatus preference; enables the shortcut lookup in updateCandidates
	 * and the shortcut item in the options menu.
	 */
	private boolean atrEnabled = false;
	private VelocityCommunity community = null;
	private boolean broadcastStarted = false;

	/**
	 * While true, the next character first commits candidates[0] and a space, a delete clears the
	 * whole word, and keystroke stats are not counted.
	 */
	public boolean pendingCommit = false;

	/**
	 * Days left in the evaluation, parsed in onStartInput; below 4 a reminder is shown, and at 0
	 * word mode is turned off and TrialCheckTask started, with evaluationRunning keeping it to one
	 * task until cleared.
	 */
	private long evaluationDaysLeft = 0;
	private boolean evaluationRunning = false;
	private String licenseKey = null;
	private String deviceId = null;
	private String installerTag = null;

	/**
	 * Keeps StatsUploadTask to one run until clearTransferStarted resets it.
	 */
	private boolean transferStarted = false;

	/**
	 * Composing length at the last rebuild or delete; addKeystrokeStats compares it with the
	 * committed word's typed length to count keys, then zeroes it.
	 */
	private int lastWordLength = 0;

	/**
	 * One-entry list shown by updateCandidates when a reset finds no candidates.
	 */
	private ArrayList emptyMessages = new ArrayList();
	/**
	 * Set by refreshComposingWord when nothing precedes the cursor or the character before it is
	 * not a space, tab or word separator; pickSuggestion then replaces the whole word around the
	 * cursor.
	 */
	private boolean sentenceStart = false;

	/**
	 * Receives queued keys from onKey; the engine handlers are built with it.
	 */
	private TrialMessageHandler messageHandler = new TrialMessageHandler(this);
	/**
	 * Replaced by reloadVelocityEngine when no longer active; getSuggestionEngine hands it out.
	 */
	private EngineHandler suggestionEngine = null;

	/**
	 * Fills the table on first use. Each assignment sits in its own try block so a KeyboardLayout
	 * constant missing at run time (NoSuchFieldError) only leaves its slot at 0 instead of failing
	 * the whole table. Codes 5, 10 and 16 to 20 (Greek, Latin, Russian, Ukrainian, Uzbek and the
	 * two Bulgarian layouts) are grouped together by several switches for shift handling.
	 */
	private static int[] getKeymapIndex() {
		int[] keymapIndex = keymapIndexMap;
		if (keymapIndex == null) {
			keymapIndex = new int[KeyboardLayout.values().length];
			try {
				keymapIndex[KeyboardLayout.androidarabic.ordinal()] = 1;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidbengali.ordinal()] = 2;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidbulgarianph.ordinal()] = 19;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidbulgarianstd.ordinal()] = 20;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androiddevanagari.ordinal()] = 3;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androiddevanew.ordinal()] = 4;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidgreek.ordinal()] = 5;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidgujarati.ordinal()] = 6;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidgurmukhi.ordinal()] = 7;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidkannada.ordinal()] = 8;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidkorean.ordinal()] = 9;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidlatinqwerty.ordinal()] = 10;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidmalayalam.ordinal()] = 11;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidodia.ordinal()] = 12;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidrussian.ordinal()] = 16;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidtamil.ordinal()] = 13;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidtelugu.ordinal()] = 14;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidukrainian.ordinal()] = 17;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androidurdu.ordinal()] = 15;
			} catch (NoSuchFieldError e) {
			}
			try {
				keymapIndex[KeyboardLayout.androiduzbek.ordinal()] = 18;
			} catch (NoSuchFieldError e) {
			}
			// Stored after all slots are set; a caller that arrives before this point just builds
			// the same table again.
			keymapIndexMap = keymapIndex;
		}
		return keymapIndex;
	}

	/**
	 * Fixed to false.
	 */
	public static boolean isDisabled() {
		return false;
	}

	/**
	 * The static accessors here and below take the service as an argument so classes in other
	 * packages can read or change its private fields; they do no checks, and a null service
	 * throws.
	 */
	public static void setWordMode(VelocityIMETrial imeService, boolean wordMode) {
		imeService.inWordMode = wordMode;
	}

	public static ArrayList getSuggestions(VelocityIMETrial imeService) {
		return imeService.suggestions;
	}

	public static void setSelectedCandidate(VelocityIMETrial imeService, byte selected) {
		imeService.selectedCandidate = selected;
	}

	public static SharedPreferences getPrefs(VelocityIMETrial imeService) {
		return imeService.prefs;
	}

	public static AlertDialog getLanguageDialog(VelocityIMETrial imeService) {
		return imeService.languageDialog;
	}

	public static ComposingInputConnection getInputConnection(VelocityIMETrial imeService) {
		return imeService.inputConnection;
	}

	public static void clearTextInputMode(VelocityIMETrial imeService) {
		imeService.textInputMode = false;
	}

	public static boolean isTextInputMode(VelocityIMETrial imeService) {
		return imeService.textInputMode;
	}

	public static Dialog getOptionsDialog(VelocityIMETrial imeService) {
		return imeService.optionsDialog;
	}

	public static void clearEvaluationRunning(VelocityIMETrial imeService) {
		imeService.evaluationRunning = false;
	}

	public static String getLicenseKey(VelocityIMETrial imeService) {
		return imeService.licenseKey;
	}

	public static String getDeviceId(VelocityIMETrial imeService) {
		return imeService.deviceId;
	}

	public static String getInstallerTag(VelocityIMETrial imeService) {
		return imeService.installerTag;
	}

	public static void clearTransferStarted(VelocityIMETrial imeService) {
		imeService.transferStarted = false;
	}

	/**
	 * Later calls return the first instance even if given a different context.
	 */
	public static AppSettings getAppSettings(Context context) {
		if (appSettings == null) {
			appSettings = new AppSettings(context);
		}
		return appSettings;
	}

	public static EngineHandler getSuggestionEngine(VelocityIMETrial imeService) {
		return imeService.suggestionEngine;
	}

	/**
	 * Builds the engine, checks license and setup state, then loads separators, feedback services
	 * and saved counters. The setup check opens MainScreen, which also hides the keyboard,
	 * whenever the license, language directory or trigram flag is missing.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		suggestionEngine = new EngineHandler(messageHandler);

		emptyMessages.clear();
		emptyMessages.add(getString(R.string.please_try_again));

		appSettings = getAppSettings(this.getApplicationContext());
		KeyboardManager.init(this);

		prefs = getSharedPreferences("noema2", 0);

		// Registered so onSharedPreferenceChanged sees the engine-reload flag and keyboard-size
		// changes.
		prefs.registerOnSharedPreferenceChangeListener(this);

		licenseAccepted = AppSettings.readBooleanPreference("noema.accepted2", this, prefs);
		loadPreferences();

		// Any installed language counts as a paid license; onStartInput refreshes this.
		paidLicense = appSettings.getLanguageCount() > 0;
		loadLicenseInfo();

		// deviceId holds AppSettings.getVersionCode's result, parsed here as a decimal int, so a
		// non-numeric value throws; when it differs from the stored noema.whatsnewdialogshown
		// value the ini file is rewritten.
		if (Integer.valueOf(deviceId).intValue() != prefs.getInt("noema.whatsnewdialogshown", 0)) {
			appSettings.rewriteIniFile();
		}

		if (licenseAccepted && appSettings.isLanguageDirectory(appSettings.getActiveName())
				&& prefs.getBoolean("noema.trigramupdated2.1.3", false)) {
			AppSettings.updateTrigrams();
		} else {
			launchActivity(MainScreen.class);
		}

		composingWord.setLength(0);
		wordSeparators = getResources().getString(R.string.word_separators);
		sentenceSeparators = getResources().getString(
				R.string.sentence_separators);
		keyboardState = KeyboardManager.getInstance();
		Configuration config = getResources().getConfiguration();
		orientation = config.orientation;
		getBaseContext();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		clickSound = MediaPlayer.create(getBaseContext(), R.raw.button_28);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		hardKeyboardShown = config.keyboard != Configuration.KEYBOARD_NOKEYS
				&& config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
		voiceTrigger = new VoiceRecognitionTrigger(this);
		voiceTrigger.a(new TrialRef(this));

		// Seeds noema.transferstats when absent; onStartInput later parses it with parseDaysLeft
		// and starts an upload when it reads 0.
		String transferStats = prefs.getString("noema.transferstats", null);
		if (transferStats == null) {
			fetchTransferStats();
		}

		// Counters restored here are written back in onUnbindInput.
		keysPressed = prefs.getInt("noema.keyspressed", 0);
		totalChars = prefs.getInt("noema.totalchars", 0);
		keysSaved = prefs.getInt("noema.keysaved", 0);
		totalWords = prefs.getInt("noema.totalwords", 0);
		nextWords = prefs.getInt("noema.nextwords", 0);
		wordCompletionCount = prefs.getInt("noema.wordcompletion", 0);
		totalWordCompletion = prefs.getInt("noema.totalwordcompletion", 0);
		commitCount = prefs.getInt("noema.commitCount", 0);
	}

	/**
	 * Restores shift and caps state across a configuration change: the sticky flag and mode are
	 * read before super.onConfigurationChanged so the soft keyboard can be reloaded in the same
	 * mode afterwards, then caps lock is reapplied or dropped by layout, and non-empty candidates
	 * are shown again.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		// Lets onStartInput, if it runs during this call, keep the meta state.
		inConfigChange = true;
		dismissPopup();
		boolean prevStickyState = keyboardState.isSticky();
		int previousMode = keyboardState.getMode();
		super.onConfigurationChanged(config);
		hardKeyboardShown = config.keyboard != Configuration.KEYBOARD_NOKEYS
				&& config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;

		activeKeymap = prefs.getString("noema.activekeymap", null);

		// Only for the soft keyboard, with a view and a mode above 0 active.
		if (!hardKeyboardShown && keyboardView != null && keyboardState != null
				&& previousMode > 0) {
			keyboardState.onWidthChanged(false);
			keyboardState.setKeyboardMode(previousMode, getCurrentInputEditorInfo().imeOptions);

			// Shift level 2 (locked) draws the keys locked; any nonzero level draws them shifted.
			keyboardView.applyShift(MetaKeyKeyListener.getMetaState(
					metaState, KeyEvent.META_SHIFT_ON) == 2);
			keyboardView.setKeyboardShifted(MetaKeyKeyListener.getMetaState(
					metaState, KeyEvent.META_SHIFT_ON) != 0);

			if (capsLock && keyboardState.isTextMode() && !prevStickyState) {
				((LanguageKeyboard) keyboardView.getKeyboard())
						.setShiftLocked(capsLock);
			} else if (prevStickyState) {
				keyboardState.refreshKeyboard();
			}

			// For layouts outside codes 5, 10 and 16 to 20 caps lock is turned off here and
			// cleared on the keyboard; e.g. a Tamil layout (code 13) with caps lock on comes out
			// with capsLock false.
			if (capsLock && keyboardState.isTextMode() && !prevStickyState
					&& KeyboardManager.activeKeymapType != null) {
				switch (getKeymapIndex()[KeyboardManager.activeKeymapType.ordinal()]) {
				case 5:
				case 10:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					break;
				default:
					capsLock = !capsLock;
					((LanguageKeyboard) keyboardView.getKeyboard())
							.setShiftLocked(capsLock);
					break;
				}
			}
		}

		// With a hardware keyboard, a non-Latin keymap and the soft keyboard set to Display, caps
		// lock is likewise switched off.
		if (activeKeymap != null && hardKeyboardShown && !KeyboardManager.latinKeymap
				&& prefs.getString("noema.showsoftkeyboard", "Hide").equalsIgnoreCase("Display")
				&& capsLock && keyboardState.isTextMode() && !prevStickyState) {
			capsLock = !capsLock;
			((LanguageKeyboard) keyboardView.getKeyboard())
					.setShiftLocked(capsLock);
		}
		if (config.orientation != orientation) {
			orientation = config.orientation;
		}

		// Non-empty candidates are shown again when either keyboard is in use.
		if ((candidates.size() > 0) && (hardKeyboardShown || isInputViewShown())) {
			showCandidates(candidates, true, true, true, (byte) 0);
		}
		inConfigChange = false;
	}

	/**
	 * The platform call always receives true, whatever finishingInput is.
	 */
	@Override
	public void onFinishCandidatesView(boolean finishingInput) {
		super.onFinishCandidatesView(true);
	}

	@Override
	public void onBindInput() {
		super.onBindInput();
	}

	/**
	 * Clears input state and persists the counters; each counter is committed in its own editor
	 * transaction, so eight separate writes happen.
	 */
	@Override
	public void onUnbindInput() {
		hardKeyHeld = false;
		cancelNotification();

		super.onUnbindInput();
		resetComposing();
		prefs.edit().putInt("noema.keyspressed", keysPressed).commit();
		prefs.edit().putInt("noema.totalchars", totalChars).commit();
		prefs.edit().putInt("noema.keysaved", keysSaved).commit();
		prefs.edit().putInt("noema.totalwords", totalWords).commit();
		prefs.edit().putInt("noema.nextwords", nextWords).commit();
		prefs.edit().putInt("noema.wordcompletion", wordCompletionCount).commit();
		prefs.edit().putInt("noema.totalwordcompletion", totalWordCompletion)
				.commit();
		prefs.edit().putInt("noema.commitCount", commitCount).commit();
	}

	@Override
	public void onInitializeInterface() {
	}

	/**
	 * Starts the view in mode 1 with no IME options; onStartInputView sets the real mode for the
	 * field.
	 */
	@Override
	public View onCreateInputView() {
		keyboardState.refreshKeyboardView();
		keyboardState.onWidthChanged(true);
		keyboardState.setKeyboardMode(1, 0);
		return keyboardState.getKeyboardView();
	}

	/**
	 * setService hands the candidate view this instance; the container around the view, not the
	 * view itself, is returned to the platform.
	 */
	@Override
	public View onCreateCandidatesView() {
		keyboardState.refreshCandidateView();
		keyboardState.onWidthChanged(true);
		candidateView = keyboardState.getCandidateView();
		candidateView.setService(this);
		return keyboardState.getCandidateContainer();
	}

	/**
	 * Sets up per-field state. For text fields word mode is on for plain, web and auto-complete
	 * text and off for password, visible password and filter variations; number, phone and date
	 * fields leave it false. In word mode it runs license and evaluation checks, loads the engine
	 * if needed and rebuilds the composing word from the text before the cursor.
	 */
	@Override
	public void onStartInput(EditorInfo editorInfo, boolean restarting) {

		super.onStartInput(editorInfo, restarting);

		// Spans saved for the previous field are dropped before any new composing text is built.
		SpanHelper.clearSpans();
		try {
			// A failure is only logged; if it happens on the first call the wrapper stays null.
			if (inputConnection == null) {
				inputConnection = new ComposingInputConnection(getCurrentInputConnection());
			} else {
				inputConnection.setTarget(getCurrentInputConnection());
			}
		} catch (Exception e) {
			Log.e("VelocityIMETrial", "onStartInput: Error: " + e.toString());
		}

		// Sends the recognizer language query; the reply goes to LanguageDetailsChecker.
		requestLanguageDetails();

		if (keyboardState.getCandidateView() != null) {
			candidateView = keyboardState.getCandidateView();
		}

		Configuration config = getResources().getConfiguration();
		hardKeyboardShown = config.keyboard != Configuration.KEYBOARD_NOKEYS
				&& config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;

		// During a configuration change the shift, alt and caps state survive; otherwise they
		// start cleared for the new field.
		if (!inConfigChange) {
			if (getCurrentInputConnection() != null && inputConnection != null) {
				// shift, alt and sym states, pressed and locked
				inputConnection.clearMetaKeyStates(1799);
			}
			metaState = metaKeyStates.emptyMetaState();
			capsLock = false;
		}

		// Per-field flags start off; the switch below turns them on as the field's type allows.
		inWordMode = false;
		fullscreenInput = false;
		completions = null;
		textInputMode = false;
		emailMode = false;
		pendingCommit = false;
		lastWordLength = 0;
		sentenceStart = false;

		switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
		case InputType.TYPE_CLASS_TEXT:
			inWordMode = true;
			textInputMode = true;
			int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
			switch (variation) {
			case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
				emailMode = true;
				break;
			case InputType.TYPE_TEXT_VARIATION_PASSWORD:
			case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
			case InputType.TYPE_TEXT_VARIATION_FILTER:
				inWordMode = false;
				textInputMode = false;
				break;
			case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
				inWordMode = true;
				textInputMode = true;
				break;
			default:
				break;
			}
			// A field flagged for no suggestions still gets word mode.
			if ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) {
				inWordMode = true;
				textInputMode = true;
			}

			// Auto-complete fields get word mode unless they are password fields; fullscreenInput
			// then follows the current fullscreen state, so completions come through
			// onDisplayCompletions.
			if ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
				inWordMode = true;
				textInputMode = true;
				switch (variation) {
				case InputType.TYPE_TEXT_VARIATION_PASSWORD:
				case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
					inWordMode = false;
					textInputMode = false;
					break;
				default:
					break;
				}
				fullscreenInput = isFullscreenMode();
			}

			// Settings are re-read on each text field so changes made elsewhere apply here.
			activeKeymap = prefs.getString("noema.activekeymap", null);
			paidLicense = appSettings.getLanguageCount() > 0;
			atrEnabled = prefs.getBoolean("noema.atrstatus", false);

			suggestionEngine.requestSpellCheck(prefs.getBoolean("noema.spellcheck2", false));
			autoCorrect = prefs.getBoolean("noema.autocorrection", false);

			licenseAccepted = AppSettings.readBooleanPreference("noema.accepted2", this,
					prefs);
			// Setup gate: with license, language directory and trigram flag all in place the
			// settings screen opens whenever noema.uploadlicenseshown is still false; otherwise
			// MainScreen opens.
			if (inWordMode) {

				if (licenseAccepted
						&& appSettings.isLanguageDirectory(appSettings.getActiveName())
						&& prefs.getBoolean("noema.trigramupdated2.1.3", false)) {
					if (!prefs.getBoolean("noema.uploadlicenseshown", false)) {
						launchActivity(VelocityIMESettings.class);
					}
				} else {
					launchActivity(MainScreen.class);
				}

				// Reminder for the last days: e.g. 3 days left builds the key noema.3_day_msg, the
				// toast shows only if that key is not yet true, and then the key is set, so each
				// count is announced once. Zero days shows no toast.
				evaluationDaysLeft = AppSettings.parseDaysLeft(prefs.getString(
						"noema.evaluation", null));
				if (evaluationDaysLeft < 4) {
					long daysLeft = evaluationDaysLeft;
					String days = daysLeft + " day(s) left in the trial period, buy Velocity before expiry";
					String prop = "noema." + daysLeft + "_day_msg";

					if (daysLeft > 0 && !prefs.getBoolean(prop, false)) {
						showToast(days);
						prefs.edit().putBoolean(prop, true).commit();
					}
				}

				// An expired evaluation turns word mode off for this field and starts
				// TrialCheckTask, at most one at a time.
				if (evaluationDaysLeft == 0) {
					inWordMode = false;

					if (!evaluationRunning) {
						evaluationRunning = true;
						new TrialCheckTask(this).execute("abc");
					}
				}

				// The stored transfer stamp is parsed like the evaluation date; a value of 0
				// starts StatsUploadTask once until the flag is cleared.
				long transferStats = AppSettings.parseDaysLeft(prefs.getString(
						"noema.transferstats", null));
				if (transferStats == 0 && !transferStarted) {
					transferStarted = true;
					new StatsUploadTask(this).execute("");
				}
			}

			// Runs only after the upload license was accepted: schedules the transfer if
			// broadcasting has not started, records the first transfer date, and retries transfers
			// that are overdue.
			if (prefs.getBoolean("noema.uploadlicenseaccepted", false)) {
				broadcastStarted = prefs.getBoolean("noema.broadcaststarted",
						false);
				String dataTransferDate = prefs.getString(
						"noema.datatransfer", null);
				int transferAttempts = prefs.getInt(
						"noema.datatransfer.attempts", 0);

				if (community == null) {
					community = new VelocityCommunity(this);
				}

				if (!broadcastStarted) {
					community.cancelTransfer();
					community.scheduleTransfer();
				}

				// The first date is stored as yyyy-MM-dd in the English locale, independent of the
				// device locale.
				if (broadcastStarted && dataTransferDate == null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
							Locale.ENGLISH);
					String currentDate = sdf.format(Calendar.getInstance()
							.getTime());
					prefs.edit()
							.putString("noema.datatransfer", currentDate)
							.commit();
					prefs.getString("noema.datatransfer", null);
				}
				int daysSinceTransfer = community.getDaysSinceTransfer();

				// Only for package names containing trial: after more than 15 days since the last
				// transfer, with at least one attempt recorded, open dialogs are closed and the
				// settings screen is shown once, guarded by noema.transfer_dialog.
				if (getPackageName().contains("trial")) {
					int count = prefs.getInt("noema.datatransfer.attempts", 0);
					if (daysSinceTransfer > 15 && count != 0
							&& !prefs.getBoolean("noema.transfer_dialog", false)) {
						if (languageDialog != null && languageDialog.isShowing()) {
							languageDialog.dismiss();
						}
						if (optionsDialog != null) {
							optionsDialog.dismiss();
						}
						launchActivity(VelocityIMESettings.class);
						prefs.edit().putBoolean("noema.transfer_dialog", true)
								.commit();
					}
				}

				// Transfers more than 7 days old are retried when online, if at least one attempt
				// was recorded.
				if (broadcastStarted && daysSinceTransfer > 7
						&& transferAttempts != 0) {
					community.startTransferWhenOnline();
				}
			}

			// A restart outside a configuration change commits and drops the old composing word.
			if (restarting && !inConfigChange) {
				commitComposing();
				resetComposing();
			}

			// With a hardware keyboard the settings notification appears for Latin keymaps, or for
			// other keymaps when the soft keyboard is set to Hide.
			if (activeKeymap != null) {
				boolean softKeyboardOn = prefs.getString(
						"noema.showsoftkeyboard", "Hide").equalsIgnoreCase(
						"Display");
				if (hardKeyboardShown && (KeyboardManager.latinKeymap || (!KeyboardManager.latinKeymap && !softKeyboardOn))) {
					showNotification();
				}
				altCandidateBuffer.setLength(0);
				typedBuffer.setLength(0);
			}

			if (KeyboardManager.koreanKeymap) {
				KoreanJamoHelper.getInstance();
			}

			if (keyboardView != null) {
				keyboardView.setProximityCorrectionEnabled(true);
			}

			loadPreferences();

			// For paid word-mode fields the engine is loaded here if it is not yet, and candidates
			// stay hidden until suggestions arrive.
			if (inWordMode && paidLicense) {
				setCandidatesViewShown(false);
				if (!suggestionEngine.isLoaded()) {
					resetComposing();
					reloadVelocityEngine();
				}
				loadCustomTypeface();
				onCreateExtractTextView();
			}

			boolean refreshed = false;

			// On a fresh start with a selected range that does not end at the end of the text, the
			// selection collapses to its end; e.g. in hello world with 0..5 selected the cursor
			// goes to 5, while with 6..11 selected nothing changes since 11 equals the length.
			if (!restarting && inputConnection != null) {
				ExtractedText extractedText = inputConnection
						.getExtractedText(new ExtractedTextRequest(), InputConnection.GET_EXTRACTED_TEXT_MONITOR);

				if (extractedText != null && extractedText.text != null) {
					CharSequence charSequence = extractedText.text;
					if (charSequence.length() > 0) {
						if (!(charSequence.length() == extractedText.selectionEnd)) {
							if (!(extractedText.selectionStart == extractedText.selectionEnd)) {
								inputConnection.setSelection(
										extractedText.selectionEnd,
										extractedText.selectionEnd);
								refreshed = true;
							}
						}
					}
				}
			}

			// True unless restarting during a configuration change. The composing word is rebuilt
			// only if the selection was not just moved, and inputConnectionReady is set for an
			// empty field so the selection update that follows is ignored.
			if ((!restarting || !inConfigChange) && !refreshed
					&& (inWordMode || KeyboardManager.koreanKeymap) && inputConnection != null) {
				inputConnection.beginBatchEdit();
				refreshComposingWord();
				inputConnection.endBatchEdit();
				if (isEmptyField()) {
					inputConnectionReady = true;
				} else {
					inputConnectionReady = false;
				}
			}
			break;

		// Number, phone and date fields stay out of word mode with no further setup; other classes
		// only update the shift display.
		case InputType.TYPE_CLASS_NUMBER:
		case InputType.TYPE_CLASS_PHONE:
		case InputType.TYPE_CLASS_DATETIME:
			break;
		default:
			updateShiftState(editorInfo);
			break;
		}

		// Gestures follow the preference, but are off for fields that are neither text nor word
		// mode.
		KeyboardManager.gestureEnabled = prefs.getBoolean("noema.gesture", false);

		if (!textInputMode && !inWordMode) {
			KeyboardManager.gestureEnabled = false;
		}
		// With a hardware keyboard the candidate area is shown and hidden at once, then
		// suggestions are requested.
		if (hardKeyboardShown) {
			setCandidatesViewShown(true);
			setCandidatesViewShown(false);
			suggestionEngine.requestSuggestions(false);
		}
	}

	/**
	 * In word mode a click on the fullscreen editor is swallowed; otherwise the platform handles
	 * it.
	 */
	@Override
	public void onExtractedTextClicked() {
		if (!inWordMode) {
			super.onExtractedTextClicked();
		}
	}

	/**
	 * Closes any popup keyboard before finishing; the platform call always gets true.
	 */
	@Override
	public void onFinishInputView(boolean finishingInput) {
		if (keyboardState.getKeyboardView() != null) {
			keyboardState.getKeyboardView().dismissPopupKeyboard();
		}

		super.onFinishInputView(true);
	}

	/**
	 * composingWord is emptied before commitComposing, so that call only finishes the editor's
	 * composing text and requests suggestions; the word is not fed to the engine or to the stats.
	 */
	@Override
	public void onFinishInput() {
		composingWord.setLength(0);
		pendingCommit = false;
		suggestionEngine.requestCancel();
		hardKeyHeld = false;

		commitComposing();
		resetComposing();
		shiftState = 0;
		inWordMode = false;
		setCandidatesViewShown(false);
		if (backPressed) {
			cancelNotification();
		}

		if (keyboardView != null) {
			keyboardView.clearKeyboardState();
		}
		super.onFinishInput();
	}

	/**
	 * Picks the soft keyboard mode from the field type and records it in inputTypeMode; nothing
	 * here runs until a keyboard view exists.
	 */
	@Override
	public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
		cancelNotification();
		Configuration config = getResources().getConfiguration();
		hardKeyboardShown = config.keyboard != Configuration.KEYBOARD_NOKEYS
				&& config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;

		keyboardView = keyboardState.getKeyboardView();

		if (keyboardView != null) {
			if (voiceTrigger != null) {
				voiceTrigger.d();
			}
			keyboardState.onWidthChanged(false);
			switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
			case InputType.TYPE_CLASS_TEXT:
				keyboardState.setKeyboardMode(1, editorInfo.imeOptions);
				inputTypeMode = 1;
				int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
				switch (variation) {
				case InputType.TYPE_TEXT_VARIATION_URI:
					keyboardState.setKeyboardMode(4, editorInfo.imeOptions);
					inputTypeMode = 4;
					break;
				case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
				case InputType.TYPE_TEXT_VARIATION_PASSWORD:
				case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
					keyboardState.setKeyboardMode(5, editorInfo.imeOptions);
					inputTypeMode = 5;
					break;
				case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
					keyboardState.setKeyboardMode(6, editorInfo.imeOptions);
					inputTypeMode = 6;
					break;
				default:
					break;
				}
				// Auto-complete text gets word mode here only while evaluation days remain, and
				// never for password variations.
				if ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
					if (evaluationDaysLeft > 0) {
						inWordMode = true;
						textInputMode = true;
					}
					switch (variation) {
					case InputType.TYPE_TEXT_VARIATION_PASSWORD:
					case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
						inWordMode = false;
						textInputMode = false;
						break;
					default:
						break;
					}
					fullscreenInput = isFullscreenMode();
				}
				KeyboardManager.gestureEnabled = prefs.getBoolean("noema.gesture", false);

				if (!textInputMode && !inWordMode) {
					KeyboardManager.gestureEnabled = false;
				}

				boolean softKeyboardOn = prefs.getString(
						"noema.showsoftkeyboard", "Hide").equalsIgnoreCase(
						"Display");

				// The shift display is refreshed when the soft keyboard is set to Display or the
				// input view is showing.
				if (softKeyboardOn || isInputViewShown()) {
					updateShiftState(editorInfo);
				}

				if (keyboardView != null) {
					keyboardView.setProximityCorrectionEnabled(true);
				}

				// A locked shift from before is drawn on the new keyboard.
				if (shiftState == 2 && capsLock && keyboardState.isTextMode()) {
					((LanguageKeyboard) keyboardView.getKeyboard())
							.setShiftLocked(capsLock);
				}
				if (inWordMode) {
					suggestionEngine.requestSuggestions(false);
				}

				// Candidates stay hidden while no input view is shown.
				if (!isInputViewShown()) {
					setCandidatesViewShown(false);
				}
				break;
			case InputType.TYPE_CLASS_NUMBER:
			case InputType.TYPE_CLASS_DATETIME:
				keyboardState.setKeyboardMode(2, editorInfo.imeOptions);
				inputTypeMode = 2;
				break;
			case InputType.TYPE_CLASS_PHONE:
				keyboardState.setKeyboardMode(3, editorInfo.imeOptions);
				inputTypeMode = 3;
				break;
			default:
				keyboardState.setKeyboardMode(1, editorInfo.imeOptions);
				break;
			}
		}
	}

	/**
	 * Reacts to cursor and selection changes coming from the editor.
	 */
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd, int candidatesStart,
			int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
				candidatesStart, candidatesEnd);
		// Selecting a range while composing ends the composing text where it is.
		if (newSelStart != newSelEnd && composingWord.length() > 0) {
			inputConnection.beginBatchEdit();
			inputConnection.finishComposingText();
			inputConnection.endBatchEdit();
			resetComposing();
		}
		// A collapsed cursor that moved, and not just to the end of the composing region, rebuilds
		// the composing word from the text before it; the inputConnectionReady check skips updates
		// caused by the IME's own edits.
		if (newSelStart == newSelEnd
				&& (oldSelStart != newSelStart || oldSelEnd != newSelEnd)
				&& newSelStart != candidatesEnd && !inputConnectionReady) {
			resetComposing();
			inputConnection.beginBatchEdit();
			inputConnection.finishComposingText();
			if (inWordMode || KeyboardManager.koreanKeymap) {
				refreshComposingWord();
			}
			if (inWordMode) {
				suggestionEngine.requestSuggestions(false);
			}
			inputConnection.endBatchEdit();
			committingSpace = false;
		}
		// The ready flag covers one update only.
		inputConnectionReady = false;
	}

	/**
	 * Rebuilds composingWord from the text just before the cursor, marks it as the editor's
	 * composing region, sets case state through updateCandidatesFor, and asks the engine for
	 * history-based suggestions; it also sets sentenceStart.
	 */
	private void refreshComposingWord() {

		pendingCommit = false;
		sentenceStart = false;

		SpanHelper.clearSpans();
		suggestionEngine.requestCancel();

		composingWord.setLength(0);
		CharSequence testString = null;
		String compareString = null;

		if (inputConnection != null) {
			inputConnection.finishComposingText();
			// At most 64 characters are read, so a longer word is only partly recovered.
			CharSequence textBeforeCursor = inputConnection.getTextBeforeCursor(64, InputConnection.GET_TEXT_WITH_STYLES);
			String charFromString = null;
			if (textBeforeCursor != null) {
				charFromString = textBeforeCursor.toString();
			}
			if (charFromString != null && charFromString.length() > 0) {
				String sentenceSeps = getResources().getString(
						R.string.sentence_completion_chars);
				int position = 0;
				boolean afterSeparator = false;
				boolean periodfound = false;

				// Finds where the last segment starts: position moves to each sentence-completion
				// character other than a period, and to the first whitespace after such
				// characters. E.g. if the set contains '.', for ok. wo the period sets
				// afterSeparator, the space at 3 sets position to 3, and the segment is ' wo'.
				for (int i = 0; i < charFromString.length(); i++) {
					char currentChar = charFromString.charAt(i);
					String currentCharString = Character
							.toString(currentChar);

					if (sentenceSeps.contains(currentCharString)) {
						if (currentChar == '.') {
							if (!periodfound) {
								periodfound = true;
							}
						} else {
							position = i;
						}
						afterSeparator = true;
					} else if (Character.isWhitespace(currentChar)) {
						if (afterSeparator) {
							position = i;
						}
						afterSeparator = false;
						periodfound = false;
					} else if (Character.isJavaLetterOrDigit(currentChar)) {
						afterSeparator = false;
					}
				}
				// A segment that is just one whitespace character counts as empty.
				String remainingChars = charFromString.substring(position);
				if (remainingChars != null && remainingChars.length() > 0
						&& remainingChars.length() == 1
						&& Character.isWhitespace(remainingChars.charAt(0))) {
					testString = "";
				} else {
					testString = textBeforeCursor.subSequence(position,
							textBeforeCursor.length());
				}
			} else {
				testString = "";
			}
		} else {
			testString = "";
		}
		compareString = "";
		if (testString != null) {
			compareString = testString.toString();
		}

		// For Korean, the text is converted with KoreanJamoHelper.toJamoLower before the word is
		// cut out; an empty result keeps the original.
		if (KeyboardManager.koreanKeymap) {
			String compString = KoreanJamoHelper.toJamoLower(compareString);
			if (compString.length() > 0) {
				compareString = compString;
			}
		}

		ComposingInputConnection testIC = inputConnection;
		if (compareString != null) {
			// A word is cut out only when the text ends in a character that is not whitespace, not
			// private-use and not a separator; the loop walks back to the nearest such boundary,
			// e.g. ' wo' stops at index 0 and gives the word wo.
			if (compareString.length() != 0
					&& !Character.isWhitespace(compareString.charAt(compareString.length() - 1))
					&& Character.getType(compareString.charAt(compareString.length() - 1)) != Character.PRIVATE_USE) {
				if (compareString.length() > 0
						&& !isSeparator(compareString.charAt(compareString.length() - 1))) {
					StringBuffer misspelledWord = new StringBuffer();
					int iterator;
					for (iterator = compareString.length() - 1; iterator >= 0
							&& !Character.isWhitespace(compareString.charAt(iterator))
							&& !isSeparator(compareString.charAt(iterator))
							&& Character.getType(compareString.charAt(iterator)) != Character.PRIVATE_USE; iterator--) {
						misspelledWord.append(compareString.charAt(iterator));
					}
					if (misspelledWord.length() > 0) {
						misspelledWord = misspelledWord.reverse();

						// Korean composes the collected characters back with composeJamo; other
						// scripts append the word only in word mode.
						if (KeyboardManager.koreanKeymap) {
							String missWord = KoreanJamoHelper
									.composeJamo(misspelledWord.toString());
							if (missWord != null) {
								composingWord.setLength(0);
								composingWord.append(missWord);
							}
						}

						if (inWordMode && !KeyboardManager.koreanKeymap) {
							composingWord.append(misspelledWord);
						}
						// first character of the word before the cursor
						updateCandidatesFor(compareString, iterator + 1);

						// The absolute cursor offset is selectionEnd plus partialStartOffset when
						// that is positive; the composing region then spans the word before it,
						// e.g. cursor 10 and word wo give 8..10. An offset of 0 sets no region.
						if (inWordMode || KeyboardManager.koreanKeymap) {
							int position = 0;
							ExtractedText extractedText = null;
							if (inputConnection != null) {
								inputConnection.beginBatchEdit();
								extractedText = inputConnection
										.getExtractedText(new ExtractedTextRequest(), 0);
								inputConnection.endBatchEdit();
							}
							if (extractedText != null) {
								if (extractedText.partialStartOffset > 0) {
									position = extractedText.selectionEnd + extractedText.partialStartOffset;
								} else {
									position = extractedText.selectionEnd;
								}
							}

							if (position != 0) {
								SpanHelper.saveSpans(testString, position - composingWord.length());

								SpannableString styledText = SpanHelper.applySpans(composingWord);

								// setComposingRegion needs API 9 (Gingerbread), so older platforms
								// delete the word and insert it again as styled composing text.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
									testIC.deleteSurroundingText(
											composingWord.length(), 0);
									testIC.setStyledComposingText(
											getApplicationContext(), styledText);
								} else {
									testIC.finishComposingText();
									testIC.setComposingRegion(
											position - composingWord.length(),
											position);
								}
							}
						}
						// History is looked up with the whole segment before the cursor in lower
						// case, not just the word.
						if (inWordMode) {
							suggestionEngine.requestHistory(compareString
									.toLowerCase());
						}
					}
				} else if (compareString.length() > 0
						&& (compareString.charAt(compareString.length() - 1) == '\u00a1'
								|| compareString.charAt(compareString.length() - 1) == '\u00bf')
						&& inWordMode) {
					suggestionEngine.requestHistory("");
				}
			} else {
				updateCandidatesFor(compareString, compareString.length() - 1);
				if (inWordMode) {
					if (compareString.length() > 0
							&& compareString.charAt(compareString.length() - 1) == '\n') {
						suggestionEngine.requestHistory("");
					} else {
						suggestionEngine.requestHistory(compareString.toLowerCase());
					}
				}
			}
		}
		// Baseline for the keystroke count of the next commit.
		lastWordLength = composingWord.length();
		CharSequence cs = null;

		// E.g. 'word|' sets sentenceStart and 'word |' does not; an empty field or missing
		// connection sets it too.
		if (inputConnection == null || (cs = inputConnection.getTextBeforeCursor(1, 0)) == null
				|| cs.length() <= 0
				|| cs.charAt(0) != ' ' && cs.charAt(0) != '\t' && !isSeparator(cs.charAt(0))) {
			sentenceStart = true;
		}
	}

	/**
	 * Sets case state: reads the editor's caps mode at the cursor, inspects the word from position
	 * to the end, then updates the shift display for cased layouts. The shift meta state on the
	 * connection is cleared at the end in every case.
	 */
	private void updateCandidatesFor(CharSequence charSequence, int position) {

		// A negative start, as from an empty segment, is treated as 0.
		if (position < 0) {
			position = 0;
		}

		int caps = inputConnection.getCursorCapsMode(getCurrentInputEditorInfo().inputType);

		// Case is recomputed unless a space commit is running with caps lock on or shiftState at
		// 2, which keeps the lock across the space.
		if (!committingSpace || !capsLock && shiftState != 2) {
			metaState = metaKeyStates.clearMetaKeyState(metaState, KeyEvent.META_SHIFT_ON);
			// With no caps mode from the editor the word decides: more than one letter all in
			// capitals locks caps, e.g. USA has 3 of 3 uppercase; some capitals lock caps if the
			// character after the cursor is uppercase, and otherwise give shiftState 1 with caps
			// 0, e.g. Usa.
			switch (caps) {
			case 0:
				capsLock = false;
				shiftState = 0;

				CharSequence word = charSequence.subSequence(position,
						charSequence.length());

				int uppercase = 0;
				for (int i = 0; i < word.length(); i++) {
					if (Character.isUpperCase(word.charAt(i))) {
						uppercase++;
					}
				}
				if (uppercase > 0) {
					if (word.length() > 1 && uppercase == word.length()) {
						shiftState = 2;
						capsLock = true;
						metaState = metaKeyStates.addModifierBit(metaState,
								MetaKeyKeyListener.META_CAP_LOCKED);
						caps = TextUtils.CAP_MODE_CHARACTERS;
						break;
					}
					CharSequence currentCharSequence = inputConnection
							.getTextAfterCursor(1, 0);
					if (currentCharSequence != null
							&& currentCharSequence.length() > 0
							&& Character.isUpperCase(currentCharSequence.charAt(0))) {
						shiftState = 2;
						capsLock = true;
						metaState = metaKeyStates.addModifierBit(metaState,
								MetaKeyKeyListener.META_CAP_LOCKED);
						caps = TextUtils.CAP_MODE_CHARACTERS;
						break;
					}
					shiftState = 1;
					caps = 0;
				}
				break;
			// Editor caps modes map directly: characters lock caps, words or sentences give
			// shiftState 1 with the shift meta bit.
			case TextUtils.CAP_MODE_CHARACTERS:
				capsLock = true;
				shiftState = 2;
				metaState = metaKeyStates.addModifierBit(metaState,
						MetaKeyKeyListener.META_CAP_LOCKED);
				break;
			case TextUtils.CAP_MODE_WORDS:
			case TextUtils.CAP_MODE_SENTENCES:
				capsLock = false;
				shiftState = 1;
				metaState = metaKeyStates.addModifierBit(metaState,
						KeyEvent.META_SHIFT_ON);
				break;
			default:
				break;
			}
		}

		// Only cased layouts (codes 5, 10, 16 to 20) away from the symbol keyboards update the key
		// display here.
		if (keyboardView != null
				&& KeyboardManager.activeKeymapType != null) {
			boolean multiShift;
			switch (getKeymapIndex()[KeyboardManager.activeKeymapType.ordinal()]) {
			case 5:
			case 10:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				switch (keyboardState.getCurrentDef().xmlResId) {
				case R.xml.symbols:
				case R.xml.symbols_shift:
					multiShift = false;
					break;
				default:
					multiShift = true;
					break;
				}
				break;
			default:
				multiShift = false;
				break;
			}

			if (multiShift) {
				// Without caps lock the display is recomputed from the editor when caps is 0, or
				// when it is not character caps and a word is being composed; otherwise the keys
				// are drawn shifted, and locked if caps lock is on or shiftState is 2.
				if (!capsLock && (caps == 0
						|| caps != TextUtils.CAP_MODE_CHARACTERS && composingWord.length() != 0)) {
					updateShiftState(getCurrentInputEditorInfo());
				} else {
					keyboardView.setKeyboardShifted(true);
					keyboardView.applyShift(capsLock || shiftState == 2);
				}
			}
		}
		inputConnection.clearMetaKeyStates(KeyEvent.META_SHIFT_ON);
	}

	/**
	 * Dialogs are attached to the keyboard's window token, so they are dismissed before the window
	 * hides; afterwards candidates are shown again unless the hide came from the back key.
	 */
	@Override
	public void hideWindow() {
		if (languageDialog != null && languageDialog.isShowing()) {
			languageDialog.dismiss();
			languageDialog = null;
		}

		if (optionsDialog != null) {
			optionsDialog.dismiss();
			optionsDialog = null;
		}

		super.hideWindow();

		if (!backPressed && (candidates.size() > 0)
				&& (isInputViewShown() || hardKeyboardShown)) {
			setCandidatesViewShown(true);
		}

		backPressed = false;
	}

	/**
	 * Used only in fullscreen auto-complete mode. Null completions and entries without text are
	 * skipped; if none remain the strip is hidden.
	 */
	@Override
	public void onDisplayCompletions(CompletionInfo[] completions) {
		if (fullscreenInput) {
			this.completions = completions;

			if (completions != null) {
				int length = completions != null ? completions.length : 0;
				List sugs = new ArrayList();
				for (int i = 0; i < length; i++) {
					CompletionInfo ci = completions[i];
					if (ci == null) {
						continue;
					}
					if (ci.getText() == null) {
						continue;
					}
					sugs.add(ci.getText().toString());
				}
				if (sugs.size() > 0) {
					showCandidates(sugs, true, true, true, (byte) 0);
					if (isInputViewShown() || hardKeyboardShown) {
						setCandidatesViewShown(true);
					}
				} else {
					showCandidates(null, false, false, false, (byte) 0);
					setCandidatesViewShown(false);
				}
			} else {
				showCandidates(null, false, false, false, (byte) 0);
				setCandidatesViewShown(false);
			}
		}
	}

	/**
	 * Hardware key down. Printable keys are consumed here and typed on key up, so onKeyLongPress
	 * can offer alternates before anything is typed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		hardKeyHeld = false;
		if (keyCode != KeyEvent.KEYCODE_DEL) {
			typedBuffer.setLength(0);
		}

		switch (keyCode) {
		// Back is swallowed while the alternates popup shows, leaving onKeyUp to close it;
		// otherwise backPressed is noted and the platform handles the key.
		case KeyEvent.KEYCODE_BACK:
			if (alternatesPopup != null && alternatesPopup.isShowing()) {
				return true;
			}
			backPressed = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		// Arrow keys first close an open popup keyboard, or are swallowed while alternates show.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if ((keyboardState.getKeyboardView() != null && keyboardState.getKeyboardView()
					.dismissPopupKeyboard())
					|| (alternatesPopup != null && alternatesPopup.isShowing())) {
				return true;
			}
			break;
		// Symbol and enter keys are not handled here and go on to the editor.
		case KeyEvent.KEYCODE_SYM:
		case KeyEvent.KEYCODE_ENTER:
			return false;
		case KeyEvent.KEYCODE_DEL:
			if ((keyboardState.getKeyboardView() != null && keyboardState.getKeyboardView()
					.dismissPopupKeyboard())
					|| (alternatesPopup != null && alternatesPopup.isShowing())) {
				return true;
			}
			// A first press deletes one character; repeats take the branch below.
			if (event.getRepeatCount() <= 0) {
				onKey(Keyboard.KEYCODE_DELETE, null, true, 0, 0);
				return true;
			}
			// a held delete key clears the whole composing word
			onKey(-107, null, true, 0, 0);
			return true;
		default:
			// The picker character is left to the platform.
			if (event.getUnicodeChar(event.getMetaState()
					| MetaKeyKeyListener.getMetaState(metaState)) == KeyCharacterMap.PICKER_DIALOG_INPUT) {
				return false;
			}
			// startTracking lets the platform call onKeyLongPress for this key; the first press of
			// a repeat run clears longPressActive.
			if (event.getUnicodeChar() != 0) {
				if (keyboardState != null && keyboardState.getKeyboardView() != null) {
					keyboardState.getKeyboardView().dismissPopupKeyboard();
				}
				// The candidate strip is shown, then hidden again if there is nothing in it.
				if (isInputViewShown() || hardKeyboardShown) {
					setCandidatesViewShown(true);
				}
				if (candidates.size() == 0) {
					setCandidatesViewShown(false);
				}
				event.startTracking();

				if (event.getRepeatCount() == 0) {
					longPressActive = false;
				}
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Hardware key up: typed characters, dead-key accents and the shift and alt cycles are handled
	 * here.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean special = false;

		switch (keyCode) {
		// Back closes the popup keyboard (on a non-repeated press) or the alternates popup if
		// either is open.
		case KeyEvent.KEYCODE_BACK:
			if ((event.getRepeatCount() == 0 && keyboardState.getKeyboardView() != null
					&& keyboardState.getKeyboardView().dismissPopupKeyboard())
					|| dismissPopup()) {
				return true;
			}
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (dismissPopup())
				return true;
			resetMetaKeys();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (dismissPopup())
				return true;
			resetMetaKeys();
			break;

		// Volume and menu releases mark hardKeyHeld and go to the platform.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_MENU:
			hardKeyHeld = true;
			return false;
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT:
			// Alt cycles on alphabetic keyboards: off goes to pressed with one alt event, pressed
			// goes to locked with two, locked goes to off with none.
			if (KeyCharacterMap.load(event.getDeviceId()).getKeyboardType() >= KeyCharacterMap.ALPHA) {
				inputConnection.beginBatchEdit();
				inputConnection.clearMetaKeyStates(KeyEvent.META_ALT_ON);
				switch (MetaKeyKeyListener.getMetaState(metaState, KeyEvent.META_ALT_ON)) {
				case 0:
					metaState |= KeyEvent.META_ALT_ON;
					sendDownUpKeyEvents(KeyEvent.KEYCODE_ALT_LEFT);
					break;
				case 1:
					metaState ^= KeyEvent.META_ALT_ON;
					metaState |= MetaKeyKeyListener.META_ALT_LOCKED;
					sendDownUpKeyEvents(KeyEvent.KEYCODE_ALT_LEFT);
					sendDownUpKeyEvents(KeyEvent.KEYCODE_ALT_LEFT);
					break;
				case 2:
					metaState ^= MetaKeyKeyListener.META_ALT_LOCKED;
					break;
				default:
					break;
				}
				inputConnection.endBatchEdit();
				return true;
			}
			return false;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			// Shift on alphabetic keyboards cycles through toggleMetaState.
			if (KeyCharacterMap.load(event.getDeviceId()).getKeyboardType() >= KeyCharacterMap.ALPHA) {
				toggleMetaState();
				return true;
			}
			return false;
		case KeyEvent.KEYCODE_SYM:
		case KeyEvent.KEYCODE_ENTER:
			resetMetaKeys();
			return false;
		// Delete was already acted on at key down.
		case KeyEvent.KEYCODE_DEL:
			dismissPopup();
			return true;

		default:
			// The release of the key whose long press showed alternates types nothing.
			if (longPressActive && (longPressKey == keyCode)) {
				longPressActive = false;
				longPressKey = 0;
				return true;
			}

			if (event.getUnicodeChar(event.getMetaState()
					| MetaKeyKeyListener.getMetaState(metaState)) == KeyCharacterMap.PICKER_DIALOG_INPUT) {
				return false;
			}

			if (event.getUnicodeChar(event.getMetaState()
					| MetaKeyKeyListener.getMetaState(metaState)) == KeyCharacterMap.HEX_INPUT) {
				return false;
			}
			// Only alphabetic keyboards type here; other keyboard types fall through to the
			// platform.
			int[] keyCodes = new int[1];
			if (KeyCharacterMap.load(event.getDeviceId()).getKeyboardType() >= KeyCharacterMap.ALPHA) {
				// The character combines the event's meta state with this IME's own shift and alt
				// bits.
				int c = event.getUnicodeChar(event.getMetaState()
						| MetaKeyKeyListener.getMetaState(metaState));

				if (c != 0) {
					// A dead-key accent has its flag bit masked off and is typed like a character;
					// the next key combines with the last composing character through getDeadChar,
					// e.g. a word ending in a combining acute accent followed by e gives é, and
					// the accent is removed from the word.
					if ((KeyCharacterMap.COMBINING_ACCENT & c) != 0) {
						c = c & KeyCharacterMap.COMBINING_ACCENT_MASK;
					}
					int composed;
					if (composingWord.length() > 0) {
						char accent = composingWord.charAt(
								composingWord.length() - 1);
						composed = KeyEvent.getDeadChar(accent, c);
						if (composed != 0 && composed != accent) {
							composingWord.setLength(
									composingWord.length() - 1);
						} else {
							composed = c;
						}
					} else {
						composed = c;
					}
					keyCodes[0] = composed;
					playFeedback();
					onKey(composed, keyCodes, true, 0, 0);
					special = true;
				} else {
					resetComposing();

					metaState = metaKeyStates.clearModifierBits(metaState);

					if (isInputViewShown() || hardKeyboardShown) {
						setCandidatesViewShown(true);
					}
					if (candidates.size() == 0) {
						setCandidatesViewShown(false);
					}
				}
			}

			if (special) {
				return true;
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Shows the alternates popup at most once per press; the key code is kept so its release is
	 * not typed.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (!longPressActive) {
			longPressActive = showAlternates(event);
			if (longPressActive) {
				longPressKey = keyCode;
				super.onKeyLongPress(keyCode, event);
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a popup keyboard of alternate characters for the long-pressed key from a string
	 * resource named after the key and the active layout.
	 */
	private boolean showAlternates(KeyEvent event) {
		String keymapName = null;
		// longPressActive is flipped here, but onKeyLongPress overwrites it with the return value.
		longPressActive = !longPressActive;
		int navigationInputTypeMode = getCurrentInputEditorInfo().inputType
				& InputType.TYPE_MASK_CLASS;
		// No alternates for null, number, phone or date input types.
		if (navigationInputTypeMode == InputType.TYPE_NULL
				|| navigationInputTypeMode == InputType.TYPE_CLASS_NUMBER
				|| navigationInputTypeMode == InputType.TYPE_CLASS_DATETIME
				|| navigationInputTypeMode == InputType.TYPE_CLASS_PHONE) {
			return false;
		}

		if (alternatesPopup == null) {
			alternatesPopup = new PopupWindow(getBaseContext());
			alternatesPopup.setBackgroundDrawable(new BitmapDrawable());
		}
		if (alternatesPopup == null) {
			return true;
		}

		// A popup already showing is closed before the new one is built.
		dismissPopup();

		View alternatesView = getLayoutInflater().inflate(
				KeyboardManager.getLayoutId(this, KeyboardManager.theme, 4), null);
		BaseKeyboardView keyboardView = (BaseKeyboardView) alternatesView
				.findViewById(R.id.popup_keyboardView);
		keyboardView.setOnKeyboardActionListener(this);

		char primaryCode = (char) event.getUnicodeChar(event.getMetaState()
				| MetaKeyKeyListener.getMetaState(metaState));
		try {
			activeKeymap = prefs.getString("noema.activekeymap", null);

			// Resource names: comma and slash have fixed names; with no active keymap the
			// lower-case character is appended to alternates_for_; otherwise the layout code picks
			// a prefix, e.g. code 5 and key A give alternates_for_greek_a.
			if (String.valueOf(primaryCode).equals(",")) {
				keymapName = "alternates_for_comma";
			} else if (String.valueOf(primaryCode).equals("/")) {
				keymapName = "alternates_for_forward_slash";
			} else if (activeKeymap == null) {
				keymapName = "alternates_for_" + Character.toLowerCase(primaryCode);
			}

			if (KeyboardManager.activeKeymapType != null && keymapName == null) {
				switch (getKeymapIndex()[KeyboardManager.activeKeymapType.ordinal()]) {
				case 1:
					keymapName = "alternates_for_arabic_" + Character.toLowerCase(primaryCode);
					break;
				case 2:
					keymapName = "alternates_for_bengali_" + Character.toLowerCase(primaryCode);
					break;
				case 3:
					keymapName = "alternates_for_devanagari_" + Character.toLowerCase(primaryCode);
					break;
				case 4:
					keymapName = "alternates_for_devanagari_phonetic_" + Character.toLowerCase(primaryCode);
					break;
				case 5:
					keymapName = "alternates_for_greek_" + Character.toLowerCase(primaryCode);
					break;
				case 6:
					keymapName = "alternates_for_gujarati_" + Character.toLowerCase(primaryCode);
					break;
				case 7:
					keymapName = "alternates_for_gurmukhi_" + Character.toLowerCase(primaryCode);
					break;
				case 8:
					keymapName = "alternates_for_kannada_" + Character.toLowerCase(primaryCode);
					break;
				case 9:
					keymapName = "alternates_for_korean_" + Character.toLowerCase(primaryCode);
					break;
				case 10:
					keymapName = "alternates_for_" + Character.toLowerCase(primaryCode);
					break;
				case 11:
					keymapName = "alternates_for_malayalam_" + Character.toLowerCase(primaryCode);
					break;
				case 12:
					keymapName = "alternates_for_odia_" + Character.toLowerCase(primaryCode);
					break;
				case 13:
					keymapName = "alternates_for_tamil_" + Character.toLowerCase(primaryCode);
					break;
				case 14:
					keymapName = "alternates_for_telugu_" + Character.toLowerCase(primaryCode);
					break;
				case 15:
					keymapName = "alternates_for_urdu_" + Character.toLowerCase(primaryCode);
					break;
				case 16:
					keymapName = "alternates_for_russian_" + Character.toLowerCase(primaryCode);
					break;
				case 17:
					keymapName = "alternates_for_ukrainian_" + Character.toLowerCase(primaryCode);
					break;
				case 18:
					keymapName = "alternates_for_uzbek_" + Character.toLowerCase(primaryCode);
					break;
				// Both Bulgarian codes read the phonetic layout's kmpvalue preference: 0 picks the
				// phonetic names, any other number the standard ones.
				case 19:
				case 20:
					if (Integer.valueOf(prefs.getString("noema.androidbulgarianph.kmpvalue", "0")).intValue() == 0) {
						keymapName = "alternates_for_bulgarian_phonetic_" + Character.toLowerCase(primaryCode);
						break;
					}
					keymapName = "alternates_for_bulgarian_standard_" + Character.toLowerCase(primaryCode);
					break;
				default:
					break;
				}
			}

			// A missing resource gives id 0 and no popup.
			int keyValueId = getResources().getIdentifier(keymapName, "string", getPackageName());
			if (keyValueId == 0) {
				Log.e("VelocityIMETrial", "onLongPress: ERROR! Resource does not exist for char: " + primaryCode);
				return false;
			}
			String alternateCharacters = getBaseContext().getResources().getString(keyValueId);

			// setKeyboard runs while the view is flagged as a popup keyboard, and the flag is
			// cleared right after.
			keyboardView.setIsPopupKeyboard();
			keyboardView.setKeyboard(new LanguageKeyboard(getBaseContext(), R.xml.kbd_popup_template,
					alternateCharacters));
			keyboardView.setKeyboardShifted(MetaKeyKeyListener.getMetaState(metaState, KeyEvent.META_SHIFT_ON) != 0);

			keyboardView.setIsPopupKeyboardFalse();

			keyboardView.setPopupParent(candidateView);

			// The popup wraps its content, does not interact with the input method, and is
			// anchored at the top of the candidate view; TrialTouchListener intercepts its
			// touches.
			alternatesPopup.setContentView(alternatesView);
			alternatesPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			alternatesPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			alternatesPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			alternatesPopup.setTouchable(true);
			alternatesPopup.setFocusable(true);
			alternatesPopup.setOutsideTouchable(true);
			alternatesPopup.setTouchInterceptor(new TrialTouchListener(this));
			alternatesPopup.showAtLocation(candidateView, Gravity.TOP, 0, 0);
			return true;
		} catch (Exception e) {
			Log.e("VelocityIMETrial", "onLongPress: ERROR! " + e);
		}
		return false;
	}

	public static void commitComposingFor(VelocityIMETrial imeService, InputConnection ic) {
		imeService.commitComposingText(ic);
	}

	/**
	 * Commits the styled composing word, moves case state through updateWordHistory and restarts
	 * suggestions; does nothing when no word is composing.
	 */
	private void commitComposingText(InputConnection ic) {
		if (composingWord.length() > 0) {
			String committedWord = composingWord.toString();
			ic.beginBatchEdit();
			ic.commitText(SpanHelper.applySpans(composingWord), 1);
			ic.endBatchEdit();
			SpanHelper.clearSpans();
			updateWordHistory(committedWord);
			composingWord.setLength(0);
			suggestionEngine.requestCancel();
			suggestionEngine.requestSuggestions(false);
		}
	}

	/**
	 * Draws the soft keyboard shifted when caps lock is on or the editor asks for caps at the
	 * cursor; only in text mode with a keyboard view and a connection. A TYPE_NULL editor counts
	 * as caps 0.
	 */
	private void updateShiftState(EditorInfo editorInfo) {
		InputConnection currentInputConnection = inputConnection;
		if ((editorInfo != null) && (keyboardView != null)
				&& keyboardState.isTextMode() && (currentInputConnection != null)) {
			int caps = 0;
			EditorInfo currentEditorInfo = getCurrentInputEditorInfo();
			if (currentEditorInfo != null && currentEditorInfo.inputType != InputType.TYPE_NULL) {
				caps = currentInputConnection.getCursorCapsMode(editorInfo.inputType);
			}
			keyboardView.setKeyboardShifted(capsLock || caps != 0);
		}
	}

	/**
	 * Keys are queued on messageHandler rather than handled inline; handleKey holds the key logic.
	 */
	@Override
	public final void onKey(int primaryCode, int[] keyCodes,
			boolean closest, int x, int y) {
		messageHandler.queueUpdate(primaryCode, keyCodes, closest, x, y);
	}

	/**
	 * Dispatches one key. Negative codes are this keyboard's function keys, separators commit the
	 * word, space and tab commit the word or its auto-corrected alternate, and any other code is
	 * typed through handleCharacter. Paths that end with return skip the auto-space check and meta
	 * reset at the end.
	 */
	public final void handleKey(int primaryCode, int[] keyCodes,
			boolean closest, int x, int y) {
		if (primaryCode != Keyboard.KEYCODE_DELETE) {
			typedBuffer.setLength(0);
		}
		// Any key closes the alternates popup.
		dismissPopup();

		switch (primaryCode) {
		case -115:
			// voice input
			if (isInputViewShown() && !keyboardState.isPhoneMode() && hasLanguageMatch()) {
				// Voice runs only with the input view shown, outside phone mode, and when the
				// recognizer lists the active language; micButton comes from a freshly inflated
				// voice layout.
				voiceView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.voice_ime, null);
				micButton = (ImageButton) voiceView.findViewById(R.id.mic_button);
				if (voiceTrigger != null && voiceTrigger.a()) {
					voiceTrigger.c();
					startVoiceInput();
				} else {
					Toast.makeText(this,
							"Google Voice Input is not present on this device, Please download it from Google Play",
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Smileys are not offered on sticky or phone keyboards.
		case -113:
			if (isInputViewShown() && !keyboardState.isSticky() && !keyboardState.isPhoneMode()) {
				keyboardState.showSmileys();
				refreshKeymap();
			}
			break;
		case -112:
			if (isInputViewShown()) {
				keyboardState.toggleSymbols();
				refreshKeymap();
			}
			break;
		case -111: {
			// cursor to the end of the text
			ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
			// Offsets are relative to the extracted text; an empty field leaves the cursor alone.
			if (extractedText != null && extractedText.text != null) {
				String text = extractedText.text.toString();
				if (text.length() > 0) {
					inputConnection.setSelection(text.length(), text.length());
				}
			}
			break;
		}
		case -110: {
			// cursor to the start of the text
			ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
			if (extractedText != null && extractedText.text != null
					&& extractedText.text.toString().length() > 0) {
				inputConnection.setSelection(extractedText.startOffset, extractedText.startOffset);
			}
			break;
		}
		case -109: {
			// cursor to the end of the line
			ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
			if (extractedText != null && extractedText.text != null) {
				String text = extractedText.text.toString();
				if (text.length() > 0) {
					// Searches from selectionEnd: e.g. ab\ncd with the cursor at 1 finds the
					// newline at 2 and places the cursor before it; with no newline after, the
					// cursor goes to the end.
					int lineFeed = text.indexOf('\n', extractedText.selectionEnd);
					if (lineFeed != -1) {
						inputConnection.setSelection(lineFeed, lineFeed);
						break;
					}
					inputConnection.setSelection(text.length(), text.length());
				}
			}
			break;
		}
		case -108: {
			// cursor to the start of the line
			ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
			if (extractedText != null && extractedText.text != null) {
				String text = extractedText.text.toString();
				if (text.length() > 0) {
					// Searches back from the character before the cursor: e.g. ab\ncd with the
					// cursor at 4 finds the newline at 2 and places the cursor at 3; with the
					// cursor at 0 or no earlier newline it goes to the start offset.
					int cursorPosition = text.lastIndexOf('\n', extractedText.selectionEnd - 1);
					if (cursorPosition != -1) {
						inputConnection.setSelection(cursorPosition + 1, cursorPosition + 1);
						break;
					}
					inputConnection.setSelection(extractedText.startOffset, extractedText.startOffset);
				}
			}
			break;
		}
		// clearOnDelete is set only for this call, so a held delete clears the whole word.
		case -107:
			clearOnDelete = true;
			handleDelete();
			clearOnDelete = false;
			return;
		case -106:
			// language selector
			if (isInputViewShown()) {
				// Without an installed language this skips to the message and MainScreen below.
				if (paidLicense) {
					try {
						ArrayList languageList = getAppSettings(getApplicationContext()).getInstalledLanguages();
						String currentLanguage = getAppSettings(getApplicationContext()).getActiveName();
						// With exactly two languages the key switches straight to the other: its
						// name, lower-cased with whitespace removed, becomes noema.activecontext
						// (e.g. Foo Bar gives foobar), and the keyboard reloads if the switch took
						// effect. An active name missing from the list yields index -1 and picks
						// the first entry.
						if (languageList.size() == 2) {
							int indexOf = languageList.indexOf(currentLanguage);
							String otherLanguage = (String) languageList.get(indexOf == 0 ? 1 : 0);
							int otherIndex = indexOf == 0 ? 1 : 0;
							String activeContext = otherLanguage.replaceAll("\\s", "").toLowerCase();
							prefs.edit().putString("noema.activecontext", activeContext).commit();
							if (appSettings.switchLanguage(otherIndex)) {
								reloadKeyboard();
							}
							return;
						}
						// With more languages a single-choice dialog is shown, sorted
						// case-insensitively with the current language preselected.
						Collections.sort(languageList, String.CASE_INSENSITIVE_ORDER);
						CharSequence[] items = (CharSequence[]) languageList.toArray(new CharSequence[languageList.size()]);
						int selected = languageList.indexOf(currentLanguage);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setIcon(R.drawable.velocity_icon);
						builder.setTitle(R.string.Current_Language);
						builder.setCancelable(true);
						builder.setSingleChoiceItems(items, selected, new TrialChoiceClickListener(this, items));
						builder.setOnCancelListener(new TrialDialogCancelListener(this));
						languageDialog = builder.create();
						// A dialog from a service needs a window token; the keyboard view's token
						// with the attached-dialog type ties it to the keyboard window, and the
						// alt-focusable flag keeps the dialog from bringing up an input method
						// itself.
						Window dialogWindow = languageDialog.getWindow();
						WindowManager.LayoutParams lp = dialogWindow.getAttributes();
						lp.token = keyboardState.getKeyboardView().getWindowToken();
						lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
						dialogWindow.setAttributes(lp);
						dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						languageDialog.show();
						return;
					} catch (Exception e) {
						return;
					}
				}
				// Without an installed language the user is sent to MainScreen.
				Toast.makeText(this, "Please select a language", Toast.LENGTH_LONG).show();
				launchActivity(MainScreen.class);
				return;
			}
			break;
		// These four codes send arrow key events through the wrapper.
		case -105:
			sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case -104:
			sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		case -103:
			sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
			break;
		case -102:
			sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
			break;
		case -101: {
			// caps lock
			if (capsLock) {
				// Caps lock already on: the shift cycle turns it off.
				toggleMetaState();
				return;
			}

			InputConnection ic = inputConnection;
			ic.beginBatchEdit();

			// Otherwise caps is locked: the pressed shift bit is dropped, the locked bit set, and
			// two shift down-up pairs sent as toggleMetaState does for a lock; selection mode is
			// stopped.
			ic.clearMetaKeyStates(KeyEvent.META_SHIFT_ON);

			if ((metaState & KeyEvent.META_SHIFT_ON) == KeyEvent.META_SHIFT_ON) {
				metaState ^= KeyEvent.META_SHIFT_ON;
			}
			metaState |= MetaKeyKeyListener.META_CAP_LOCKED;
			sendDownUpKeyEvents(KeyEvent.KEYCODE_SHIFT_LEFT);
			sendDownUpKeyEvents(KeyEvent.KEYCODE_SHIFT_LEFT);
			ic.performContextMenuAction(android.R.id.stopSelectingText);
			ic.endBatchEdit();
			updateMetaLevel();
			suggestionEngine.requestSuggestions(false);
			return;
		}
		case -100:
			// keyboard options menu
			if (!(languageDialog != null && languageDialog.isShowing())) {
				InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The options menu opens only when more than one input method is enabled;
				// otherwise MainScreen opens.
				if (imeManager.getEnabledInputMethodList().size() > 1) {

					// Built once; the option views and their listeners are kept for later
					// openings.
					if (optionsDialog == null) {
						optionsDialog = new Dialog(this);

						View contentView = getLayoutInflater().inflate(R.layout.keyboard_options_popup, null);
						optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						optionsDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

						optionsDialog.setCancelable(true);
						optionsDialog.setCanceledOnTouchOutside(true);

						settingsOptionView = contentView.findViewById(R.id.keyboard_option_settings);
						((ImageView) (settingsOptionView.findViewById(R.id.kbd_optionitem_image)))
								.setImageResource(R.drawable.keyboard_option_setting);
						((TextView) (settingsOptionView.findViewById(R.id.kbd_optionitem_label))).setText("Settings");
						settingsOptionView.setOnClickListener(this);

						helpOptionView = contentView.findViewById(R.id.keyboard_option_help);
						((ImageView) (helpOptionView.findViewById(R.id.kbd_optionitem_image)))
								.setImageResource(R.drawable.keyboard_option_help);
						((TextView) (helpOptionView.findViewById(R.id.kbd_optionitem_label))).setText(" Help");
						helpOptionView.setOnClickListener(this);

						languageHelpOptionView = contentView.findViewById(R.id.keyboard_option_languagehelp);
						((ImageView) (languageHelpOptionView.findViewById(R.id.kbd_optionitem_image)))
								.setImageResource(R.drawable.keyboard_option_langhelp);
						((TextView) (languageHelpOptionView.findViewById(R.id.kbd_optionitem_label)))
								.setText(" " + appSettings.getActiveName() + " Help");
						languageHelpOptionView.setOnClickListener(this);

						atrOptionView = contentView.findViewById(R.id.keyboard_option_atr);
						((ImageView) (atrOptionView.findViewById(R.id.kbd_optionitem_image)))
								.setImageResource(R.drawable.keyboard_option_shortcut);
						((TextView) (atrOptionView.findViewById(R.id.kbd_optionitem_label)))
								.setText("Word Shortcuts");
						atrOptionView.setOnClickListener(this);

						themeOptionView = contentView.findViewById(R.id.keyboard_option_themecustomization);
						((ImageView) (themeOptionView.findViewById(R.id.kbd_optionitem_image)))
								.setImageResource(R.drawable.keyboard_option_customtheme);
						((TextView) (themeOptionView.findViewById(R.id.kbd_optionitem_label)))
								.setText("Custom Theme");
						themeOptionView.setOnClickListener(this);

						resizeOptionView = contentView.findViewById(R.id.keyboard_option_resizekeyboard);
						((ImageView) (resizeOptionView.findViewById(R.id.kbd_optionitem_image)))
								.setImageResource(R.drawable.keyboard_option_resize);
						((TextView) (resizeOptionView.findViewById(R.id.kbd_optionitem_label)))
								.setText("Resize Keyboard");
						resizeOptionView.setOnClickListener(this);

						optionsDialog.setContentView(contentView);

						Window dialogWindow = optionsDialog.getWindow();
						WindowManager.LayoutParams lp = dialogWindow.getAttributes();
						lp.token = keyboardState.getKeyboardView().getWindowToken();
						lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
						dialogWindow.setAttributes(lp);
						dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
					}
					// The language help label is refreshed each time since the active language may
					// have changed.
					if (languageHelpOptionView != null) {
						((TextView) (languageHelpOptionView.findViewById(R.id.kbd_optionitem_label)))
								.setText(" " + appSettings.getActiveName() + " Help");
					}

					// Theme item only for the custom theme, shortcut item only when shortcuts are
					// on, and the language help item hidden for codes 1, 5, 9, 10 and 15 to 20.
					themeOptionView.setVisibility(KeyboardManager.theme == ThemeColor.Custom_Theme ? View.VISIBLE : View.GONE);
					atrOptionView.setVisibility(atrEnabled ? View.VISIBLE : View.GONE);

					if (KeyboardManager.activeKeymapType != null) {
						switch (getKeymapIndex()[KeyboardManager.activeKeymapType.ordinal()]) {
						case 1:
						case 5:
						case 9:
						case 10:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
							languageHelpOptionView.setVisibility(View.GONE);
							break;
						default:
							languageHelpOptionView.setVisibility(View.VISIBLE);
							break;
						}
					}
					optionsDialog.show();
					break;
				}
				launchActivity(MainScreen.class);
			}
			break;
		case Keyboard.KEYCODE_DELETE:
			clearOnDelete = false;
			handleDelete();
			return;
		case Keyboard.KEYCODE_CANCEL:
			hideSelf();
			resetComposing();
			break;
		// From the smiley or symbols-only keyboards the previous mode is reloaded; from any other
		// keyboard a plain refresh is done. Caps lock then restores shiftState 2.
		case Keyboard.KEYCODE_MODE_CHANGE:
			if (isInputViewShown()) {
				int previousMode = keyboardState.getMode();
				int currentKeymapId = keyboardState.getCurrentDef().xmlResId;
				if (currentKeymapId != R.xml.smiley_symbols
						&& currentKeymapId != R.xml.symbols_only) {
					refreshKeyboard();
				} else {
					keyboardState.showSymbolsOnly();
					keyboardState.loadKeyboard(previousMode, getCurrentInputEditorInfo().imeOptions, false);
					keyboardState.clearAutoSpaceState();
					refreshKeymap();
				}
				if (capsLock && keyboardState.isTextMode()) {
					shiftState = 2;
					suggestionEngine.requestSuggestions(false);
				}
			}
			break;
		case Keyboard.KEYCODE_SHIFT:
			toggleMetaState();
			return;
		default:
			// Separator path: the composing word is learned and committed before the separator
			// itself is sent.
			if (isSeparator(primaryCode)) {
				InputConnection ic = inputConnection;
				if (ic != null) {
					ic.beginBatchEdit();
				}

				// In word mode the word goes to the engine lower-cased (as jamo for Korean) and
				// counts in the stats unless a commit was pending.
				if (inWordMode) {
					candidates.clear();
					if (composingWord.length() > 0) {
						String committingWord = composingWord.toString();
						try {
							String compString;
							if (!KeyboardManager.koreanKeymap
									|| (compString = KoreanJamoHelper.toJamoLower(committingWord)).length() <= 0) {
								compString = committingWord;
							}
							suggestionEngine.requestWordUpdate(compString.toLowerCase(), false);
							if (!pendingCommit) {
								addKeystrokeStats(compString.length(), compString.length(), compString, false);
							}
						} catch (Exception ie) {
							Log.e("VelocityIMETrial",
									"handleSeperator: ERROR! While updating word: " + composingWord.toString().toLowerCase());
						}
						commitComposingText(inputConnection);
					} else {
						inputConnection.commitText("", 0);
						SpanHelper.clearSpans();
						suggestionEngine.requestCancel();
						suggestionEngine.requestSuggestions(false);
					}
				} else {
					commitComposingText(inputConnection);
				}

				// On the symbol keyboards a newline is committed as text; elsewhere sendKeyChar
				// handles it, and the platform turns a newline into the editor action or an enter
				// key event, which here goes through the overridden sendDownUpKeyEvents.
				if (primaryCode == '\n' && isInputViewShown()) {
					int currentkeymap = keyboardState.getCurrentDef().xmlResId;
					if (currentkeymap != R.xml.smiley_symbols && currentkeymap != R.xml.symbols_only) {
						sendKeyChar((char) primaryCode);
					} else {
						inputConnection.commitText(SpanHelper.applySpans("\n"), 1);
					}
				} else {
					sendKeyChar((char) primaryCode);
				}

				if (primaryCode == '.') {
					InputConnection dotIc = inputConnection;
					if (dotIc != null) {
						// ". ." becomes " .."
						CharSequence cs = dotIc.getTextBeforeCursor(3, 0);
						// Checks exactly three characters: period, space, period.
						if (cs != null && cs.length() == 3
								&& cs.charAt(0) == '.'
								&& cs.charAt(1) == ' '
								&& cs.charAt(2) == '.') {
							dotIc.beginBatchEdit();
							dotIc.deleteSurroundingText(3, 0);
							dotIc.commitText(SpanHelper.applySpans(" .."), 1);
							SpanHelper.clearSpans();
							dotIc.endBatchEdit();
							updateShiftState(getCurrentInputEditorInfo());
						}
					}
				}

				if (primaryCode != '\n') {
					InputConnection separatorIc = inputConnection;

					if (separatorIc != null) {
						// moves a sentence separator typed after a space in front of the space
						CharSequence cs = separatorIc.getTextBeforeCursor(2, 0);

						// E.g. hi ! becomes hi! followed by a space when ! is a sentence
						// separator; a trailing inverted mark is written back as space plus mark,
						// unchanged.
						if (cs != null && cs.length() == 2) {
							String separator = String.valueOf(cs.charAt(1));

							if (cs.charAt(0) == ' '
									&& sentenceSeparators.contains(separator)) {
								separatorIc.beginBatchEdit();
								separatorIc.deleteSurroundingText(2, 0);
								if (!separator.equals("\u00a1")
										&& !separator.equals("\u00bf")) {
									separatorIc.commitText(SpanHelper
											.applySpans(cs.charAt(1) + " "), 1);
								} else {
									separatorIc.commitText(SpanHelper.applySpans(" " + cs.charAt(1)), 1);
								}
								SpanHelper.clearSpans();
								separatorIc.endBatchEdit();
							}
						}
					}
				}
				if (ic != null) {
					ic.endBatchEdit();
				}

				if (inWordMode) {
					// a new line or an inverted mark starts a new sentence
					boolean sentenceBreak = true;
					switch (primaryCode) {
					case '\n':
						updateShiftState(getCurrentInputEditorInfo());
						updateShiftFromCaps();
						break;
					case '\u00a1':
					case '\u00bf':
						break;
					default:
						updateShiftState(getCurrentInputEditorInfo());
						updateShiftFromCaps();
						sentenceBreak = false;
						break;
					}
					// After a newline or an inverted mark the shift display is refreshed again
					// unless shiftState is 1, and the history restarts.
					if (sentenceBreak) {
						if (shiftState != 1) {
							updateShiftState(getCurrentInputEditorInfo());
							updateShiftFromCaps();
						}
						suggestionEngine.requestHistory("");
						suggestionEngine.requestSuggestions(false);
					}
				}
				break;
			}
			// Anything that is not a separator, space or tab is typed as a character.
			if (primaryCode != ' ' && primaryCode != '\t') {
				handleCharacter(primaryCode, keyCodes, closest, x, y);
				break;
			}
			// Space or tab: committingSpace keeps an active caps state from being recomputed while
			// the word is committed.
			committingSpace = true;
			String text = null;

			if (composingWord.length() > 0) {
				// With shiftState 2 the word goes out as typed and any alternate is dropped;
				// otherwise an auto-corrected alternate replaces the typed word, which is kept in
				// typedBuffer.
				if (shiftState != 0 && shiftState != 1) {
					altCandidateBuffer.setLength(0);
					typedBuffer.setLength(0);
					text = composingWord.toString();
				} else if (altCandidateBuffer.length() > 0) {
					typedBuffer.setLength(0);
					typedBuffer.append(composingWord);

					text = altCandidateBuffer.toString();
					altCandidateBuffer.setLength(0);
				} else {
					typedBuffer.setLength(0);
					text = composingWord.toString();
				}
			}

			InputConnection ic = inputConnection;
			ic.beginBatchEdit();

			if (text != null && text.length() > 0) {
				ic.commitText(SpanHelper.applySpans(text), 1);
				SpanHelper.clearSpans();

				// The committed text is learned only when storage has more than one free block.
				if (inWordMode && hasStorageSpace()) {
					try {
						if (KeyboardManager.koreanKeymap) {
							String compString = KoreanJamoHelper
									.toJamoLower(text.toString());
							if (compString.length() > 0) {
								text = compString;
							}
						}
						suggestionEngine.requestWordUpdate(
								text.toLowerCase(), false);
						if (!pendingCommit) {
							addKeystrokeStats(text.length(),
									text.length(), text, false);
						}
					} catch (Exception ie) {
						Log.e("VelocityIMETrial", "onPhraseCompletion: Error updating word: " + ie.toString());
					}
				}
			}

			composingWord.setLength(0);

			if (primaryCode == ' ') {
				ic.commitText(" ", 1);
			} else if (primaryCode == '\t') {
				ic.commitText("\t", 1);
			}
			ic.endBatchEdit();

			// The composing word is rebuilt from the new text, and inputConnectionReady is set so
			// the selection update from this commit is ignored.
			inputConnection.beginBatchEdit();
			resetComposing();
			inputConnection.finishComposingText();
			if (inWordMode || KeyboardManager.koreanKeymap) {
				refreshComposingWord();
				if (inWordMode) {
					suggestionEngine.requestSuggestions(false);
					inputConnectionReady = true;
				}
			}
			inputConnection.endBatchEdit();
			committingSpace = false;
			break;
		}

		// Keys that reach here let the keyboard handle auto-space and refresh if it asks, then
		// one-shot modifiers are cleared.
		if (isInputViewShown() && keyboardState.handleAutoSpace(primaryCode)) {
			refreshKeyboard();
		}

		resetMetaKeys();
	}

	/**
	 * Clears modifiers pressed once (level 1) on the connection, leaving locked ones alone there,
	 * then clears metaState through clearModifierBits.
	 */
	private void resetMetaKeys() {
		InputConnection ic = inputConnection;
		if (getCurrentInputConnection() != null && ic != null) {
			ic.beginBatchEdit();

			if (MetaKeyKeyListener.getMetaState(metaState, KeyEvent.META_ALT_ON) == 1) {
				ic.clearMetaKeyStates(KeyEvent.META_ALT_ON);
			}
			if (MetaKeyKeyListener.getMetaState(metaState, KeyEvent.META_SHIFT_ON) == 1) {
				ic.clearMetaKeyStates(KeyEvent.META_SHIFT_ON);
			}
			if (MetaKeyKeyListener.getMetaState(metaState, KeyEvent.META_SYM_ON) == 1) {
				ic.clearMetaKeyStates(KeyEvent.META_SYM_ON);
			}
			ic.endBatchEdit();
		}
		metaState = metaKeyStates.clearModifierBits(metaState);
	}

	/**
	 * Reloads the keyboard, then reapplies caps lock and the shift display.
	 */
	private void refreshKeyboard() {
		keyboardState.refreshKeyboard();
		refreshKeymap();
	}

	/**
	 * Commits multi-character key text after the composing word, then recomputes case and the
	 * composing word from the new text.
	 */
	@Override
	public final void onText(CharSequence text) {
		InputConnection ic = inputConnection;
		if (ic != null) {
			ic.beginBatchEdit();
			commitComposing();
			ic.commitText(SpanHelper.applySpans(text), 1);
			SpanHelper.clearSpans();
			updateShiftState(getCurrentInputEditorInfo());
			updateShiftFromCaps();
			if (inWordMode || KeyboardManager.koreanKeymap) {
				refreshComposingWord();
				if (inWordMode) {
					suggestionEngine.requestSuggestions(false);
				}
			}
			ic.endBatchEdit();
		}
	}

	/**
	 * Rebuilds the candidate list for the given instance from the engine's suggestions and shows
	 * it. The typed word and its re-cased form are added when missing, and a shortcut placeholder
	 * (word plus ellipsis) when a shortcut exists. With reset the first suggestion replaces the
	 * composing word, and with no candidates at all a space follows the word. Nothing happens in
	 * fullscreen completion mode, and errors are only logged.
	 */
	public static void updateCandidates(VelocityIMETrial imeService, boolean reset) {
		byte selectedWord = 0;
		if (!imeService.fullscreenInput) {
			try {
				if (imeService.candidateView != null) {
					imeService.candidateView.reset();
				}
				imeService.candidates.clear();
				imeService.altCandidateBuffer.setLength(0);
				imeService.swipeBuffer.setLength(0);

				String compare;
				if (imeService.composingWord.length() > 0) {
					compare = imeService.applyCase(imeService.composingWord.toString());
				} else {
					compare = null;
				}

				String source;
				String atrString;
				// The shortcut expansion is kept in swipeBuffer for pickSuggestion; the
				// placeholder is the cased word followed by an ellipsis.
				if (imeService.composingWord.length() > 0 && imeService.atrEnabled
						&& (source = VelocityJNI.getAtrValueFor(imeService.composingWord.toString().toLowerCase())).length() > 0) {
					imeService.swipeBuffer.append(imeService.applyCase(source));
					atrString = imeService.applyCase(imeService.composingWord.toString() + "\u2026");
				} else {
					atrString = null;
				}

				if (imeService.suggestions.size() > 0) {
					try {
						// The hint toast is shown once; the counter preference remembers it.
						int newWordToastCount = imeService.prefs.getInt("noema.new_word_tap_toast", 0);
						if (newWordToastCount <= 0) {
							imeService.showToast("To add new word, select it from the suggestion list");
							newWordToastCount++;
							imeService.prefs.edit().putInt("noema.new_word_tap_toast", newWordToastCount).commit();
						}

						for (short iterator = 0; iterator < imeService.suggestions.size(); iterator++) {
							if (KeyboardManager.koreanKeymap) {
								String suggestionText = KoreanJamoHelper.composeJamo((String) imeService.suggestions.get(iterator));
								imeService.candidates.add(imeService.applyCase(suggestionText));
							} else {
								imeService.candidates.add(imeService.applyCase((String) imeService.suggestions.get(iterator)));
							}
						}

						// With reset, the first candidate becomes the composing word in the
						// editor.
						if (reset) {
							imeService.composingWord.setLength(0);
							imeService.composingWord.append((String) imeService.candidates.get(0));
							SpannableString styledText = SpanHelper.applySpans(imeService.composingWord);

							imeService.inputConnection.setStyledComposingText(imeService.getApplicationContext(), styledText);
							imeService.updateShiftState(imeService.getCurrentInputEditorInfo());
						} else if (imeService.composingWord.length() > 0 && compare != null) {
							if (!imeService.candidates.contains(compare)) {
								imeService.candidates.add(0, imeService.composingWord.toString());
							}

							if (!imeService.composingWord.toString().equals(compare)) {
								imeService.candidates.add(1, compare);
							}
						}

						// The placeholder goes right after the re-cased word when that sits at
						// index 1, otherwise at 1; in the list above it lands at index 2.
						if (atrString != null) {
							if (compare != null && imeService.candidates.size() > 1
									&& ((String) imeService.candidates.get(1)).equals(compare)) {
								imeService.candidates.add(2, atrString);
							} else {
								imeService.candidates.add(1, atrString);
							}
						}
					} catch (Exception keyE) {
						Log.e("VelocityIMETrial", "updateCandidates: Error Getting Suggestion List");
					}
				}

				// No suggestions: the typed word, its re-cased form and the placeholder are shown
				// alone.
				if (imeService.candidates.size() == 0
						&& imeService.composingWord.length() > 0 && !reset) {
					imeService.candidates.add(0,
							imeService.composingWord.toString());
					if (compare != null && !imeService.composingWord.toString().equals(compare)) {
						imeService.candidates.add(1, compare);
					}

					if (atrString != null) {
						if (compare != null
								&& imeService.candidates.size() > 1
								&& ((String) imeService.candidates.get(1))
										.equals(compare)) {
							imeService.candidates.add(2, atrString);
						} else {
							imeService.candidates.add(1, atrString);
						}
					}
				}

				// A composing word ending in a private-use character is finished in the editor and
				// dropped, with no candidates.
				if (imeService.composingWord.length() > 0 && Character.getType(imeService.composingWord.charAt(
						imeService.composingWord.length() - 1)) == Character.PRIVATE_USE) {
					if (imeService.inputConnection != null) {
						imeService.inputConnection.beginBatchEdit();
						imeService.inputConnection.finishComposingText();
						imeService.inputConnection.endBatchEdit();
					}
					imeService.composingWord.setLength(0);
					imeService.candidates.clear();
					imeService.suggestionEngine.requestCancel();
				}

				// With auto-correct, candidates[selectedCandidate + 1] is highlighted and saved as
				// the alternate a space will commit; e.g. selectedCandidate 0 highlights index 1.
				if (imeService.candidates.size() > 0) {
					if (imeService.autoCorrect && imeService.selectedCandidate != -1
							&& imeService.selectedCandidate + 1 < imeService.candidates.size()) {
						selectedWord = (byte) (imeService.selectedCandidate + 1);
						imeService.altCandidateBuffer.setLength(0);
						imeService.altCandidateBuffer.append((String) imeService.candidates.get(selectedWord));
					}
					imeService.showCandidates(imeService.candidates, true, true, true, selectedWord);
				} else if (reset) {
					imeService.showCandidates(imeService.emptyMessages, true, true, true, (byte) 0);
					if (imeService.pendingCommit) {
						imeService.suggestionEngine.requestCancel();
					}
					if (imeService.composingWord.length() > 0) {
						imeService.inputConnection.beginBatchEdit();
						imeService.inputConnection.finishComposingText();
						imeService.inputConnection.commitText(" ", 1);
						imeService.inputConnection.endBatchEdit();
						imeService.committingSpace = true;
					}
					imeService.composingWord.setLength(0);
				} else {
					imeService.setCandidatesViewShown(false);
					imeService.showCandidates(null, false, false, false,
							(byte) 0);
				}
			} catch (Exception eMain) {
				Log.e("VelocityIMETrial", "updateCandidates: Error: " + eMain.toString());
			}
		}
	}

	/**
	 * Forces the soft keyboard to show with a hardware keyboard when a non-Latin keymap is active
	 * and the soft keyboard setting is Display; otherwise defers to the platform. It also clears
	 * the alternate and typed buffers each time it runs.
	 */
	@Override
	public boolean onEvaluateInputViewShown() {
		altCandidateBuffer.setLength(0);
		typedBuffer.setLength(0);
		boolean softKeyboardOn = prefs.getString("noema.showsoftkeyboard", "Hide").equalsIgnoreCase("Display");
		activeKeymap = prefs.getString("noema.activekeymap", null);
		boolean parent = super.onEvaluateInputViewShown();

		// Returns true in that case even when the platform said false; every other combination
		// returns the platform's answer.
		return ((activeKeymap == null) || !hardKeyboardShown || parent || KeyboardManager.latinKeymap || !softKeyboardOn) ? parent : true;
	}

	@Override
	public void updateInputViewShown() {
		super.updateInputViewShown();
	}

	/**
	 * The three super calls cover disjoint cases: no hardware keyboard; hardware keyboard with a
	 * Latin keymap or the soft keyboard hidden; hardware keyboard with a non-Latin keymap and the
	 * soft keyboard displayed. With a hardware keyboard and no active keymap none of them runs.
	 */
	@Override
	public void onComputeInsets(InputMethodService.Insets outInsets) {
		boolean softKeyboardOn = prefs.getString("noema.showsoftkeyboard", "Hide").equalsIgnoreCase("Display");
		if (!hardKeyboardShown) {
			super.onComputeInsets(outInsets);
		}

		if (activeKeymap != null && hardKeyboardShown && (KeyboardManager.latinKeymap || !softKeyboardOn)) {
			super.onComputeInsets(outInsets);
		}

		// Outside fullscreen the content area is set to the visible area in portrait, and in
		// landscape with a hardware keyboard; the last super call runs after this and overwrites
		// it in its case.
		if (!isFullscreenMode()) {
			Configuration configuration = getResources().getConfiguration();
			if ((configuration != null) && (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)) {
				outInsets.contentTopInsets = outInsets.visibleTopInsets;
			} else if (hardKeyboardShown) {
				outInsets.contentTopInsets = outInsets.visibleTopInsets;
			}
		}

		if (hardKeyboardShown && activeKeymap != null
				&& !KeyboardManager.latinKeymap && softKeyboardOn) {
			super.onComputeInsets(outInsets);
		}
	}

	/**
	 * Fields that use the custom font (see usesCustomFont) stay fullscreen and load the font if it
	 * is missing; otherwise portrait is never fullscreen, and landscape is fullscreen unless the
	 * editor forbids it or the screen is wider than max_width_for_fullscreen.
	 */
	@Override
	public boolean onEvaluateFullscreenMode() {
		boolean fullscreen = true;
		if (usesCustomFont()) {
			if (customTypeface == null) {
				loadCustomTypeface();
			}
		} else {
			Configuration config = getResources().getConfiguration();
			if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				fullscreen = false;
			} else {
				EditorInfo info = getCurrentInputEditorInfo();
				// No editor info leaves fullscreen on; IME_FLAG_NO_FULLSCREEN is honored only
				// above API 10.
				if (info == null) {
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
						&& (info.imeOptions & EditorInfo.IME_FLAG_NO_FULLSCREEN) != 0) {
					fullscreen = false;
				} else if ((info.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0) {
					fullscreen = false;
				} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
						&& (info.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == 0
						&& getResources().getDisplayMetrics().widthPixels
								> getResources().getDimension(R.dimen.max_width_for_fullscreen)) {
					fullscreen = false;
				}
			}
		}
		return fullscreen;
	}

	/**
	 * The extract view is rebuilt in fullscreen so the custom font is applied.
	 */
	@Override
	public void updateFullscreenMode() {
		super.updateFullscreenMode();
		if (isFullscreenMode()) {
			onCreateExtractTextView();
		}
	}

	/**
	 * Sets the custom typeface on the extract edit text and installs the view, when the layout
	 * uses the custom font.
	 */
	@Override
	public View onCreateExtractTextView() {
		View extractView = super.onCreateExtractTextView();
		if (usesCustomFont() && (extractView != null)) {
			TextView tv = (TextView) extractView.findViewById(android.R.id.inputExtractEditText);
			tv.destroyDrawingCache();
			tv.setTypeface(customTypeface);
			setExtractView(extractView);
		}
		return extractView;
	}

	/**
	 * With the custom font the extract view stays shown even if the platform would hide it.
	 */
	@Override
	public void onUpdateExtractingVisibility(EditorInfo editorInfo) {
		super.onUpdateExtractingVisibility(editorInfo);
		if (usesCustomFont()) {
			setExtractViewShown(true);
		}
	}

	/**
	 * The status icon appears only with a hardware keyboard.
	 */
	@Override
	public void showStatusIcon(int resId) {
		if (hardKeyboardShown) {
			super.showStatusIcon(resId);
		} else {
			hideStatusIcon();
		}
	}

	/**
	 * The strip is made visible only for a non-empty list while a keyboard is in use; a null list
	 * leaves the view's contents as they were.
	 */
	private void showCandidates(List mCandidates, boolean prefills,
			boolean checkAutoSpace, boolean isComplete, byte selectedWord) {

		if ((mCandidates != null && mCandidates.size() > 0)
				&& (isInputViewShown() || hardKeyboardShown)) {
			setCandidatesViewShown(true);
		}

		if (candidateView != null && mCandidates != null) {
			candidateView.setSuggestions(mCandidates, prefills, checkAutoSpace,
					isComplete, selectedWord);
		}
	}

	/**
	 * Deletes one step: with no word composing, text in the editor; with a word, one character of
	 * it, or all of it after a pending commit or a held delete, then shows the shorter word and
	 * requests suggestions.
	 */
	private void handleDelete() {
		if (pendingCommit) {
			pendingCommit = false;
			clearOnDelete = true;
		}
		altCandidateBuffer.setLength(0);

		// A selected range is removed with a delete key event, otherwise one character before the
		// cursor; the composing word is then rebuilt from what is left.
		if (composingWord.length() == 0) {
			InputConnection ic = inputConnection;

			ic.beginBatchEdit();

			ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);

			if (extractedText != null && extractedText.selectionStart != extractedText.selectionEnd) {
				sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
			} else {
				inputConnection.deleteSurroundingText(1, 0);
			}

			resetComposing();
			ic.finishComposingText();

			if (inWordMode || KeyboardManager.koreanKeymap) {
				refreshComposingWord();
				if (inWordMode) {
					suggestionEngine.requestSuggestions(false);
				}
			}

			ic.endBatchEdit();
		} else {
			if (composingWord.length() > 0) {
				if (clearOnDelete) {
					composingWord.setLength(0);
					suggestionEngine.requestCancel();
				} else if (KeyboardManager.koreanKeymap) {
					StringBuilder composing = composingWord;

					KoreanJamoHelper.getInstance();
					String lowerJamo = KoreanJamo.toLowerJamo(composing.toString());
					if (lowerJamo.length() > 0 && lowerJamo != null) {
						composing.delete(0, composing.length());
						composing.append(lowerJamo);
						if (composing.length() > 0) {
							composing.deleteCharAt(composing.length() - 1);
							String jamoComposing = KoreanJamo.compose(composing.toString());
							if (jamoComposing != null) {
								composing.setLength(0);
								composing.append(jamoComposing);
							}
						}
					} else {
						composing.deleteCharAt(composing.length() - 1);
					}
				} else {
					composingWord.deleteCharAt(composingWord.length() - 1);
				}

				candidates.clear();
				if (inWordMode) {
					suggestionEngine.requestDeleteKey();
				}
			}

			// An empty word sets empty composing text, which removes the composing region.
			inputConnection.beginBatchEdit();

			SpannableString styledText = SpanHelper.applySpans(composingWord);

			inputConnection.setStyledComposingText(
					getApplicationContext(), styledText);

			if (inWordMode) {
				suggestionEngine.requestSuggestions(false);
			}
			inputConnection.endBatchEdit();
			lastWordLength = composingWord.length();
		}
	}

	public static void toggleMetaStateFor(VelocityIMETrial imeService) {
		imeService.toggleMetaState();
	}

	/**
	 * Cycles shift on the connection: off to pressed with one shift event, pressed to locked with
	 * two, locked to off. The keyboard then follows by layout: script layouts (codes 1 to 3, 6 to
	 * 9, 11 to 15) load the shifted keyboard and flip capsLock, clearing metaState; codes 4, 5,
	 * 10, 16 to 20 and the qwerty keyboard apply the level through updateMetaLevel. Non-text
	 * keyboards toggle their own shift.
	 */
	private void toggleMetaState() {
		inputConnection.beginBatchEdit();
		inputConnection.clearMetaKeyStates(KeyEvent.META_SHIFT_ON);
		switch (MetaKeyKeyListener.getMetaState(metaState,
				KeyEvent.META_SHIFT_ON)) {
		case 0:
			metaState |= KeyEvent.META_SHIFT_ON;
			sendDownUpKeyEvents(KeyEvent.KEYCODE_SHIFT_LEFT);
			inputConnection.performContextMenuAction(android.R.id.stopSelectingText);
			break;
		case 1:
			metaState ^= KeyEvent.META_SHIFT_ON;
			metaState |= MetaKeyKeyListener.META_CAP_LOCKED;
			sendDownUpKeyEvents(KeyEvent.KEYCODE_SHIFT_LEFT);
			sendDownUpKeyEvents(KeyEvent.KEYCODE_SHIFT_LEFT);
			inputConnection.performContextMenuAction(android.R.id.stopSelectingText);
			break;
		case 2:
			metaState ^= MetaKeyKeyListener.META_CAP_LOCKED;
			break;
		default:
			break;
		}

		// Without an input view only the level and suggestions are updated.
		if (isInputViewShown()) {
			if (keyboardState.isTextMode()) {
				if (KeyboardManager.activeKeymapType != null
						&& keyboardState.getCurrentDef().xmlResId != R.xml.qwerty) {
					switch (getKeymapIndex()[KeyboardManager.activeKeymapType.ordinal()]) {
					case 1:
					case 2:
					case 3:
					case 6:
					case 7:
					case 8:
					case 9:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
						metaState = metaKeyStates.emptyMetaState();

						keyboardState.loadShiftedKeyboard(inputTypeMode, getCurrentInputEditorInfo().imeOptions);
						capsLock = !capsLock;
						((LanguageKeyboard) keyboardView.getKeyboard()).setShiftLocked(capsLock);
						break;
					case 4:
					case 5:
					case 10:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
						updateMetaLevel();
						suggestionEngine.requestSuggestions(false);
						break;
					default:
						break;
					}
				} else {
					updateMetaLevel();
					suggestionEngine.requestSuggestions(false);
				}
			} else {
				keyboardState.toggleShift();
			}
		} else {
			updateMetaLevel();
			suggestionEngine.requestSuggestions(false);
		}
		inputConnection.endBatchEdit();
	}

	/**
	 * Maps the shift level to shiftState and capsLock and redraws the keys: 0 plain, 1 shifted, 2
	 * shifted and locked.
	 */
	private void updateMetaLevel() {
		switch (MetaKeyKeyListener.getMetaState(metaState,
				KeyEvent.META_SHIFT_ON)) {
		case 0:
			shiftState = 0;
			capsLock = false;

			if (keyboardView != null) {
				keyboardView.applyShift(false);
				keyboardView.setKeyboardShifted(false);
			}
			break;
		case 1:
			shiftState = 1;
			if (keyboardView != null) {
				keyboardView.setKeyboardShifted(true);
			}
			break;
		case 2:
			shiftState = 2;
			capsLock = true;
			if (keyboardView != null) {
				keyboardView.setKeyboardShifted(true);
				keyboardView.applyShift(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Types one character: finishes a pending commit, applies shift, appends to the composing word
	 * and tells the engine about the key; outside word mode the character goes straight to the
	 * editor, while Korean still composes.
	 */
	private void handleCharacter(int primaryCode, int keyCodes[],
			boolean closest, int x, int y) {
		// A pending commit sends candidates[0] and a space first, learns it, and starts a fresh
		// word.
		if (pendingCommit) {
			pendingCommit = false;

			if (candidates.size() > 0 && inputConnection != null) {
				inputConnection.beginBatchEdit();
				String text = (String) candidates.get(0);

				committingSpace = true;
				inputConnection.commitText(SpanHelper.applySpans(text) + " ",
						1);

				SpanHelper.clearSpans();

				inputConnection.endBatchEdit();
				updateWordHistory(text);

				if (inWordMode && hasStorageSpace()) {
					try {
						String compSuggestion = KeyboardManager.koreanKeymap
								? KoreanJamoHelper.toJamoLower(text.toString().toLowerCase()) : text;
						suggestionEngine.requestWordUpdate(
								compSuggestion.toLowerCase(), true);
					} catch (Exception ie) {
						Log.e("VelocityIMETrial",
								"commitEarlierSwipe: ERROR! while updating word!");
					}
				}
				inputConnection.beginBatchEdit();
				if (inWordMode || KeyboardManager.koreanKeymap) {
					refreshComposingWord();
					if (inWordMode) {
						inputConnectionReady = true;
					}
				}
				inputConnection.endBatchEdit();
				committingSpace = false;
				composingWord.setLength(0);
			}
			candidates.clear();
		}

		int modifiedCode;
		// With the soft keyboard shown, a lower-case letter is upper-cased when the view is
		// shifted in text mode; with a hardware keyboard, when the shift meta level is nonzero.
		if (isInputViewShown()) {
			if (keyboardState.getKeyboardView().isShifted()
					&& keyboardState.isTextMode()
					&& Character.isLowerCase(primaryCode)) {

				switch (primaryCode) {
				// sharp s and upsilon with dialytika and tonos have no single upper-case form
				case 223:
				case 944:
					modifiedCode = primaryCode;
					break;
				default:
					modifiedCode = Character.toUpperCase(primaryCode);
					break;
				}

				// Turkish dotted capital I
				if (activeKeymap != null
						&& keyboardState.getCurrentDef().xmlResId == R.xml.turkish_qwerty
						&& primaryCode == 105) {
					modifiedCode = 304;
				}
			} else {
				modifiedCode = 0;
			}
		} else if (MetaKeyKeyListener.getMetaState(metaState, KeyEvent.META_SHIFT_ON) != 0) {
			modifiedCode = Character.toUpperCase(primaryCode);
		} else {
			modifiedCode = 0;
		}

		// A code of 0 means no change, so the key's own code is used.
		if (modifiedCode == 0) {
			modifiedCode = primaryCode;
		}

		// Stays empty except for Korean, where a compound jamo may expand to several characters.
		CharArrayWriter bufferedChars = new CharArrayWriter();

		if (modifiedCode != 0) {
			if (inWordMode || KeyboardManager.koreanKeymap) {
				if (KeyboardManager.koreanKeymap) {
					KoreanJamoHelper.getInstance();
					bufferedChars = KoreanJamo.expandCompoundJamo(modifiedCode);
				}

				if (!composingDisabled) {
					composingWord.append((char) modifiedCode);
				}
			}

			if (inWordMode) {

				if (KeyboardManager.koreanKeymap) {
					KoreanJamoHelper.composeInPlace(composingWord);
				}

				try {
					int i;
					// Several key codes go as one MultiKeyEvent, lower-cased in place in the
					// caller's array; expanded jamo go as one KeyPressEvent each; otherwise the
					// single lower-cased code is sent with its touch position.
					if (keyCodes.length > 1) {
						if (bufferedChars.size() > 1) {
							for (i = 0; i < bufferedChars.size(); i++) {
								char key = bufferedChars.toCharArray()[i];
								suggestionEngine
										.requestKeyPress(new KeyPressEvent(
												Character.toLowerCase((int) key), x,
												y, closest));
							}
						} else {
							for (i = 0; i < keyCodes.length; i++) {
								keyCodes[i] = Character.toLowerCase(keyCodes[i]);
							}
							suggestionEngine
									.requestAdjacentKeyPress(new MultiKeyEvent(
											keyCodes, keyCodes.length, x, y,
											closest));
						}
					} else if (bufferedChars.size() > 1) {
						for (i = 0; i < bufferedChars.size(); i++) {
							char key = bufferedChars.toCharArray()[i];
							suggestionEngine
									.requestKeyPress(new KeyPressEvent(
											Character.toLowerCase((int) key), x,
											y, closest));
						}
					} else {
						suggestionEngine
								.requestKeyPress(new KeyPressEvent(
										Character.toLowerCase(primaryCode), x, y,
										closest));
					}
				} catch (Exception ie) {
					Log.e("VelocityIMETrial",
							"handleCharacter: Error Adding keypress to Velocity");
				}

				if (composingWord.length() > 0) {
					SpannableString styledText = SpanHelper.applySpans(composingWord);

					inputConnection.setStyledComposingText(getApplicationContext(), styledText);

					suggestionEngine.requestSuggestions(false);
				}
			} else {
				setCandidatesViewShown(false);
				if (KeyboardManager.koreanKeymap) {

					KoreanJamoHelper.composeInPlace(composingWord);

					if (composingWord.length() > 0) {

						SpannableString styledText = SpanHelper.applySpans(composingWord);

						inputConnection.setStyledComposingText(getApplicationContext(), styledText);
					}
				} else {
					super.sendKeyChar((char) modifiedCode);
				}
			}
		}

		updateShiftState(getCurrentInputEditorInfo());
	}

	public static void clearComposingFor(VelocityIMETrial imeService) {
		imeService.resetComposing();
	}

	/**
	 * Drops the composing word and its candidates without touching the editor's text; the engine's
	 * running request is cancelled unless a volume or menu key was just released.
	 */
	private void resetComposing() {
		if (inWordMode || KeyboardManager.koreanKeymap) {
			if (composingWord.length() > 0) {
				composingWord.setLength(0);
			}
			if (inWordMode) {
				candidates.clear();
				if (!hardKeyHeld) {
					suggestionEngine.requestCancel();
				}
				suggestionEngine.requestSuggestions(false);
			}
		}
		dismissPopup();
	}

	/**
	 * Ends the editor's composing text where it stands and, in word mode, teaches the word to the
	 * engine and the stats; composingWord itself is left for resetComposing to clear.
	 */
	private void commitComposing() {
		if (inWordMode) {
			if (inputConnection != null) {
				inputConnection.beginBatchEdit();
				inputConnection.finishComposingText();
				inputConnection.endBatchEdit();
			}

			if (composingWord.length() > 0) {
				try {
					if (hasStorageSpace()) {
						if (KeyboardManager.koreanKeymap) {
							String pendingString = composingWord.toString();
							KoreanJamoHelper.getInstance();
							String lowerJamo = KoreanJamo.toLowerJamo(pendingString);
							if (lowerJamo.length() > 0 && lowerJamo != null) {
								composingWord.replace(0, composingWord.length(), lowerJamo);
							}
						}
						suggestionEngine.requestWordUpdate(composingWord
								.toString().toLowerCase(), false);
						int size = composingWord.toString().toLowerCase()
								.length();
						String str = composingWord.toString().toLowerCase();
						if (!pendingCommit) {
							addKeystrokeStats(size, size, str, false);
						}
					}
				} catch (Exception ie) {
					Log.e("VelocityIMETrial",
							"handleCommit: Error updating word: " + ie.toString());
				}
			}
			suggestionEngine.requestSuggestions(false);
			updateShiftFromCaps();
		}
		dismissPopup();
	}

	public static boolean dismissAlternates() {
		return dismissPopup();
	}

	/**
	 * Returns true if the alternates popup was showing and has now been closed.
	 */
	private static boolean dismissPopup() {
		boolean popupOpen = true;

		if ((alternatesPopup != null) && (alternatesPopup.isShowing())) {
			alternatesPopup.dismiss();
		} else {
			popupOpen = false;
		}
		return popupOpen;
	}

	/**
	 * Key events go through the wrapper connection instead of the platform's current one; platform
	 * calls such as sendKeyChar for a newline reach this override too.
	 */
	@Override
	public void sendDownUpKeyEvents(int keyEventCode) {
		inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
		inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
	}

	/**
	 * The composing word is committed before the window hides.
	 */
	private void hideSelf() {
		commitComposingText(inputConnection);
		requestHideSelf(0);

		if (keyboardView != null) {
			keyboardView.clearKeyboardState();
		}
	}

	/**
	 * The code is cast to char and looked up in the word separator string.
	 */
	private boolean isSeparator(int code) {
		return wordSeparators.contains(String.valueOf((char) code));
	}

	/**
	 * Commits the candidate at index and starts the next word. In fullscreen completion mode the
	 * editor's completion is committed; otherwise the candidate is committed with a following
	 * space where needed, learned and counted.
	 */
	public final void pickSuggestion(int index) {
		InputConnection ic = inputConnection;
		if (ic != null) {
			ic.beginBatchEdit();
		}
		if (fullscreenInput && completions != null && index >= 0
				&& index < completions.length) {
			CompletionInfo ci = completions[index];
			if (ic != null) {
				ic.commitCompletion(ci);
			}
			if (candidateView != null) {
				candidateView.reset();
			}
			updateShiftState(getCurrentInputEditorInfo());
			completions = null;
			showCandidates(null, false, false, false, (byte) 0);
			setCandidatesViewShown(false);
		} else if (candidates.size() > 0) {
			playFeedback();
			committingSpace = true;
			String holdText = (String) candidates.get(index);
			// The shortcut placeholder commits the expansion from swipeBuffer instead, and the
			// list entry is replaced by the lower-cased expansion so the engine learns that.
			if (composingWord.length() > 0
					&& holdText.equalsIgnoreCase(applyCase(composingWord.toString() + "\u2026"))) {
				holdText = swipeBuffer.toString();
				candidates.set(index, holdText.toLowerCase());
				swipeBuffer.setLength(0);
			}

			if (ic != null) {
				boolean spaceAfter = false;
				// If a space or tab already follows the cursor, no space is added and cursor
				// position 2 puts the cursor just past that existing character.
				if (inputConnection != null) {

					CharSequence ci = inputConnection.getTextAfterCursor(1, 0);

					if ((ci != null) && (ci.length() > 0)
							&& ((ci.charAt(0) == ' ') || (ci.charAt(0) == '\t'))) {
						spaceAfter = true;
					}
				}
				if (!spaceAfter) {

					String sentenceSep = getResources().getString(
							R.string.sentence_completion_chars);

					// Inside a word the whole word is replaced: e.g. hel|lo. more gives before hel
					// and after lo. plus its space, both are deleted, and if '.' is a sentence
					// completion character the period is kept, so hello. is committed followed by
					// a space.
					CharSequence afterCursor = getWordAfterCursor();
					if (afterCursor != null && afterCursor.length() > 0 && sentenceStart) {

						CharSequence beforeCursor = getWordBeforeCursor();
						if (beforeCursor != null && beforeCursor.length() > 0) {
							ic.finishComposingText();
							ic.deleteSurroundingText(beforeCursor.length(), afterCursor.length());
						}

						if (afterCursor.length() >= 2) {
							char periodcheck = afterCursor.charAt(afterCursor.length() - 2);
							char spacesCheck = afterCursor.charAt(afterCursor.length() - 1);
							if (sentenceSep.contains(Character.toString(periodcheck)) && spacesCheck == ' ') {
								holdText = holdText + Character.toString(periodcheck);
							}
						}
					}
					// Email fields get no trailing space.
					if (emailMode) {
						ic.commitText(SpanHelper.applySpans(holdText), 1);
					} else {
						ic.commitText(SpanHelper.applySpans(holdText) + " ", 1);
					}
					SpanHelper.clearSpans();
				} else {
					ic.commitText(SpanHelper.applySpans(holdText), 2);
					SpanHelper.clearSpans();
				}
			}

			// Stats count the composing length as typed keys against the chosen word's length.
			if (inWordMode && hasStorageSpace()) {
				try {
					if (KeyboardManager.koreanKeymap) {
						String lowerJamo = KoreanJamoHelper.toJamoLower(
								((String) candidates.get(index)).toLowerCase().toString());
						if (lowerJamo.length() > 0) {
							candidates.set(index, lowerJamo.toLowerCase());
						}
					}
					suggestionEngine.requestWordUpdate(
							((String) candidates.get(index)).toLowerCase(),
							true);
					int size = ((String) candidates.get(index)).toLowerCase()
							.length();
					String str = ((String) candidates.get(index)).toLowerCase();
					if (!pendingCommit) {
						addKeystrokeStats(composingWord.length(), size, str,
								true);
					}
				} catch (Exception ie) {
					Log.e("VelocityIMETrial",
							"pickSuggestionManually: ERROR! while updating word!");
				}
			}
		}
		// Then the composing word is rebuilt from the text and the next selection update is
		// ignored.
		resetMetaKeys();
		resetComposing();
		// ic is dereferenced here without the null check used above.
		ic.finishComposingText();

		if (inWordMode || KeyboardManager.koreanKeymap) {
			refreshComposingWord();
			if (inWordMode) {
				suggestionEngine.requestSuggestions(false);
				inputConnectionReady = true;
			}
		}
		committingSpace = false;
		if (ic != null) {
			ic.endBatchEdit();
		}
	}

	/**
	 * Recreates the keyboard view and loads the keyboard into it, keeping keyboardView in step.
	 */
	private void reloadKeyboardView() {
		keyboardState.refreshKeyboardView();
		keyboardState.onWidthChanged(true);
		keyboardState.reloadKeyboard();
		keyboardView = keyboardState.getKeyboardView();
	}

	/**
	 * Refreshes the keymap and keeps a caps lock at shiftState 2.
	 */
	public static void refreshKeyboardFor(VelocityIMETrial imeService) {
		imeService.refreshKeyboard();
		if (imeService.capsLock && imeService.keyboardState.isTextMode()) {
			imeService.shiftState = 2;
			imeService.suggestionEngine.requestSuggestions(false);
		}
	}

	public static void toggleSymbolsFor(VelocityIMETrial imeService) {
		imeService.keyboardState.toggleSymbols();
		imeService.refreshKeymap();
	}

	/**
	 * Swipe up: in fullscreen completion mode it picks the first completion; with gestures off it
	 * reloads the keyboard view with a slide animation carrying a SymbolKeyAction.
	 */
	@Override
	public final void swipeUp() {
		if (fullscreenInput) {
			pickSuggestion(0);
		} else if (!KeyboardManager.gestureEnabled && isInputViewShown()) {
			ViewFlipper viewFlipper = new ViewFlipper(getBaseContext());
			viewFlipper.setInAnimation(ImeSwitchHelper.createSlideAnimation(0.0F, 1.0F, keyboardView,
					new SymbolKeyAction(this), 0.0F, 0.0F));
			reloadKeyboardView();
			viewFlipper.setOutAnimation(ImeSwitchHelper.createSlideAnimation(-1.0F, 0.0F, keyboardView, null, 0.0F, 0.0F));
			viewFlipper.showNext();
		}
	}

	/**
	 * Swipe right, with gestures off: the same slide carrying an EmoticonKeyAction.
	 */
	@Override
	public final void swipeRight() {
		if (!KeyboardManager.gestureEnabled && isInputViewShown()) {
			ViewFlipper viewFlipper = new ViewFlipper(getBaseContext());
			viewFlipper.setInAnimation(ImeSwitchHelper.createSlideAnimation(0.0F, -1.0F, keyboardView,
					new EmoticonKeyAction(this), 0.0F, 0.0F));
			reloadKeyboardView();
			viewFlipper.setOutAnimation(ImeSwitchHelper.createSlideAnimation(1.0F, 0.0F, keyboardView, null, 0.0F, 0.0F));
			viewFlipper.showNext();
		}
	}

	/**
	 * Swipe left, with gestures off and outside phone and symbol keyboards: a vertical slide
	 * carrying a CloseKeyboardAction.
	 */
	@Override
	public final void swipeLeft() {
		int currentMode = keyboardState.getCurrentDef().xmlResId;
		if (!KeyboardManager.gestureEnabled && isInputViewShown() && !keyboardState.isPhoneMode()
				&& currentMode != R.xml.smiley_symbols && currentMode != R.xml.symbols_only) {
			ViewFlipper viewFlipper = new ViewFlipper(getBaseContext());
			viewFlipper.setInAnimation(ImeSwitchHelper.createSlideAnimation(0.0F, 0.0F, keyboardView,
					new CloseKeyboardAction(this), 0.0F, -1.0F));
			reloadKeyboardView();
			viewFlipper.setOutAnimation(ImeSwitchHelper.createSlideAnimation(0.0F, 0.0F, keyboardView,
					null, 1.0F, 0.0F));
			viewFlipper.showNext();
		}
	}

	/**
	 * Swipe down hides the keyboard when gestures are off.
	 */
	@Override
	public final void swipeDown() {
		if (!KeyboardManager.gestureEnabled) {
			requestHideSelf(0);

			if (keyboardView != null) {
				keyboardView.clearKeyboardState();
			}
		}
	}

	/**
	 * Soft-key feedback; hardware keys get theirs in onKeyUp.
	 */
	@Override
	public final void onPress(int primaryCode) {
		playFeedback();
	}

	@Override
	public final void onRelease(int primaryCode) {
		if (composingDisabled) {
			messageHandler.sendStop();
		}
	}

	/**
	 * Sets shiftState from the editor's caps mode at the cursor unless caps is locked.
	 */
	private void updateShiftFromCaps() {
		EditorInfo ei = getCurrentInputEditorInfo();
		int prevCaps = inputConnection.getCursorCapsMode(ei.inputType);
		if (!capsLock && shiftState != 2) {
			switch (prevCaps) {
			case 0:
				shiftState = 0;
				break;
			case TextUtils.CAP_MODE_CHARACTERS:
				shiftState = 2;
				break;
			case TextUtils.CAP_MODE_WORDS:
			case TextUtils.CAP_MODE_SENTENCES:
				shiftState = 1;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Re-cases a word for display by shiftState. Level 1 capitalizes the first letter and
	 * lower-cases the rest, unless the rest already has capitals or a space; level 2 upper-cases
	 * all; level 0 lower-cases a word with no capitals. A word equal to the composing word that
	 * keeps its capitals is saved as the alternate a space will commit.
	 */
	private String applyCase(String word) {
		String result = word;
		if (word.length() > 0) {
			switch (shiftState) {
			case 1:
				// Words starting with sharp s or upsilon with dialytika and tonos are left as they
				// are.
				if (word.charAt(0) == '\u00df' || word.charAt(0) == '\u03b0') {
					return result;
				}

				String first = new String("" + word.substring(0, 1).toUpperCase());
				String rest = word.substring(1, word.length());
				boolean hasUpperCase = false;
				for (int z = 0; z < rest.length(); z++) {
					if (Character.isUpperCase(rest.charAt(z))) {
						// E.g. macDonald typed as the composing word is kept as is and becomes the
						// alternate; as another suggestion it becomes MacDonald.
						if (composingWord.toString().toLowerCase().equalsIgnoreCase(word.toLowerCase())) {
							altCandidateBuffer.setLength(0);
							altCandidateBuffer.append(word);
							return result;
						}

						hasUpperCase = true;
					}
				}

				if (!rest.contains(" ") && !hasUpperCase) {
					result = first + rest.toLowerCase();
				} else {
					if (rest.contains(" ")) {
						altCandidateBuffer.setLength(0);
					}
					result = first + rest;
				}
				break;

			case 2:
				// Upper-casing ß gives SS and ΰ becomes three characters, so both are swapped for
				// placeholders and put back afterwards: straße becomes STRAßE.
				if (word.contains("\u00df")) {
					result = word.replaceAll("\u00df", "eszett223").toUpperCase().replaceAll("ESZETT223", "\u00df");
				} else if (word.contains("\u03b0")) {
					result = word.replaceAll("\u03b0", "upsilon944").toUpperCase().replaceAll("UPSILON944", "\u03b0");
				} else {
					result = word.toUpperCase();
				}
				break;

			default:
				if (word != null && word.length() > 0) {
					for (int i = 0; i < word.length(); i++) {
						if (Character.isUpperCase(word.charAt(i))) {
							if (composingWord.toString().toLowerCase().equalsIgnoreCase(word.toLowerCase())) {
								altCandidateBuffer.setLength(0);
								altCandidateBuffer.append(word);
							}

							if (word.contains(" ")) {
								altCandidateBuffer.setLength(0);
							}
							// a word with capitals keeps its case
							return result;
						}
					}
				}
				result = word.toLowerCase();
				break;
			}
		}
		return result;
	}

	/**
	 * Only adjusts shiftState after a commit: for a word not ending in a space, level 0 becomes 1
	 * if the character before the cursor is a sentence separator, and level 1 becomes 0, so a
	 * one-shot capital lasts one word.
	 */
	private void updateWordHistory(String typedWord) {
		if (typedWord == null || typedWord.length() <= 0) {
			return;
		}
		char lastChar = typedWord.charAt(typedWord.length() - 1);
		boolean space = false;
		char specialChar[] = new char[] { ' ' };
		for (int i = 0; i < specialChar.length; i++) {
			if (lastChar == specialChar[i]) {
				space = true;
				break;
			}
		}

		if (!space) {
			if (shiftState == 0) {
				String stringBeforeCursor = null;
				CharSequence charSequence = inputConnection.getTextBeforeCursor(1, 0);
				if (charSequence != null) {
					stringBeforeCursor = charSequence.toString();
				}
				if (stringBeforeCursor != null && stringBeforeCursor.length() == 1) {
					char sentenceChar = stringBeforeCursor.charAt(0);
					boolean endOfSentence = sentenceSeparators.contains("" + sentenceChar);

					if (endOfSentence) {
						shiftState = 1;
					}
				}
			} else if (shiftState == 1) {
				shiftState = 0;
			}
		}
	}

	private void loadPreferences() {
		soundEnabled = prefs.getBoolean("noema.sound2", false);
		vibrationEnabled = prefs.getBoolean("noema.vibration2", false);
	}

	/**
	 * Vibrates for 35 ms when enabled and plays the click only in normal ringer mode.
	 */
	private void playFeedback() {
		if (vibrationEnabled) {
			vibrator.vibrate(35);
		}

		if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				&& soundEnabled) {
			clickSound.start();
		}
	}

	/**
	 * Hides the keyboard after committing the composing word, then starts the activity;
	 * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service.
	 */
	public final void launchActivity(Class activityClass) {
		resetComposing();
		hideSelf();
		shiftState = 0;
		Intent intent = new Intent();
		intent.setClass(this, activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Each menu item closes the menu first; the help, language help and resize dialogs are
	 * attached to the keyboard's window token the same way as the language dialog.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.keyboard_option_settings:
			optionsDialog.dismiss();
			launchActivity(VelocityIMESettings.class);
			break;
		case R.id.keyboard_option_help:
			optionsDialog.dismiss();
			HelpDialog helpDialog = new HelpDialog(this, null);
			Window dialogWindow = helpDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.token = keyboardView.getWindowToken();
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			dialogWindow.setAttributes(lp);
			dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			helpDialog.show();
			break;
		case R.id.keyboard_option_languagehelp:
			optionsDialog.dismiss();
			HelpDialog languageHelpDialog = new HelpDialog(this, activeKeymap);
			Window languageHelpWindow = languageHelpDialog.getWindow();
			WindowManager.LayoutParams languageHelpLp = languageHelpWindow
					.getAttributes();
			languageHelpLp.token = keyboardView.getWindowToken();
			languageHelpLp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			languageHelpWindow.setAttributes(languageHelpLp);
			languageHelpWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			languageHelpDialog.show();
			break;
		case R.id.keyboard_option_atr:
			optionsDialog.dismiss();
			launchActivity(ATRActivity.class);
			break;
		case R.id.keyboard_option_themecustomization:
			optionsDialog.dismiss();
			launchActivity(ThemeCustomizer_MainActivity.class);
			break;
		case R.id.keyboard_option_resizekeyboard:
			optionsDialog.dismiss();
			ResizeKeyboardDialog dialog = new ResizeKeyboardDialog(this);
			Window resizeDialogWindow = dialog.getWindow();
			WindowManager.LayoutParams resizeLp = resizeDialogWindow.getAttributes();
			resizeLp.token = keyboardView.getWindowToken();
			resizeLp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			resizeDialogWindow.setAttributes(resizeLp);
			resizeDialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Learning needs more than one free block in the data directory.
	 */
	private static boolean hasStorageSpace() {
		boolean ret = false;
		StatFs stat = new StatFs(AppSettings.dataDirectory);
		int blocks = stat.getAvailableBlocks();
		if (blocks > 1) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Ongoing, non-clearable notification that opens MainScreen; reusing notificationId makes
	 * later calls replace it.
	 */
	private void showNotification() {
		Context appContext = getApplicationContext();

		Intent velocityIntent = new Intent(this, MainScreen.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, velocityIntent, 0);
		Notification notify = new Notification(R.drawable.gray_notify_setting, "", 0);

		notify.setLatestEventInfo(appContext, "Velocity settings", "Select to open settings page", contentIntent);
		notify.flags |= Notification.FLAG_ONGOING_EVENT;
		notify.flags |= Notification.FLAG_NO_CLEAR;

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.notify(notificationId, notify);
		}
	}

	/**
	 * Only cancels a notification this instance posted, then forgets the manager.
	 */
	private void cancelNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
			notificationManager = null;
		}
	}

	/**
	 * Reloads only when setCurrentLanguage reports a change.
	 */
	public static void reloadIfNeeded(VelocityIMETrial imeService, String language) {
		if (appSettings.setCurrentLanguage(language)) {
			imeService.reloadKeyboard();
		}
	}

	/**
	 * Applies a language change: commits and clears the word, sets the engine reload flag (the
	 * preference listener reloads the engine and resets the flag), recomputes the keymap flags,
	 * and either re-lays out the keyboard or hides it.
	 */
	private void reloadKeyboard() {
		if (inputConnection != null) {
			commitComposingText(inputConnection);
		}
		resetComposing();
		setCandidatesViewShown(false);
		prefs.edit().putBoolean("noema.reloadvelocity", true).commit();

		if (inWordMode) {
			inputConnectionReady = true;
		}

		activeKeymap = prefs.getString("noema.activekeymap", null);

		if (activeKeymap != null) {
			// Korean and Latin flags come from the keymap name, e.g. androidlatinqwerty sets
			// latinKeymap.
			KeyboardManager.koreanKeymap = activeKeymap.equalsIgnoreCase("androidkorean");
			KeyboardManager.latinKeymap = activeKeymap.contains("latin");
		}
		if (KeyboardManager.koreanKeymap) {
			KoreanJamoHelper.getInstance();
		}
		boolean softKeyboardOn = prefs.getString("noema.showsoftkeyboard", "Hide").equalsIgnoreCase("Display");
		if (activeKeymap != null && hardKeyboardShown && (KeyboardManager.latinKeymap || (!KeyboardManager.latinKeymap && !softKeyboardOn))) {
			showNotification();
			backPressed = false;
		}
		voiceLanguageSupported = hasLanguageMatch();
		if (onEvaluateInputViewShown()) {
			updateFullscreenMode();
			loadCustomTypeface();
			onCreateExtractTextView();
			int mode = keyboardState.getMode();
			keyboardState.onWidthChanged(true);
			keyboardState.setKeyboardMode(mode, getCurrentInputEditorInfo().imeOptions);
			updateShiftState(getCurrentInputEditorInfo());
		} else {
			hideSelf();
		}
	}

	/**
	 * After the platform update: an empty field in word or Korean mode rebuilds state, and a word
	 * saved in typedBuffer is committed with a space.
	 */
	@Override
	public void onUpdateExtractedText(int token, ExtractedText text) {
		super.onUpdateExtractedText(token, text);
		if (isEmptyField() && (inWordMode || KeyboardManager.koreanKeymap) && !inputConnectionReady) {
			resetComposing();
			inputConnection.beginBatchEdit();
			refreshComposingWord();
			if (inWordMode) {
				suggestionEngine.requestSuggestions(false);
				inputConnectionReady = true;
			}
			inputConnection.endBatchEdit();
		}
		// E.g. typedBuffer hel with a word composing commits hel followed by a space and starts a
		// new word.
		if (typedBuffer.length() > 0 && composingWord.length() > 0) {
			inputConnection.beginBatchEdit();
			composingWord.setLength(0);
			composingWord.append(typedBuffer + " ");
			altCandidateBuffer.setLength(0);
			typedBuffer.setLength(0);
			inputConnection.commitText(SpanHelper.applySpans(composingWord), 1);
			composingWord.setLength(0);
			resetComposing();
			refreshComposingWord();
			if (inWordMode) {
				suggestionEngine.requestSuggestions(false);
				inputConnectionReady = true;
			}
			inputConnection.endBatchEdit();
		}
	}

	/**
	 * Long toast with a custom layout.
	 */
	private void showToast(String message) {
		View layout = getLayoutInflater().inflate(R.layout.new_wordtap_toast, null);
		TextView display = (TextView) layout.findViewById(R.id.text);
		display.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Empty means both one-character reads returned empty text; a null from either side counts as
	 * not empty.
	 */
	private boolean isEmptyField() {
		CharSequence before = null, after = null;
		boolean empty;
		if (inputConnection != null) {
			inputConnection.beginBatchEdit();
			before = inputConnection.getTextBeforeCursor(1, 0);
			after = inputConnection.getTextAfterCursor(1, 0);
			inputConnection.endBatchEdit();
		}

		if (before != null && before.length() == 0 && after != null && after.length() == 0) {
			empty = true;
		} else {
			empty = false;
		}

		return empty;
	}

	/**
	 * After a keyboard change, cased layouts (codes 4, 5, 10, 16 to 20) keep the shift lock drawn
	 * while other layouts turn caps lock off; then the shift display is refreshed.
	 */
	private void refreshKeymap() {
		if (capsLock && keyboardState.isTextMode()
				&& KeyboardManager.activeKeymapType != null) {
			switch (getKeymapIndex()[KeyboardManager.activeKeymapType.ordinal()]) {
			case 4:
			case 5:
			case 10:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				((LanguageKeyboard) keyboardView.getKeyboard()).setShiftLocked(capsLock);
				break;
			default:
				capsLock = !capsLock;
				((LanguageKeyboard) keyboardView.getKeyboard()).setShiftLocked(capsLock);
				break;
			}
		}

		updateShiftState(getCurrentInputEditorInfo());
	}

	/**
	 * True for the script layouts (codes 2, 3, 6 to 9, 11 to 14) when the font setting and its
	 * file are on, except email, password and phone fields, which set the shared typeface to the
	 * default and return false. Text fields load the font if it is missing or the default.
	 */
	private boolean usesCustomFont() {
		boolean usesCustomFont = false;
		EditorInfo editorInfo;
		if (KeyboardManager.activeKeymapType != null) {
			switch (getKeymapIndex()[KeyboardManager.activeKeymapType.ordinal()]) {
			case 2:
			case 3:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
				if (KeyboardManager.fontEnabled && KeyboardManager.fontEnabledFile) {
					editorInfo = getCurrentInputEditorInfo();
					switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
					case InputType.TYPE_CLASS_TEXT:
						switch (editorInfo.inputType
								& InputType.TYPE_MASK_VARIATION) {
						case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
						case InputType.TYPE_TEXT_VARIATION_PASSWORD:
						case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
							customTypeface = Typeface.DEFAULT;
							break;
						default:
							if ((customTypeface == null)
									|| (customTypeface != null && customTypeface
											.equals(Typeface.DEFAULT))) {
								loadCustomTypeface();
							}
							usesCustomFont = true;
							break;
						}
						break;
					case InputType.TYPE_CLASS_PHONE:
						customTypeface = Typeface.DEFAULT;
						break;
					default:
						usesCustomFont = true;
						break;
					}
				}
				break;
			default:
				break;
			}
		}
		return usesCustomFont;
	}

	/**
	 * A font that fails to load leaves customTypeface null.
	 */
	private static void loadCustomTypeface() {
		if (KeyboardManager.fontEnabled) {
			try {
				customTypeface = Typeface.createFromFile(KeyboardManager.fontFile);
			} catch (Exception exception) {
				customTypeface = null;
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Reads up to 64 characters after the cursor and returns them up to and including the first
	 * whitespace, or all of them if there is none; e.g. lo. more gives lo. plus the space.
	 */
	private CharSequence getWordAfterCursor() {
		CharSequence charSequence;

		if (inputConnection != null) {
			CharSequence textAfterCursor = inputConnection.getTextAfterCursor(64, InputConnection.GET_TEXT_WITH_STYLES);

			String stringAfterCursor = null;

			if (textAfterCursor != null) {
				stringAfterCursor = textAfterCursor.toString();
			}

			if (stringAfterCursor != null && stringAfterCursor.length() > 0) {
				String sentenceSep = getResources().getString(
						R.string.sentence_completion_chars);
				int endIndex;
				char currentChar;
				for (endIndex = 0; endIndex < stringAfterCursor.length(); endIndex++) {
					currentChar = stringAfterCursor.charAt(endIndex);
					if (Character.isWhitespace(currentChar)) {
						break;
					}
					sentenceSep.contains(Character.toString(currentChar));
				}
				// without whitespace the whole text is the word
				if (endIndex >= stringAfterCursor.length()) {
					endIndex = stringAfterCursor.length() - 1;
				}
				return stringAfterCursor.substring(0, endIndex + 1);
			}
			charSequence = "";
		} else {
			charSequence = "";
		}
		return charSequence;
	}

	/**
	 * Returns the characters after the last whitespace among up to 64 before the cursor, e.g. say
	 * hel gives hel; with no whitespace, the whole text.
	 */
	private CharSequence getWordBeforeCursor() {
		CharSequence charSequence;

		if (inputConnection != null) {
			CharSequence textBeforeCursor = inputConnection.getTextBeforeCursor(64, InputConnection.GET_TEXT_WITH_STYLES);

			String stringBeforeCursor = null;

			if (textBeforeCursor != null) {
				stringBeforeCursor = textBeforeCursor.toString();
			}

			if (stringBeforeCursor != null && stringBeforeCursor.length() > 0) {
				String sentenceSep = getResources().getString(R.string.sentence_completion_chars);
				int beginIndex = 0;
				char currentChar;
				for (int start = stringBeforeCursor.length() - 1; start >= 0; start--) {
					currentChar = stringBeforeCursor.charAt(start);
					if (Character.isWhitespace(currentChar)) {
						beginIndex = start + 1;
						break;
					}
					sentenceSep.contains(Character.toString(currentChar));

					beginIndex = start;
				}
				return stringBeforeCursor.substring(beginIndex, stringBeforeCursor.length());
			}
			charSequence = "";
		} else {
			charSequence = "";
		}
		return charSequence;
	}

	/**
	 * Releases resources in order: popup and composing word, dialogs, Korean helper, typeface,
	 * notification, voice trigger, transfer receiver, queued messages, click sound; the engine and
	 * gesture handler are shut down after super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		dismissPopup();
		commitComposing();
		resetComposing();

		if (languageDialog != null && languageDialog.isShowing()) {
			languageDialog.dismiss();
			languageDialog = null;
		}

		KoreanJamoHelper.instance = null;

		if (customTypeface != null) {
			customTypeface = null;
		}

		cancelNotification();

		if (voiceTrigger != null) {
			voiceTrigger.e();
			languages = null;
		}

		if (community != null) {
			community.unregisterConnectivityReceiver();
			community.resetTransferState();
			community = null;
		}

		if (messageHandler != null) {
			messageHandler.removeMessages(0);
			messageHandler.removeMessages(1);
		}

		if (optionsDialog != null) {
			optionsDialog.dismiss();
			optionsDialog = null;
		}

		if (clickSound != null) {
			clickSound.release();
			clickSound = null;
		}

		super.onDestroy();

		if (suggestionEngine != null) {
			suggestionEngine.requestEndVelocity();
			suggestionEngine.cancelPendingMessages();
			suggestionEngine.shutdown();
		}

		if (keyboardState.gestureHandler != null) {
			keyboardState.gestureHandler.cancel();
			keyboardState.gestureHandler.discardPending();
			keyboardState.gestureHandler.release();
		}
	}

	/**
	 * The recognizer language query needs API 8; the reply is handled by LanguageDetailsChecker.
	 */
	private void requestLanguageDetails() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			sendOrderedBroadcast(new Intent(
					RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), null,
					new LanguageDetailsChecker(this), null, Activity.RESULT_OK, null, null);
		}
	}

	/**
	 * Matches the first two characters of the active entry against each recognizer language in
	 * lower case, e.g. an entry starting en matches en-us; the entry hien matches whenever the
	 * list is non-empty.
	 */
	final boolean hasLanguageMatch() {
		String currentCode = appSettings.getActiveEntry().toString();
		if (languages != null && languages.size() > 0) {
			for (int iterator = 0; iterator < languages.size(); iterator++) {
				if (((String) languages.get(iterator)).toLowerCase()
						.contains(currentCode.substring(0, 2)) || currentCode.equalsIgnoreCase("hien")) {
					return true;
				}
			}
		}
		return false;
	}

	public static void startVoiceInputFor(VelocityIMETrial imeService) {
		imeService.startVoiceInput();
	}

	/**
	 * Refreshes the recognizer languages, then shows the mic button and sets its enabled state
	 * from voiceTrigger.
	 */
	private void startVoiceInput() {
		requestLanguageDetails();
		if (micButton != null) {
			if (voiceTrigger.a()) {
				micButton.setVisibility(View.VISIBLE);
				if (voiceTrigger.b()) {
					micButton.setEnabled(true);
				} else {
					micButton.setEnabled(false);
				}
			} else {
				Toast.makeText(this, "Google Voice Input is not present on this device, Please download it from Google Play", Toast.LENGTH_LONG).show();
			}
			voiceView.invalidate();
		}
	}

	/**
	 * Updates the counters for one committed word. Keys pressed are the change in composing length
	 * since the last rebuild plus one; characters are the word length plus one; text with spaces
	 * counts one word per space plus one. E.g. picking hello after typing hel (lastWordLength 3)
	 * adds 1 key and 6 characters, so 5 keys are saved, and counts one completion.
	 */
	private void addKeystrokeStats(int pendingLength, int currentLength, String word, boolean isSuggestion) {
		int diff = pendingLength - lastWordLength;
		if (diff < 0) {
			diff = -diff;
		}
		lastWordLength = 0;
		keysPressed += diff + 1;
		totalChars += currentLength + 1;
		keysSaved = totalChars - keysPressed;
		int spaces = word == null ? 0 : (word.length() - word.replace(" ", "").length());
		spaces++;
		// A suggestion that changed the text counts as next-word prediction when nothing was
		// typed, or as a completion otherwise.
		if (isSuggestion && pendingLength != currentLength) {
			if (pendingLength == 0) {
				nextWords++;
			} else if (pendingLength > 0) {
				wordCompletionCount = wordCompletionCount + spaces;
			}

			totalWordCompletion = nextWords + wordCompletionCount;
			commitCount++;
		}
		totalWords = totalWords + spaces;
	}

	public static void fetchTransferStatsFor(VelocityIMETrial imeService) {
		imeService.fetchTransferStats();
	}

	/**
	 * Stores the result of ImeSwitchHelper.encrypt over a bundled string and AppSettings.getKey;
	 * on failure the entry is removed so the next onCreate tries again.
	 */
	private void fetchTransferStats() {
		try {
			String key = ImeSwitchHelper.encrypt(getResources().getString(R.string.noema123), AppSettings.getKey());
			if (key != null) {
				prefs.edit().putString("noema.transferstats", key).commit();
			}
		} catch (Exception exception) {
			prefs.edit().remove("noema.transferstats").commit();
		}
	}

	public static void loadLicenseInfoFor(VelocityIMETrial imeService) {
		imeService.loadLicenseInfo();
	}

	/**
	 * Refreshes the license key, the version code kept in deviceId, and the installer tag.
	 */
	private void loadLicenseInfo() {
		licenseKey = AppSettings.loadLicenseKey(this, prefs);
		deviceId = AppSettings.getVersionCode(this);
		installerTag = AppSettings.getInstallerTag(this);
	}

	/**
	 * Reacts to two keys: the reload flag set true reloads the engine, and a keyboard size change
	 * re-lays out the keyboard and rescales the candidates.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("noema.reloadvelocity")) {
			if (prefs.getBoolean(key, false)) {
				reloadVelocityEngine();
			}
		} else if (key.equals(PrefKeys.keyboardSizeKey)) {
			if (keyboardView != null) {
				keyboardState.onWidthChanged(true);
				keyboardState.setKeyboardMode(keyboardState.getMode(), getCurrentInputEditorInfo().imeOptions);
				updateShiftState(getCurrentInputEditorInfo());
			}
			if (candidateView != null) {
				candidateView.updateScale();
			}
		}
	}

	/**
	 * Loads or reconfigures the engine for the active context: an inactive handler is replaced, an
	 * unloaded engine loads the data file, and a loaded one gets the context and key map value.
	 * Then the composing word is rebuilt and the reload flag cleared.
	 */
	private void reloadVelocityEngine() {
		String contextName = prefs.getString("noema.activecontext", null);
		int kmp;
		if (contextName != null && KeyboardManager.activeKeymapType != null) {
			switch (getKeymapIndex()[KeyboardManager.activeKeymapType.ordinal()]) {
			case 19:
			case 20:
				// Only the two Bulgarian codes read a key map value, from noema. plus the layout's
				// string form plus .kmpvalue; other layouts use 0.
				kmp = Integer.valueOf(prefs.getString("noema." + KeyboardManager.activeKeymapType + ".kmpvalue", "0"));
				break;
			default:
				kmp = 0;
				break;
			}
		} else {
			kmp = 0;
		}
		if (!suggestionEngine.isActive()) {
			suggestionEngine.shutdown();
			suggestionEngine = new EngineHandler(messageHandler);
		}
		if (!suggestionEngine.isLoaded()) {
			suggestionEngine.requestLoad(dataFilePath, kmp);
		} else {
			suggestionEngine.requestContext(contextName);
			suggestionEngine.requestKeyMapValue(kmp);
		}

		if (inWordMode || KeyboardManager.koreanKeymap) {
			if (inputConnection != null) {
				inputConnection.beginBatchEdit();
				inputConnection.finishComposingText();
			}
			refreshComposingWord();

			if (isEmptyField()) {
				inputConnectionReady = true;
			}
			if (inWordMode) {
				suggestionEngine.requestSuggestions(false);
			}
			if (inputConnection != null) {
				inputConnection.endBatchEdit();
			}
		}
		prefs.edit().putBoolean("noema.reloadvelocity", false).commit();
	}

}
