/*
 * Keeps one shared instance that chooses, caches and shows keyboard layouts for the input method
 * service, and builds the keyboard and candidate views for the selected theme. init copies saved
 * preferences into static flags and registers the instance as a preference listener, so later
 * edits to theme, keymap, popup, font, context and gesture keys update the same flags.
 * loadKeyboard turns a mode number and sticky flag into a KeyState through getKeyboardDef (and
 * getLanguageDef for Latin keymaps), then into a LanguageKeyboard through a soft-reference cache,
 * and hands it to the keyboard view. Shift, symbol and smiley toggles swap currentDef and the
 * shown keyboard, and arm a small auto-space state machine. loadKeyboard and the toggles use
 * keyboardView without a null check, so createKeyboardView must have run first.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evsalix.velocity.trial.CandidateView;
import com.evsalix.velocity.trial.LatinKeyboardView;
import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMETrial;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class KeyboardManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Static instance
    private static final KeyboardManager instance = new KeyboardManager();

    // Fields
        private final HashMap keyboardCache = new HashMap();
        /**
         * KeyState of the keyboard now on screen; the toggles compare it with sameAs to decide
         * which way to switch. It stays null until the first loadKeyboard.
         */
        private KeyState currentDef;
        /**
         * 0 is idle, 1 is armed by refreshKeyboard, 3 is armed by showSymbolsOnly, and 2 is set by
         * showSmileys or by a typed key in state 1 or 3. Only state 2 makes handleAutoSpace return
         * true.
         */
        private int autoSpaceState = 0;
        /**
         * Starts at 0, so the first onWidthChanged with any real width counts as a change and
         * rebuilds the symbol defs.
         */
        private int keyboardWidth;
        private LatinKeyboardView keyboardView = null;
        public GestureTracker gestureHandler = null;
        private VelocityIMETrial ime = null;
        private SharedPreferences preferences;
        /**
         * Raw keymap preference string; null means no keymap was chosen, which sends every lookup
         * to the plain qwerty and symbols layouts.
         */
        private String activeKeymap = null;
        private AppSettings contextHelper = null;
        private LinearLayout candidateContainer = null;
        private CandidateView candidateView = null;
        /**
         * mode, sticky and imeOptions keep the last arguments to loadKeyboard so refreshKeyboard,
         * reloadKeyboard and the toggles can replay them.
         */
        private int mode;
        private boolean sticky;
        private int imeOptions;
        /**
         * True when setKeyboardMode was called with mode 2; refreshKeyboard reads it to decide
         * whether to arm auto-space.
         */
        private boolean symbolsMode;
        /**
         * Symbol page defs, built in init and again by onWidthChanged; toggleShift also replaces
         * symbolsDef with a keymap-specific page.
         */
        private KeyState symbolsDef;
        private KeyState symbolsShiftDef;
        private KeyState smileyDef;
        private KeyState symbolsOnlyDef;
        /**
         * Set only by loadShiftedKeyboard: shiftDef holds the _shift layout and shiftedDef the
         * base layout of the same keymap.
         */
        private KeyState shiftDef;
        private KeyState shiftedDef;
        /**
         * The static flags below are shared with the rest of the program and are written only in
         * init and onSharedPreferenceChanged.
         */
        public static boolean keyPopupEnabled = false;
        public static boolean latinKeymap = false;
        public static boolean koreanKeymap = false;
        /**
         * Parsed from the lower-cased keymap string, so the stored name must match a
         * KeyboardLayout constant after lower-casing or Enum.valueOf throws
         * IllegalArgumentException.
         */
        public static KeyboardLayout activeKeymapType = null;
        public static File fontFile = null;
        public static boolean fontEnabled;
        public static boolean fontEnabledFile;
        public static boolean turkishContext = false;
        public static String activeContextCode = null;
        public static boolean gestureEnabled = false;
        public static ThemeColor theme;

    public static KeyboardManager getInstance() {
        return instance;
    }

    /**
     * Must run once before anything else; ime and contextHelper are set first because the later
     * steps read them.
     */
    public static void init(VelocityIMETrial ime) {
        instance.ime = ime;
        SharedPreferences preferences = ime.getSharedPreferences("noema2", Context.MODE_PRIVATE);
        instance.contextHelper = VelocityIMETrial.getAppSettings(instance.ime);

        // The theme is stored as the ordinal in string form; the default "9" selects the constant
        // with ordinal 9, and a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        String themeName = preferences.getString("noema.keyboardtheme", "9");
        int themeIndex = Integer.valueOf(themeName);

        // Linear search by ordinal, e.g. "3" picks values()[3]; if no constant has that ordinal,
        // theme keeps its previous value, which is null on the first call.
        for (ThemeColor t : ThemeColor.values()) {
            if (t.ordinal() == themeIndex) {
                theme = t;
                break;
            }
        }

        // SharedPreferences holds listeners only weakly; the static instance field keeps this one
        // reachable for the life of the process.
        preferences.registerOnSharedPreferenceChangeListener(instance);

        instance.symbolsDef = new KeyState(R.xml.symbols);
        instance.symbolsShiftDef = new KeyState(R.xml.symbols_shift);
        instance.smileyDef = new KeyState(R.xml.smiley_symbols);
        instance.symbolsOnlyDef = new KeyState(R.xml.symbols_only);

        instance.preferences = ime.getSharedPreferences("noema2", Context.MODE_PRIVATE);

        // Null on a first run, which leaves latinKeymap, koreanKeymap and activeKeymapType at
        // their defaults.
        instance.activeKeymap = preferences.getString("noema.activekeymap", null);
        keyPopupEnabled = preferences.getBoolean("noema.keypopup2", true);

        if (instance.activeKeymap != null) {
            // contains is case-sensitive while valueOf lower-cases first: "androidlatinqwerty"
            // sets latinKeymap and selects androidlatinqwerty, but a mixed-case "latin" would not
            // set the flag.
            latinKeymap = instance.activeKeymap.contains("latin");
            koreanKeymap = instance.activeKeymap.contains("androidkorean");
            activeKeymapType = KeyboardLayout.valueOf(instance.activeKeymap.toLowerCase());
        }

        // Only the presence of the code preference is tested; the stored value itself comes from
        // contextHelper.getActiveEntry.
        String contextCode = instance.preferences.getString("noema.activecontextcode", null);
        if (contextCode != null) {
            activeContextCode = instance.contextHelper.getActiveEntry();
        }

        // fontFile and fontEnabledFile are refreshed only when the font is enabled; when disabled
        // they keep whatever they held before.
        fontEnabled = instance.contextHelper.isFontEnabled();
        if (fontEnabled) {
            fontFile = new File(instance.contextHelper.getFontPath());
            fontEnabledFile = fontFile.exists();
        }

        String context = preferences.getString("noema.activecontext", null);
        // Null-safe and case-insensitive, so "Turkish" and "TURKISH" both set the flag.
        turkishContext = context != null && context.equalsIgnoreCase("turkish");

        gestureEnabled = preferences.getBoolean("noema.gesture", false);
        // The gesture tracker is created whatever gestureEnabled says; createKeyboardView later
        // links it to each new view.
        instance.gestureHandler = new GestureTracker(instance.ime);
    }

    /**
     * With clearCache true the cache is always emptied; otherwise it is emptied only when the
     * width changed. E.g. width 1080 then 720 with clearCache false clears the cache, stores 720
     * and rebuilds the four symbol defs; a repeated 720 does nothing.
     */
    public final void onWidthChanged(boolean clearCache) {
        if (clearCache) {
            keyboardCache.clear();
        }

        int newWidth = ime.getMaxWidth();
        if (newWidth != keyboardWidth) {
            keyboardWidth = newWidth;
            // Skips a second clear when the cache was already emptied at the top.
            if (!clearCache) {
                keyboardCache.clear();
            }
            symbolsDef = new KeyState(R.xml.symbols);
            symbolsShiftDef = new KeyState(R.xml.symbols_shift);
            smileyDef = new KeyState(R.xml.smiley_symbols);
            symbolsOnlyDef = new KeyState(R.xml.symbols_only);
        }
    }

    /**
     * Mode 2 is shown as mode 1 with sticky true: (2, opts) becomes loadKeyboard(1, opts, true)
     * with symbolsMode true, while any other mode loads its letters layout unsticky.
     */
    public final void setKeyboardMode(int mode, int imeOptions) {
        this.autoSpaceState = 0;
        this.symbolsMode = mode == 2;
        if (mode == 2) {
            mode = 1;
        }
        loadKeyboard(mode, imeOptions, this.symbolsMode);
    }

    /**
     * Resolves mode and sticky to a KeyState, fetches or builds its keyboard, prepares shift,
     * enter key and icons on it, then shows it. The last arguments are stored first so later
     * replays see the same values.
     */
    public final void loadKeyboard(int mode, int imeOptions, boolean sticky) {
        this.mode = mode;
        this.imeOptions = imeOptions;
        this.sticky = sticky;

        // The keymap string is reread here, but activeKeymapType and latinKeymap are the static
        // values last set by init or the preference listener.
        this.activeKeymap = this.preferences.getString("noema.activekeymap", null);
        KeyState def = getKeyboardDef(mode, sticky);
        LanguageKeyboard keyboard = getKeyboard(def);

        // Phone mode (3) also registers the keyboard with the view as its phone keyboard.
        if (mode == 3) {
            this.keyboardView.setPhoneKeyboard(keyboard);
        }

        if (!keyPopupEnabled) {
            this.keyboardView.setPreviewEnabled(false);
        } else {
            this.keyboardView.setPreviewEnabled(true);
        }

        // currentDef is updated before the view changes so toggles called afterwards compare
        // against the keyboard now being set up.
        this.currentDef = def;
        // Cached keyboards may have been left shifted by toggleShift or loadShiftedKeyboard; the
        // lock state is passed back to itself and shift cleared so a reused keyboard opens
        // unshifted.
        keyboard.setShiftLocked(keyboard.isShiftLocked());
        keyboard.setShifted(false);

        Resources resources = ime.getResources();
        int currentMode = this.mode;
        // The enter key is redrawn for the imeOptions of the current field.
        keyboard.updateEnterKey(resources, imeOptions);
        keyboard.drawLanguageIcon();

        // Email mode (5) gets the ellipsis icon for any non-Latin keymap; phone mode gets it only
        // for the keymaps listed below.
        if (activeKeymap != null && !latinKeymap && mode == 5) {
            keyboard.drawEllipsisIcon();
        }
        if (activeKeymap != null && mode == 3) {
            switch (activeKeymapType) {
                case androiddevanagari:
                case androidbengali:
                case androidtamil:
                case androidtelugu:
                case androidgujarati:
                case androidgurmukhi:
                case androidkannada:
                case androidmalayalam:
                case androidodia:
                case androidurdu:
                case androidarabic:
                case androidkorean:
                    keyboard.drawEllipsisIcon();
                    break;
            }
        }

        // The view receives the keyboard only after all of its keys have been redrawn.
        this.keyboardView.setKeyboard(keyboard);
    }

    /**
     * Looks up the def in the cache and rebuilds the keyboard when there is no entry or the
     * garbage collector cleared the soft reference. Hits depend on how KeyState defines equality,
     * since getKeyboardDef builds new KeyState objects on every call.
     */
    private LanguageKeyboard getKeyboard(KeyState def) {
        SoftReference ref = (SoftReference) keyboardCache.get(def);
        LanguageKeyboard keyboard = null;
        if (ref != null) {
            keyboard = (LanguageKeyboard) ref.get();
        }
        if (keyboard == null) {
            keyboard = new LanguageKeyboard(this.ime, def.xmlResId, def.modeId);
            // Only defs with enabled set, as the three-argument constructor calls here pass true,
            // get their shift key located.
            if (def.enabled) {
                keyboard.findShiftKey();
            }
            // put replaces any entry whose reference was cleared, so the map holds at most one
            // reference per key.
            keyboardCache.put(def, new SoftReference(keyboard));
        }
        return keyboard;
    }

    /**
     * Sticky selects a symbols page (the phone pad for mode 3), otherwise a letters layout chosen
     * by mode and keymap. E.g. sticky false, mode 4, no keymap gives qwerty with mode_url; sticky
     * true, mode 1, androidtamil gives tamil_symbols. Returns null for modes outside 1 to 6 and
     * for keymaps that have no letters case.
     */
    private KeyState getKeyboardDef(int mode, boolean sticky) {
        int def;
        // Stays 0 unless the mode is 1, 4 or 6; modes 2, 3 and 5 either ignore it or pass their
        // own id.
        int contextId = 0;
        KeyState state;

        if (sticky) {
            // The sticky phone case is the only path that reaches the final return statement.
            if (mode == 3) {
                def = R.xml.phone;
                state = new KeyState(def);
            } else if (this.activeKeymap != null) {
                // Keymaps with their own symbol page use it; every other keymap falls back to the
                // generic symbols page.
                switch (activeKeymapType) {
                    case androidarabic:
                        return new KeyState(R.xml.arabic_symbols);
                    case androiddevanagari:
                        return new KeyState(R.xml.devanagari_symbols);
                    case androidbengali:
                        return new KeyState(R.xml.bengali_symbols);
                    case androidtamil:
                        return new KeyState(R.xml.tamil_symbols);
                    case androidtelugu:
                        return new KeyState(R.xml.telugu_symbols);
                    case androidkannada:
                        return new KeyState(R.xml.kannada_symbols);
                    case androidmalayalam:
                        return new KeyState(R.xml.malayalam_symbols);
                    case androidurdu:
                        return new KeyState(R.xml.urdu_symbols);
                    case androidgujarati:
                        return new KeyState(R.xml.gujarati_symbols);
                    case androidgurmukhi:
                        return new KeyState(R.xml.gurmukhi_symbols);
                    case androidodia:
                        return new KeyState(R.xml.odia_symbols);
                    default:
                        return new KeyState(R.xml.symbols);
                }
            } else {
                return new KeyState(R.xml.symbols);
            }
        } else {
            // The mode id is worked out first because modes 1, 4 and 6 share one branch below and
            // differ only in this id.
            switch (mode) {
                case 1:
                    contextId = R.id.mode_normal;
                    break;
                case 4:
                    contextId = R.id.mode_url;
                    break;
                case 6:
                    contextId = R.id.mode_im;
                    break;
            }

            switch (mode) {
                // Mirrors the sticky branch; setKeyboardMode maps 2 to 1, so this is reached only
                // when loadKeyboard is called with mode 2 directly.
                case 2:
                    if (this.activeKeymap != null) {
                        switch (activeKeymapType) {
                            case androidarabic:
                                return new KeyState(R.xml.arabic_symbols);
                            case androiddevanagari:
                                return new KeyState(R.xml.devanagari_symbols);
                            case androidbengali:
                                return new KeyState(R.xml.bengali_symbols);
                            case androidtamil:
                                return new KeyState(R.xml.tamil_symbols);
                            case androidtelugu:
                                return new KeyState(R.xml.telugu_symbols);
                            case androidkannada:
                                return new KeyState(R.xml.kannada_symbols);
                            case androidmalayalam:
                                return new KeyState(R.xml.malayalam_symbols);
                            case androidurdu:
                                return new KeyState(R.xml.urdu_symbols);
                            case androidgujarati:
                                return new KeyState(R.xml.gujarati_symbols);
                            case androidgurmukhi:
                                return new KeyState(R.xml.gurmukhi_symbols);
                            case androidodia:
                                return new KeyState(R.xml.odia_symbols);
                            default:
                                return new KeyState(R.xml.symbols);
                        }
                    } else {
                        return new KeyState(R.xml.symbols);
                    }
                case 1:
                case 4:
                case 6:
                    if (this.activeKeymap != null) {
                        switch (activeKeymapType) {
                            // The Latin keymap defers to getLanguageDef, which picks a layout from
                            // the active language.
                            case androidlatinqwerty:
                                return getLanguageDef(contextId);
                            case androiddevanagari:
                                return new KeyState(R.xml.devanagari_inscript_qwerty, contextId, true);
                            case androiddevanew:
                                return new KeyState(R.xml.devanagari_phonetic_qwerty, contextId, true);
                            case androidgreek:
                                return new KeyState(R.xml.greek_qwerty, contextId, true);
                            case androidbengali:
                                return new KeyState(R.xml.bengali_inscript_qwerty, contextId, true);
                            case androidtamil:
                                return new KeyState(R.xml.tamil_inscript_qwerty, contextId, true);
                            case androidtelugu:
                                return new KeyState(R.xml.telugu_inscript_qwerty, contextId, true);
                            case androidkannada:
                                return new KeyState(R.xml.kannada_inscript_qwerty, contextId, true);
                            case androidkorean:
                                return new KeyState(R.xml.korean_qwerty, contextId, true);
                            case androidmalayalam:
                                return new KeyState(R.xml.malayalam_inscript_qwerty, contextId, true);
                            case androidgujarati:
                                return new KeyState(R.xml.gujarati_inscript_qwerty, contextId, true);
                            case androidgurmukhi:
                                return new KeyState(R.xml.gurmukhi_inscript_qwerty, contextId, true);
                            case androidodia:
                                return new KeyState(R.xml.odia_inscript_qwerty, contextId, true);
                            case androidrussian:
                                return new KeyState(R.xml.russian_qwerty, contextId, true);
                            case androiduzbek:
                                return new KeyState(R.xml.uzbek_cyrillic_qwerty, contextId, true);
                            case androidukrainian:
                                return new KeyState(R.xml.ukrainian_qwerty, contextId, true);
                            case androidbulgarianstd:
                            case androidbulgarianph:
                                // With an active context the layout resource is found by name,
                                // e.g. a layout name of "Phonetic" looks up
                                // "bulgarian_phonetic_qwerty"; getIdentifier returns 0 when no
                                // such xml resource exists.
                                if (instance.preferences.getString("noema.activecontext", null) != null) {
                                    String contextName = contextHelper.getLayoutName().toLowerCase();
                                    String resourceName = "bulgarian_" + contextName + "_qwerty";
                                    int resId = ime.getResources().getIdentifier(resourceName, "xml", ime.getPackageName());
                                    return new KeyState(resId, contextId, true);
                                } else {
                                    return new KeyState(R.xml.bulgarian_standard_qwerty, contextId, true);
                                }
                            case androidarabic:
                                return new KeyState(R.xml.arabic_windows_qwerty, contextId, true);
                            case androidurdu:
                                return new KeyState(R.xml.urdu_windows_qwerty, contextId, true);
                            default:
                                return null;
                        }
                    } else {
                        // No keymap chosen: plain qwerty carrying the mode's id.
                        return new KeyState(R.xml.qwerty, contextId, true);
                    }
                case 3:
                    return new KeyState(R.xml.phone);
                case 5:
                    // Email mode uses the language layout only for a Latin keymap; every other
                    // keymap, and no keymap, get plain qwerty with the email id.
                    if (this.activeKeymap != null && latinKeymap) {
                        return getLanguageDef(R.id.mode_email);
                    } else {
                        return new KeyState(R.xml.qwerty, R.id.mode_email, true);
                    }
                default:
                    return null;
            }
        }
        return state;
    }

    /**
     * Maps the active context name to a Language constant after removing parentheses and
     * lower-casing, e.g. "Uzbek(LT)" becomes "uzbeklt" and selects uzbek_latin_qwerty. If the
     * preference is absent the replace call throws, and an unknown name makes valueOf throw; both
     * are caught and end in plain qwerty.
     */
    private KeyState getLanguageDef(int modeId) {
        try {
            String context = instance.preferences.getString("noema.activecontext", null);
            context = context.replace("(", "").replace(")", "");
            if (context != null) {
                Language lang = Language.valueOf(context.toLowerCase());
                switch (lang) {
                    case danish:
                        return new KeyState(R.xml.danish_qwerty, modeId, true);
                    case swedish:
                    // Swedish and Finnish share one layout.
                    case finnish:
                        return new KeyState(R.xml.swedish_qwerty, modeId, true);
                    case norwegian:
                        return new KeyState(R.xml.norwegian_qwerty, modeId, true);
                    case croatian:
                        return new KeyState(R.xml.croation_qwertz, modeId, true);
                    case icelandic:
                        return new KeyState(R.xml.icelandic_qwerty, modeId, true);
                    case spanish:
                        return new KeyState(R.xml.spanish_qwerty, modeId, true);
                    case estonian:
                        return new KeyState(R.xml.estonian_qwerty, modeId, true);
                    case turkish:
                        return new KeyState(R.xml.turkish_qwerty, modeId, true);
                    case uzbeklt:
                        return new KeyState(R.xml.uzbek_latin_qwerty, modeId, true);
                    case albanian:
                        return new KeyState(R.xml.albanian_qwertz, modeId, true);
                    default:
                        // Unlisted languages look up an xml resource named after the lower-cased
                        // layout name; getIdentifier returns 0 when there is none.
                        String contextName = contextHelper.getLayoutName().toLowerCase();
                        int resId = ime.getResources().getIdentifier(contextName, "xml", ime.getPackageName());
                        return new KeyState(resId, modeId, true);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new KeyState(R.xml.qwerty, modeId, true);
    }

    public final int getMode() {
        return this.mode;
    }

    public final boolean isSticky() {
        return this.sticky;
    }

    public final KeyState getCurrentDef() {
        return this.currentDef;
    }

    /**
     * True only when the def's modeId equals one of the four text mode ids. modeToId returns 0 for
     * other modes, and 0 is none of these ids.
     */
    public final boolean isTextMode() {
        // currentDef is null until the first loadKeyboard, so calling this earlier throws a
        // NullPointerException.
        KeyState def = this.currentDef;
        return def.modeId == R.id.mode_normal
                || def.modeId == R.id.mode_url
                || def.modeId == R.id.mode_email
                || def.modeId == R.id.mode_im;
    }

    /**
     * Flips between the symbols page and the shifted symbols page; when neither is showing nothing
     * changes. symbolsDef is first rebuilt with sticky true, so the unshifted page follows the
     * active keymap while symbolsShiftDef stays the generic symbols_shift from init or
     * onWidthChanged.
     */
    public final void toggleShift() {
        int mode = this.mode;
        int imeOptions = this.imeOptions;
        this.symbolsDef = getKeyboardDef(mode, true);
        Resources resources = ime.getResources();

        LanguageKeyboard keyboard;
        // Whether the freshly built symbolsDef matches currentDef depends on how sameAs compares
        // defs.
        if (this.currentDef.sameAs(this.symbolsDef)) {
            keyboard = getKeyboard(this.symbolsDef);
            LanguageKeyboard shiftedKeyboard = getKeyboard(this.symbolsShiftDef);
            // Both the symbols keyboard and the shifted one are marked shifted before the shifted
            // one is shown.
            keyboard.setShifted(true);
            this.currentDef = this.symbolsShiftDef;
            shiftedKeyboard.setShifted(true);
            mode = this.mode;
            shiftedKeyboard.updateEnterKey(resources, this.imeOptions);
            shiftedKeyboard.drawLanguageIcon();
            this.keyboardView.setKeyboard(shiftedKeyboard);
        } else if (this.currentDef.sameAs(this.symbolsShiftDef)) {
            keyboard = getKeyboard(this.symbolsDef);
            LanguageKeyboard shiftedKb = getKeyboard(this.symbolsShiftDef);
            shiftedKb.setShifted(false);
            this.currentDef = this.symbolsDef;
            keyboard.setShifted(false);
            mode = this.mode;
            keyboard.updateEnterKey(resources, this.imeOptions);
            keyboard.drawLanguageIcon();
            this.keyboardView.setKeyboard(getKeyboard(this.symbolsDef));
        }
    }

    /**
     * Picks a shift/base layout pair for the keymap and shows whichever of the two is not on
     * screen. Keymaps without a case leave both fields as they were, which is null before the
     * first call; with no keymap both hold plain qwerty.
     */
    public final void loadShiftedKeyboard(int mode, int imeOptions) {
        KeyState current = this.currentDef;
        // The new defs reuse the current def's mode id so they keep the same text-mode
        // classification.
        int contextId = current.modeId;

        if (this.activeKeymap != null) {
            switch (activeKeymapType) {
                case androidarabic:
                    this.shiftDef = new KeyState(R.xml.arabic_windows_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.arabic_windows_qwerty, contextId, true);
                    break;
                case androidbengali:
                    this.shiftDef = new KeyState(R.xml.bengali_inscript_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.bengali_inscript_qwerty, contextId, true);
                    break;
                case androiddevanagari:
                    this.shiftDef = new KeyState(R.xml.devanagari_inscript_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.devanagari_inscript_qwerty, contextId, true);
                    break;
                case androidgujarati:
                    this.shiftDef = new KeyState(R.xml.gujarati_inscript_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.gujarati_inscript_qwerty, contextId, true);
                    break;
                case androidgurmukhi:
                    this.shiftDef = new KeyState(R.xml.gurmukhi_inscript_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.gurmukhi_inscript_qwerty, contextId, true);
                    break;
                case androidkannada:
                    this.shiftDef = new KeyState(R.xml.kannada_inscript_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.kannada_inscript_qwerty, contextId, true);
                    break;
                case androidkorean:
                    this.shiftDef = new KeyState(R.xml.korean_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.korean_qwerty, contextId, true);
                    break;
                case androidmalayalam:
                    this.shiftDef = new KeyState(R.xml.malayalam_inscript_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.malayalam_inscript_qwerty, contextId, true);
                    break;
                case androidodia:
                    this.shiftDef = new KeyState(R.xml.odia_inscript_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.odia_inscript_qwerty, contextId, true);
                    break;
                case androidtamil:
                    this.shiftDef = new KeyState(R.xml.tamil_inscript_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.tamil_inscript_qwerty, contextId, true);
                    break;
                case androidtelugu:
                    this.shiftDef = new KeyState(R.xml.telugu_inscript_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.telugu_inscript_qwerty, contextId, true);
                    break;
                case androidurdu:
                    this.shiftDef = new KeyState(R.xml.urdu_windows_qwerty_shift, contextId, true);
                    this.shiftedDef = new KeyState(R.xml.urdu_windows_qwerty, contextId, true);
                    break;
            }
        } else {
            this.shiftedDef = new KeyState(R.xml.qwerty);
            this.shiftDef = new KeyState(R.xml.qwerty);
        }

        Resources resources = ime.getResources();
        LanguageKeyboard keyboard;

        // The two conditions are exact opposites, so exactly one branch runs on every call.
        if (!this.currentDef.sameAs(this.shiftDef)) {
            keyboard = getKeyboard(this.shiftedDef);
            LanguageKeyboard shiftedKb = getKeyboard(this.shiftDef);
            // The base keyboard is also marked shifted, so both keyboards of the pair agree on the
            // shift state.
            keyboard.setShifted(true);
            this.currentDef = this.shiftDef;
            // modeId is overwritten with the id for the passed mode, so isTextMode follows the mode
            // given here rather than the one the def was built with.
            this.currentDef.modeId = modeToId(mode);
            shiftedKb.setShifted(true);
            shiftedKb.updateEnterKey(resources, imeOptions);
            shiftedKb.drawLanguageIcon();
            this.keyboardView.setKeyboard(shiftedKb);
        } else if (this.currentDef.sameAs(this.shiftDef)) {
            keyboard = getKeyboard(this.shiftedDef);
            LanguageKeyboard shiftedKb = getKeyboard(this.shiftDef);
            shiftedKb.setShifted(false);
            this.currentDef = this.shiftedDef;
            this.currentDef.modeId = modeToId(mode);
            keyboard.setShifted(false);
            keyboard.updateEnterKey(resources, imeOptions);
            keyboard.drawLanguageIcon();
            this.keyboardView.setKeyboard(keyboard);
        }
    }

    /**
     * Maps a mode number to its layout id, e.g. 5 gives mode_email; modes 2 and 3 and any unknown
     * mode give 0.
     */
    private static int modeToId(int mode) {
        switch (mode) {
            case 1:
                return R.id.mode_normal;
            case 4:
                return R.id.mode_url;
            case 5:
                return R.id.mode_email;
            case 6:
                return R.id.mode_im;
            default:
                return 0;
        }
    }

    /**
     * Reloads with sticky inverted, switching between letters and symbols. Afterwards this.sticky
     * holds the new value: going from letters to symbols with symbolsMode false arms auto-space
     * (state 1), and any other result clears it.
     */
    public final void refreshKeyboard() {
        this.loadKeyboard(this.mode, this.imeOptions, !this.sticky);
        if (this.sticky && !this.symbolsMode) {
            autoSpaceState = 1;
        } else {
            autoSpaceState = 0;
        }
    }

    /**
     * Only state 2 can return true, and only for space (32) or enter (10). E.g. after
     * refreshKeyboard (state 1), key 46 moves to state 2 and returns false, then key 32 returns
     * true. Codes of 0 or below never advance the state, and state 2 persists until
     * clearAutoSpaceState, setKeyboardMode or refreshKeyboard resets it.
     */
    public final boolean handleAutoSpace(int keyCode) {
        boolean shouldAutoSpace = false;
        switch (autoSpaceState) {
            case 1:
                if (keyCode != 32 && keyCode != 10 && keyCode > 0) {
                    autoSpaceState = 2;
                    return false;
                }
                break;
            case 2:
                shouldAutoSpace = keyCode == 10 || keyCode == 32;
                break;
            case 3:
                // Like state 1, but the result stays false through the break instead of an early
                // return.
                if (keyCode != 32 && keyCode != 10 && keyCode > 0) {
                    autoSpaceState = 2;
                }
                break;
        }
        return shouldAutoSpace;
    }

    public final LatinKeyboardView getKeyboardView() {
        return this.keyboardView;
    }

    /**
     * Rebuilds the view, then tells it whether the custom theme is active.
     */
    public final void refreshKeyboardView() {
        this.createKeyboardView();
        this.keyboardView.setCustomTheme(theme == ThemeColor.Custom_Theme);
    }

    /**
     * Inflates the keyboard view layout for the current theme, retrying up to five times when
     * inflation runs out of memory or fails. gcAndPause decides whether another attempt is made.
     * If every attempt fails the previous view object stays in keyboardView.
     */
    private void createKeyboardView() {
        if (this.keyboardView != null) {
            this.keyboardView.clearKeyboardState();
        }

        // Resets the collection helper before a new series of attempts.
        GcUtils.getInstance().reset();

        boolean retry = true;
        for (int i = 0; i < 5 && retry; i++) {
            try {
                int layoutId = getLayoutId(this.ime, theme, 0);
                LayoutInflater inflater = this.ime.getLayoutInflater();
                this.keyboardView = (LatinKeyboardView) inflater.inflate(layoutId, null);
                // The view and the gesture tracker are linked in both directions before the view
                // is used.
                this.keyboardView.setGestureHandler(this.gestureHandler);
                this.gestureHandler.setKeyboardView(this.keyboardView);
                retry = false;
            } catch (OutOfMemoryError e) {
                GcUtils gcUtils = GcUtils.getInstance();
                theme.toString();
                retry = gcUtils.gcAndPause();
            } catch (InflateException e) {
                GcUtils gcUtils = GcUtils.getInstance();
                theme.toString();
                retry = gcUtils.gcAndPause();
            }
        }

        // The listener and input view are set only when a view exists, so a first-time failure
        // leaves the service without one.
        if (this.keyboardView != null) {
            this.keyboardView.setOnKeyboardActionListener(this.ime);
            this.ime.setInputView(this.keyboardView);
        }

        // Has the service re-evaluate whether its input view should be shown after the view
        // changed.
        this.ime.updateInputViewShown();
    }

    public final void refreshCandidateView() {
        this.createCandidateView();
        this.candidateView.setCustomTheme(theme == ThemeColor.Custom_Theme);
    }

    public final LinearLayout getCandidateContainer() {
        return this.candidateContainer;
    }

    public final CandidateView getCandidateView() {
        return this.candidateView;
    }

    /**
     * Same retry pattern as createKeyboardView, but for the candidate container layout, from which
     * the CandidateView is found by its id.
     */
    private void createCandidateView() {
        if (this.candidateView != null) {
            this.candidateView.reset();
        }
        GcUtils.getInstance().reset();

        boolean retry = true;
        for (int i = 0; i < 5 && retry; i++) {
            try {
                int layoutId = getLayoutId(this.ime, theme, 1);
                LayoutInflater inflater = this.ime.getLayoutInflater();
                this.candidateContainer = (LinearLayout) inflater.inflate(layoutId, null);
                this.candidateView = (CandidateView) this.candidateContainer.findViewById(R.id.candidates);
                retry = false;
            } catch (OutOfMemoryError e) {
                GcUtils gcUtils = GcUtils.getInstance();
                String msg = theme + "," + theme.ordinal();
                retry = gcUtils.gcAndPause();
            } catch (InflateException e) {
                GcUtils gcUtils = GcUtils.getInstance();
                String msg = theme + "," + theme.ordinal();
                retry = gcUtils.gcAndPause();
            }
        }

        if (this.candidateContainer != null) {
            // The whole container becomes the service's candidates view; the CandidateView inside
            // it gets the service and its scale.
            this.ime.setCandidatesView(this.candidateContainer);
            this.candidateView.setService(this.ime);
            this.candidateView.updateScale();
        }
    }

    /**
     * Dispatches on the changed key. Theme changes rebuild the views, customised-element keys
     * restyle them in place, and the other keys only update static flags that later loads read.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Read on every call because the custom-element branch applies only while the stored theme
        // is the custom one; a non-numeric stored value makes this throw.
        int themeValue = Integer.valueOf(sharedPreferences.getString("noema.keyboardtheme", "9"));

        if ("noema.keyboardtheme".equals(key)) {
            String themeString = sharedPreferences.getString(key, "9");
            int themeId = Integer.valueOf(themeString);

            for (ThemeColor t : ThemeColor.values()) {
                if (t.ordinal() == themeId) {
                    theme = t;
                    // The custom theme goes through the refresh methods, which also set the custom
                    // flag on the new views; other themes clear the flag on the old views and
                    // rebuild both. If no ordinal matches, the views are left unchanged.
                    if (theme == ThemeColor.Custom_Theme) {
                        this.refreshKeyboardView();
                        this.refreshCandidateView();
                    } else {
                        if (this.candidateView != null) {
                            this.candidateView.reset();
                            this.candidateView.setCustomTheme(false);
                        }
                        if (this.keyboardView != null) {
                            this.keyboardView.setCustomTheme(false);
                        }
                        this.createKeyboardView();
                        this.createCandidateView();
                    }
                    break;
                }
            }
        } else if (themeValue == ThemeColor.Custom_Theme.ordinal() && key.equalsIgnoreCase("ThemeCustomized")) {
            String themeCustomized = sharedPreferences.getString(key, "");
            if (themeCustomized.length() != 0) {
                if (themeCustomized.contains("_Color")) {
                    themeCustomized = themeCustomized.replace("_Color", "");
                }
                // Clearing the value makes a later write of the same element count as a change;
                // this commit fires the listener again with "", which the length check ignores.
                sharedPreferences.edit().putString(key, "").commit();
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // ThemeElement.
                ThemeElement element = ThemeElement.valueOf(themeCustomized);

                // Backgrounds go through applyThemeElement and text colours through
                // applyThemeColor, each only when its view exists.
                switch (element) {
                    case Keyboard_Background:
                    case Key_Background:
                        if (this.keyboardView != null) {
                            this.keyboardView.applyThemeElement(element);
                        }
                        break;
                    case Key_Primary_Text:
                    case Key_Secondary_Text:
                        if (this.keyboardView != null) {
                            this.keyboardView.applyThemeColor(element);
                        }
                        break;
                    case Candidate_Background:
                        if (this.candidateView != null) {
                            this.candidateView.applyThemeElement(element);
                        }
                        break;
                    case Candidate_Text:
                        if (this.candidateView != null) {
                            this.candidateView.applyThemeColor(element);
                        }
                        break;
                }
            }
        } else if ("noema.activekeymap".equals(key)) {
            // Only the flags and font state change here; the shown keyboard follows the new keymap
            // on the next loadKeyboard.
            this.activeKeymap = sharedPreferences.getString(key, null);
            latinKeymap = this.activeKeymap.contains("latin");
            koreanKeymap = this.activeKeymap.contains("androidkorean");
            activeKeymapType = KeyboardLayout.valueOf(this.activeKeymap.toLowerCase());

            fontEnabled = contextHelper.isFontEnabled();
            if (fontEnabled) {
                fontFile = new File(contextHelper.getFontPath());
                fontEnabledFile = fontFile.exists();
            }
        } else if ("noema.keypopup2".equals(key)) {
            // Takes effect on the next loadKeyboard or reloadKeyboard, which push the flag to the
            // view.
            keyPopupEnabled = sharedPreferences.getBoolean(key, true);
        } else {
            // The font flag is stored per context under a key built from the active context's
            // name; the contains test skips building that key for unrelated keys.
            if (key.contains("fontenabled") && key.equals("noema." + AppSettings.toKey(contextHelper.getActiveName()) + "fontenabled")) {
                fontEnabled = contextHelper.isFontEnabled();
                if (fontEnabled) {
                    fontFile = new File(contextHelper.getFontPath());
                    fontEnabledFile = fontFile.exists();
                }
            } else if (key.equals("noema.activecontext")) {
                String context = this.preferences.getString(key, null);
                turkishContext = context != null && context.equalsIgnoreCase("turkish");
            } else if (key.equals("noema.activecontextcode")) {
                activeContextCode = contextHelper.getActiveEntry();
            } else if (key.equals("noema.gesture")) {
                gestureEnabled = this.preferences.getBoolean("noema.gesture", false);
            }
        }
    }

    public final void showSmileys() {
        // Does nothing when the smiley layout is already showing, so the auto-space state is not
        // re-armed.
        if (!this.currentDef.sameAs(this.smileyDef)) {
            // Sticky true and state 2 make the next space or enter after the smiley page return
            // true from handleAutoSpace.
            LanguageKeyboard keyboard = getKeyboard(this.smileyDef);
            this.currentDef = this.smileyDef;
            this.keyboardView.setKeyboard(keyboard);
            this.sticky = true;
            autoSpaceState = 2;
        }
    }

    /**
     * Shows the smiley layout, or from it goes back to the layout given by mode and sticky. Unlike
     * showSmileys, the sticky flag and the auto-space state are kept, so the slide actions can
     * tell from sticky which page to show next.
     */
    public final void toggleSymbols() {
        if (!this.currentDef.sameAs(this.smileyDef)) {
            LanguageKeyboard keyboard = getKeyboard(this.smileyDef);
            this.currentDef = this.smileyDef;
            this.keyboardView.setKeyboard(keyboard);
        } else {
            loadKeyboard(this.mode, this.imeOptions, this.sticky);
        }
    }

    public final void showSymbolsOnly() {
        // Unlike showSmileys this draws the language icon, and state 3 arms auto-space only once a
        // further key is typed.
        if (!this.currentDef.sameAs(this.symbolsOnlyDef)) {
            LanguageKeyboard keyboard = getKeyboard(this.symbolsOnlyDef);
            this.currentDef = this.symbolsOnlyDef;
            keyboard.drawLanguageIcon();
            this.keyboardView.setKeyboard(keyboard);
            this.sticky = true;
            autoSpaceState = 3;
        }
    }

    public final void clearAutoSpaceState() {
        autoSpaceState = 0;
    }

    /**
     * Rebuilds the keyboard of the current def in place, keeping the def, so a changed popup
     * setting or enter key shows up without choosing a new layout.
     */
    public final void reloadKeyboard() {
        if (!keyPopupEnabled) {
            this.keyboardView.setPreviewEnabled(false);
        } else {
            this.keyboardView.setPreviewEnabled(true);
        }

        LanguageKeyboard keyboard = getKeyboard(this.currentDef);
        // Phone mode turns the preview off after the flag was applied above, so phone keys never
        // show popups.
        if (this.mode == 3) {
            this.keyboardView.setPhoneKeyboard(keyboard);
            this.keyboardView.setPreviewEnabled(false);
        }

        keyboard.setShiftLocked(keyboard.isShiftLocked());
        keyboard.setShifted(false);

        Resources resources = ime.getResources();
        int currentMode = this.mode;
        keyboard.updateEnterKey(resources, this.imeOptions);

        // The smiley page gets no language or ellipsis icon; every other def gets the same icons
        // as in loadKeyboard.
        if (!this.currentDef.sameAs(this.smileyDef)) {
            keyboard.drawLanguageIcon();

            if (activeKeymap != null && !latinKeymap && this.mode == 5) {
                keyboard.drawEllipsisIcon();
            }
            if (activeKeymap != null && this.mode == 3) {
                switch (activeKeymapType) {
                    case androiddevanagari:
                    case androidbengali:
                    case androidtamil:
                    case androidtelugu:
                    case androidgujarati:
                    case androidgurmukhi:
                    case androidkannada:
                    case androidmalayalam:
                    case androidodia:
                    case androidurdu:
                    case androidarabic:
                    case androidkorean:
                        keyboard.drawEllipsisIcon();
                        break;
                }
            }
        }

        this.keyboardView.setKeyboard(keyboard);
    }

    public final boolean isPhoneMode() {
        return this.mode == 3;
    }

    /**
     * Builds a resource name from the theme name without underscores, lower-cased: Black with type
     * 0 gives "keyboardview_black". Custom_Theme uses the "mintgreen" resources. Type 0 is the
     * keyboard layout, 1 the candidate layout, 2 a colour, 3 a drawable and 4 the popup layout;
     * any other type, or a missing resource, gives 0.
     */
    public static int getLayoutId(Context ctx, ThemeColor theme, int type) {
        String name = theme.name().replaceAll("_", "").toLowerCase();

        if (theme == ThemeColor.Custom_Theme) {
            name = "mintgreen";
        }

        switch (type) {
            case 0:
                return ctx.getResources().getIdentifier("keyboardview_" + name, "layout", ctx.getPackageName());
            case 1:
                return ctx.getResources().getIdentifier("candidateview_" + name, "layout", ctx.getPackageName());
            case 2:
                return ctx.getResources().getIdentifier("candidate_text_" + name, "color", ctx.getPackageName());
            case 4:
                return ctx.getResources().getIdentifier("popupkeyboard_" + name, "layout", ctx.getPackageName());
            case 3:
                // Black and Gray share one fixed pressed-selector drawable instead of a name
                // lookup.
                switch (theme) {
                    case Black:
                    case Gray:
                        return R.drawable.list_selector_background_pressed;
                    default:
                        return ctx.getResources().getIdentifier(name + "_normal", "drawable", ctx.getPackageName());
                }
        }
        return 0;
    }
}
