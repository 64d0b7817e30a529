/*
 * Keeps the keyboard's language configuration. It parses an ini file of [Context] blocks into an
 * in-memory list of LanguageInfo entries plus a selected index. It rewrites that file when the
 * selection, the spell-check mode or the set of languages changes, and it mirrors the active
 * choice into SharedPreferences. Static helpers around this core move language packs: DES file
 * decryption and encryption, zip extraction and creation, recursive copy and delete, and copying
 * assets once per version code. Network helpers post device and usage data with Apache HttpClient
 * and read an expiry date from a JSON reply, which daysUntil and checkLicense turn into a day
 * count. Instance methods share languages, selectedIndex and prefs, so loadIni (run by the
 * constructor) must come before anything reads the selection.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evsalix.velocity.trial.VelocityCommunity;
import com.evsalix.velocity.trial.VelocityIMETrial;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Mixes per-instance language state (languages, selectedIndex, prefs, context) with class-wide
 * static state (URLs, paths, fontFileName, spellCheckMode). Two instances therefore share the
 * active font file name and spell-check mode, but each keeps its own language list.
 */
public final class AppSettings
{
  /**
   * baseUrl comes from the velocity.baseUrl system property, with the literal as a fallback. Every
   * URL below is concatenated once at class initialisation, so assigning baseUrl later does not
   * change them.
   */
  public static String baseUrl = System.getProperty("velocity.baseUrl", "http://app.example/android/");
  public static String languagesLayoutsUrl = baseUrl + "languages_layouts/";
  public static String languageNamesFile = languagesLayoutsUrl + "languagenames_versioned0.lst";
  public static String languageCountUrl = baseUrl + "languageCount.php";
  private static String checkValidityUrl = baseUrl + "checkVersionValidity.php";
  public static String SERVER_URL = baseUrl + "customfont/";
  public static String uploadUrl = baseUrl + "upload.php";
  private static String statsUrl = baseUrl + "kpStatistics.php";
  public static String packageName = "com.evsalix.velocity.trial";
  /**
   * Each language lives in a subfolder of this directory named by its lowercased name, and the
   * main ini sits at iniPath inside it; most paths in this class are built by plain concatenation
   * onto this value.
   */
  public static String dataDirectory = "/data/data/" + packageName + "/";
  public static String iniPath = dataDirectory + "Velocity.ini";
  public static String externalDataDir = "/Android/data/" + packageName + "/";
  public static String imeDir = "/velocityime/";
  public static String tdDir = "/velocitytd/";
  private static String trialPackageName = "com.evsalix.velocity.trial";
  /**
   * trialExternalDir is the target under external storage for copyToSdCard; storageDirectory is a
   * sibling path under the same root.
   */
  public static String trialExternalDir = "/Android/data/" + trialPackageName + "/";
  public static String storageDirectory = "/Android/data/" + trialPackageName + "/error/";
  /**
   * Set by updateActiveFile to the active language's first code plus suffix and read by
   * getFontPath; being static, it reflects whichever instance switched language last.
   */
  public static String fontFileName = null;
  public static String iniExtension = ".ini";
  public static String fileExtension = "";
  public static String suffix = "";

  /**
   * Key bytes for the SecretKeySpec in decryptFile and encryptFile. Both ciphers are created and
   * initialised again on every call, so the two static fields only hold the most recent instance.
   */
  private static final byte[] cryptoKey = {};
  private static Cipher decryptCipher = null;
  private static Cipher encryptCipher = null;
  /**
   * Index into languages of the active entry, or -1 when none is chosen; removeLanguage and
   * unloadLanguage shift it down by one when an earlier entry is removed, so it keeps pointing at
   * the same language.
   */
  private int selectedIndex;
  /**
   * layoutNames is offered for a language whose first matching keymap contains latin, and
   * phoneticLayouts for bulgarian keymaps; the stored per-language layout index selects from
   * whichever list a language got.
   */
  private String[] layoutNames = { "QWERTY", "AZERTY", "QZERTY", "" };
  private String[] phoneticLayouts = { "PHONETIC", "STANDARD" };
  private VelocityCommunity community = null;
  private String location;
  /**
   * Raw list of LanguageInfo in the order their blocks appear in the ini; selectedIndex and every
   * index-based lookup depend on that order.
   */
  private ArrayList languages;
  private Context context;
  private SharedPreferences prefs;
  /**
   * Static, so it is shared by all instances; loadIni reads it from the SpellCheckMode key and
   * saveIni writes it back.
   */
  private static boolean spellCheckMode = false;
  

  /**
   * Loads the main ini, then calls saveIni when the stored Location differs from the current
   * dataDirectory, which rewrites that key to this path if the data partition has space. Last it
   * creates the community object used for transfers.
   */
  public AppSettings(Context context)
  {
    selectedIndex = -1;
    location = null;
    languages = new ArrayList();
    this.context = context;
    prefs = context.getSharedPreferences("",
        Context.MODE_PRIVATE);
    // loadIni's boolean result is ignored here; on failure the object stays usable with whatever
    // languages were parsed and selectedIndex still -1.
    loadIni(iniPath);
    if ((location != null) && (!location.equalsIgnoreCase(dataDirectory)) && (hasFreeSpace()))
      saveIni();
    if (community == null)
      community = new VelocityCommunity(context);
  }

  /**
   * Parses key=value lines. A Name line opens a new LanguageInfo and hands the previous one to
   * addLanguage; Language, Keymaps and Layouts values are split on ';', HasCustomFont sets enabled
   * and Version sets the version. ActiveContext is remembered and matched against names after the
   * loop. Any exception prints a stack trace and returns false; because languages is cleared
   * first, it then holds only the blocks committed before the failure.
   */
  public final boolean loadIni(String path)
  {
    languages.clear();
    boolean success = true;
    try
    {
      BufferedReader localBufferedReader = new BufferedReader(new FileReader(
          path), 8192);
      // An empty file makes ready() false and the IOException here sends control to the catch, so
      // an empty ini returns false with an empty list.
      if (!localBufferedReader.ready())
        throw new IOException();
      String activeContext = null;
      LanguageInfo localLanguageInfo = null;
      while (true)
      {
        String line = localBufferedReader.readLine();
        if (line == null)
          break;
        // split("=") drops trailing empty strings, so a line such as "Layouts=" yields one element
        // and fails the length check, and a value containing '=' is cut at its first '='. For
        // example, "Location=/a=b" stores "/a".
        String[] keyValue = line.split("=");
        if (keyValue.length > 1)
        {
          if (keyValue[0].equals("ActiveContext"))
          {
            activeContext = keyValue[1].trim();
            continue;
          }
          if (keyValue[0].equals("Location"))
          {
            location = keyValue[1].trim();
            continue;
          }
          if (keyValue[0].equals("SpellCheckMode"))
          {
            spellCheckMode = Boolean.parseBoolean(keyValue[1].trim());
            continue;
          }
          if (keyValue[0].equals("Name"))
          {
            // The block collected so far is committed only when the next Name arrives, or after
            // the loop for the last one. Keys seen before the first Name line (other than the
            // three global ones) would dereference a null localLanguageInfo and end the load
            // through the catch.
            if (localLanguageInfo != null)
              addLanguage(localLanguageInfo);
            localLanguageInfo = new LanguageInfo();
            localLanguageInfo.name = capitalize(keyValue[1].trim());
          }
          else if (keyValue[0].equals("Language"))
          {
            // "Language=hi;mr" gives languageCodes [hi, mr]; only element 0 is read elsewhere
            // (getFirstEntry, getActiveEntry, updateActiveFile).
            localLanguageInfo.languageCodes.addAll(Arrays.asList(keyValue[1].trim()
                .split(";")));
          }
          else if (keyValue[0].equals("Keymaps"))
          {
            localLanguageInfo.keymaps.addAll(Arrays.asList(keyValue[1].trim()
                .split(";")));
          }
          else if (keyValue[0].equals("Layouts"))
          {
            if (keyValue.length == 2)
              localLanguageInfo.layouts.addAll(Arrays.asList(keyValue[1].trim()
                  .split(";")));
          }
          else
          {
            if (keyValue[0].equals("HasCustomFont"))
            {
              if (keyValue.length != 2)
                continue;
              // success is still true at this point, so enabled becomes true exactly when the
              // trimmed value is "1". For example, "HasCustomFont=0" gives false.
              localLanguageInfo.enabled = (keyValue[1].trim().compareTo("1") == 0 ? success
                  : false);
              continue;
            }
            // The value is parsed without trimming, so it must be bare digits; a
            // NumberFormatException here ends the whole load through the catch.
            if ((keyValue[0].equals("Version")) && (keyValue.length == 2))
              localLanguageInfo.version = Integer.parseInt(keyValue[1]);
          }
        }
      }
      if (localLanguageInfo != null)
        addLanguage(localLanguageInfo);
      localBufferedReader.close();

      // Finds the entry whose lowercased name equals ActiveContext. If none matches, selectedIndex
      // keeps its previous value, which is -1 for a fresh object. updateActiveFile then derives
      // fontFileName from the selection.
      Iterator localIterator = languages.iterator();
      int i = 0;
      while (localIterator.hasNext())
      {
        if (((LanguageInfo) localIterator.next()).name.replaceAll("", "")
            .toLowerCase().compareTo(activeContext) == 0)
        {
          selectedIndex = i;
          break;
        }
        i++;
      }
      updateActiveFile();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      success = false;
    }
    return success;
  }

  /**
   * Completes a parsed entry before appending it. It fills layouts with the defaults when the
   * block listed none and turns on enabled for names in indicLanguages. For enabled entries it
   * sets loaded from the prefs flag keyed by toKey(name) plus "fontenabled", the same key
   * isFontEnabled reads.
   */
  private void addLanguage(LanguageInfo languageInfo) {
    if (languageInfo.version == 1)
      getVersionFor(languageInfo.name);
    if (languageInfo.layouts.size() == 0)
      languageInfo.layouts.addAll(defaultLayouts(languageInfo.name,
          languageInfo.keymaps));
    if (!languageInfo.enabled)
      languageInfo.enabled = isIndicLanguage(languageInfo.name);
    if (languageInfo.enabled) {
      languageInfo.loaded = prefs.getBoolean("" + toKey(languageInfo.name) + "fontenabled", false);
    }
    languages.add(languageInfo);
  }

  /**
   * Walks the keymaps in order and stops at the first one containing latin or bulgarian. A latin
   * keymap yields all of layoutNames unless the name's Language constant is in the case list
   * below; a bulgarian keymap yields PHONETIC and STANDARD. With no such keymap the result is
   * empty. Language.valueOf throws IllegalArgumentException for a name with no matching constant,
   * and the callers' catch blocks absorb it.
   */
  private ArrayList defaultLayouts(String name, ArrayList keymaps) {
    ArrayList layouts = new ArrayList();
    Iterator localIterator = keymaps.iterator();
    while (localIterator.hasNext()) {
      String keymap = (String) localIterator.next();
      if (keymap.contains("latin")) {
        String key = name.replaceAll("", "").replace("(", "").replace(")", "").toLowerCase();
        // these languages get no alternative Latin layouts
        switch (Language.valueOf(key)) {
          case estonian:
          case finnish:
          case icelandic:
          case spanish:
          case swedish:
          case albanian:
          case croatian:
          case turkish:
          case danish:
          case uzbeklt:
          case norwegian:
            break;
          default:
            layouts.addAll(Arrays.asList(this.layoutNames));
            break;
        }
        break;
      }
      if (keymap.contains("bulgarian")) {
        layouts.addAll(Arrays.asList(this.phoneticLayouts));
        break;
      }
    }
    return layouts;
  }

  // Runs once the trigram flag is set: the update itself is done by NGramUpdateActivity, so nothing is left here.
  public static void updateTrigrams() { }

  /**
   * Case-insensitive linear search of indicLanguages. For example, "hindi" and "HINDI" both return
   * true. The result seeds enabled in addLanguage and the HasCustomFont value written by
   * rewriteIniFile.
   */
  private static boolean isIndicLanguage(String name)
  {
    boolean found = false;
    String[] names = indicLanguages;
    int count = names.length;
    for (int j = 0; j < count; j++)
    {
      String language = names[j];
      if (name.equalsIgnoreCase(language)) {
        found = true;
        break;
      }
    }
    return found;
  }

  private static String[] indicLanguages = { "Bengali", "Gujarati", "Hindi", "Kannada", "Korean", "Marathi", "Odia", "Punjabi", "Tamil", "Telugu"};

  /**
   * Case-insensitive membership test against extraLanguages; it reads no instance state, so it can
   * be called before any ini is loaded.
   */
  public static boolean isLoadedLanguage(String name) {
    boolean found = false;
    String[] names = extraLanguages;
    int count = names.length;
    for (int j = 0; j < count; j++) {
      String language = names[j];
      if (name.replaceAll("", "").equalsIgnoreCase(language.replaceAll("", ""))) {
        found = true;
        break;
      }
    }
    return found;
  }

  private static String[] extraLanguages = { "Afrikaans", "Arabic", "Bengali", "Bulgarian", "Croatian", "Danish", "Italian", "Indonesian", "Korean", "Malay", "Norwegian", "", "" };

  /**
   * Checks for the file dataDirectory/<lowercased name>/<first language code><suffix>.
   * getFirstEntry returns an empty string for an unknown name, so that case checks a path without
   * a code.
   */
  public final boolean isLanguageInstalled(String name) {
    String path = dataDirectory + name.replaceAll("", "").toLowerCase() + "/" + getFirstEntry(name) + suffix;
    return new File(path).exists();
  }

  /**
   * Returns a fresh list of names in ini order, so callers may modify it without touching
   * languages.
   */
  public final ArrayList getInstalledLanguages() {
    ArrayList localArrayList = new ArrayList();
    Iterator localIterator = languages.iterator();
    while (localIterator.hasNext()) {
      LanguageInfo localLanguageInfo = (LanguageInfo) localIterator.next();
      localArrayList.add(localLanguageInfo.name);
    }
    return localArrayList;
  }

  /**
   * Matches names case-insensitively and returns the entry's first language code, or a new empty
   * String when no name matches.
   */
  public final String getFirstEntry(String name) {
    String code = new String();
    Iterator localIterator = languages.iterator();
    while (localIterator.hasNext()) {
      LanguageInfo localLanguageInfo = (LanguageInfo) localIterator.next();
      if (localLanguageInfo.name.replaceAll("", "").compareToIgnoreCase(
          name) == 0) {
        code = (String) localLanguageInfo.languageCodes.get(0);
        break;
      }
    }
    return code;
  }

  /**
   * Goes through getValidIndex, so a selectedIndex beyond the end of the list falls back to entry
   * 0; it returns an empty string only while selectedIndex is -1.
   */
  public final String getActiveEntry() {
    String code = new String();
    if (selectedIndex != -1) {
      code = (String) ((LanguageInfo) languages.get(getValidIndex())).languageCodes
          .get(0);
    }
    return code;
  }

  /**
   * For names containing "(" it rebuilds the first code as a locale: the first two letters
   * lowercased, '_', then the rest uppercased. For example, "ptbr" becomes "pt_BR". Other names
   * are returned as they are. It indexes with selectedIndex directly, so a language must be
   * selected, and a code shorter than two characters throws.
   */
  public final String getActiveLocale() {
    String locale = null;
    if (((LanguageInfo) languages.get(selectedIndex)).name.contains("(")) {
      String code =  (String) ((LanguageInfo) languages.get(selectedIndex)).languageCodes.get(0);

      locale = new String(code.substring(0, 2).toLowerCase() + "_" + code.substring(2, code.length()).toUpperCase());
    }
    else locale = ((LanguageInfo) languages.get(selectedIndex)).name;

    return locale;

  }

  /**
   * Rewrites the ini line by line, substituting new values into the ActiveContext, Location and
   * SpellCheckMode lines and keeping every other line verbatim. Keys that are absent are not
   * added. Any exception, including a key line with no value (keyValue[1] missing), returns false
   * and leaves the file unwritten because the write comes after the read.
   */
  public final boolean saveIni()
  {
    String content = new String();
    String path = dataDirectory + "Velocity.ini";
    try{
      BufferedReader localBufferedReader = new BufferedReader(new FileReader(
          path), 8192);
      while (true)
      {
        String line = localBufferedReader.readLine();
        if (line == null)
          break;
        String[] keyValue = line.split("=");
        if (keyValue[0].equalsIgnoreCase("ActiveContext")){
          // String.replace swaps every occurrence of the old value text in the line, so
          // "ActiveContext=english" becomes "ActiveContext=french" when French is selected.
          line = line.replace(keyValue[1],
              ((LanguageInfo) languages.get(selectedIndex)).name.replaceAll("", "").toLowerCase());
        }
        else if (keyValue[0].equals("Location")){
          line = line.replace(keyValue[1],
              dataDirectory);
        } 
        else if(keyValue[0].equalsIgnoreCase("SpellCheckMode")){
          line = line.replace(keyValue[1],
              String.valueOf(spellCheckMode));
        }
        content = content + line + "\n";
      }
      localBufferedReader.close();
      PrintWriter printwriter = new PrintWriter(new FileWriter(path,
          false));
      // Trimming and appending one newline keeps the file free of blank trailing lines however
      // many were read.
      String newLine = content.trim();
      printwriter.write(newLine + "\n");
      printwriter.flush();
      printwriter.close();
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }


  /**
   * Brings every [Context] block up to the current format by appending any missing Version,
   * Layouts and HasCustomFont lines. A block is closed when the next [Context] header arrives, and
   * the last block after the loop. Empty lines are dropped. All exceptions are swallowed, and
   * since the file is written only after the whole read, a failure leaves it as it was.
   */
  public final void rewriteIniFile() {
    String ini = dataDirectory + "Velocity.ini";
    String content = new String();
    try {
      BufferedReader localBufferedReader = new BufferedReader(new FileReader(ini), 8192);
      String keymaps = null;
      String name = null;
      boolean isVersionFound = false;
      boolean isLayoutsFound = false;
      boolean isFontFound = false;
      while (true) {
        String line;
        String[] keyValue;
        line = localBufferedReader.readLine();
        if(line == null)
          break;
        if(line.length() == 0)
          continue;

        // Reaching a new header with a name already seen means the previous block has ended, so
        // its missing lines are appended before the header itself is copied, and the three found
        // flags are reset for the next block.
        if ((line.equals("[Context]")) && (name != null)) {
          if (!isVersionFound)
            content = content + "Version=" + String.valueOf(getVersionFor(name)) + "\n";

          if (!isLayoutsFound) {
            // For example, a block with Name=Bulgarian and Keymaps=bulgarian but no Layouts line
            // gets "Layouts=PHONETIC;STANDARD;". The trailing ';' is harmless because split drops
            // trailing empty strings when loadIni reads it back.
            ArrayList localArrayList = defaultLayouts(name, new ArrayList(Arrays.asList(keymaps.split(";"))));
            Iterator localIterator = localArrayList.iterator();
            String layoutList = "";
            while (true) {
              if (!localIterator.hasNext()) {
                content = content + "Layouts=" + layoutList + "\n";
                break;
              }
              String layout = (String) localIterator.next();
              layoutList = layoutList + layout + ";";
            }
          }

          if (!isFontFound)
            content = content + "HasCustomFont=" + (isIndicLanguage(name) ? "1" : "0") + "\n";
          isVersionFound = false;
          isLayoutsFound = false;
          isFontFound = false;
        }

        keyValue = line.split("=");
        if (keyValue[0].equals("Name"))
          name = keyValue[1].trim();
        else if (keyValue[0].equals("Keymaps"))
          keymaps = keyValue[1].trim();
        else if (keyValue[0].equals("Version"))
          isVersionFound = true;
        else if (keyValue[0].equals("Layouts"))
          isLayoutsFound = true;
        else if (keyValue[0].equals("HasCustomFont"))
          isFontFound = true;
        content = content + line + "\n";
      }
      // Same completion as at each header, applied to the final block, which has no following
      // header to trigger it.
      if (name != null) {
        if (!isVersionFound)
          content = content + "Version=" + String.valueOf(getVersionFor(name)) + "\n";
        if (!isLayoutsFound) {
          ArrayList localArrayList = defaultLayouts(name, new ArrayList(Arrays.asList(keymaps.split(";"))));
          Iterator localIterator = localArrayList.iterator();
          String layoutList = "";
          while (true) {
            if (!localIterator.hasNext()) {
              content = content + "Layouts=" + layoutList + "\n";
              break;
            }
            String layout = (String) localIterator.next();
            layoutList = layoutList + layout + ";";
          }
        }
        if (!isFontFound)
          content = content + "HasCustomFont=" + (isIndicLanguage(name) ? "1" : "0") + "\n";
      }
      localBufferedReader.close();
      PrintWriter localPrintWriter = new PrintWriter(new BufferedWriter(new FileWriter(iniPath, false)));
      localPrintWriter.print(content);
      localPrintWriter.flush();
      localPrintWriter.close();
    } catch (Exception e) {
    }
  }

  /**
   * Derives the version a block should record: 1 when no folder exists for the language, 2 when
   * the folder exists, and 3 when it exists and checkTrigramUpdate also reports true.
   */
  private int getVersionFor(String name) {
    int v = 1;
    boolean isDownloaded = isLanguageDirectory(name);
    v =  isDownloaded ? 2 : 1;
    if (v == 2){
      boolean isUpdated = checkTrigramUpdate(name);
      v = isUpdated ? 3 : v;
    }
    return v;
  }

  /**
   * Leaves fontFileName untouched while nothing is selected, so it can still hold the previous
   * language's file name.
   */
  public final void updateActiveFile() {
    if (selectedIndex != -1) {
      String code = (String) ((LanguageInfo) languages.get(selectedIndex)).languageCodes
          .get(0);
      fontFileName = code + suffix;
    }
  }

  /**
   * Uses getValidIndex like getActiveEntry, so a stale index resolves to the first language
   * instead of throwing.
   */
  public final String getActiveName() {
    String name = new String();
    if (selectedIndex != -1)
      name = ((LanguageInfo) languages.get(getValidIndex())).name;
    return name;
  }

  public static boolean isSpellCheckMode() {
    return spellCheckMode;
  }

  /**
   * Returns the first keymap of the active language, which switchLanguage also stores as
   * noema.activekeymap.
   */
  public final String getActiveKeymap() {
    String keymap = new String();
    if (selectedIndex != -1) {
      keymap = (String) ((LanguageInfo) languages.get(getValidIndex())).keymaps
          .get(0);
    }
    return keymap;
  }

  /**
   * The comparison is case-sensitive against a lowercased name, so the caller must pass lowercase.
   * The loop does not break, so the last match wins, and with no match selectedIndex stays -1.
   */
  public final void selectLanguage(String name) {
    selectedIndex = -1;
    int i = 0;
    for (Iterator localIterator = languages.iterator(); localIterator.hasNext(); i++) {
      LanguageInfo localLanguageInfo = (LanguageInfo) localIterator.next();
      if (localLanguageInfo.name.replaceAll("", "").toLowerCase()
          .equals(name))
        selectedIndex = i;
    }
  }

  /**
   * Installs a language pack already unpacked under dataDirectory/<language>/ by appending its
   * <language><iniExtension> block to the main ini. It also parses the block into a LanguageInfo
   * and registers it through addLanguage. Version, Layouts and HasCustomFont lines are appended
   * when the pack's ini lacks them. Errors are printed and swallowed, and lines appended before a
   * failure stay in the main ini.
   */
  public final void installLanguage(String language) {
    String languageIni = dataDirectory + language + "/" + language
            + iniExtension;
    try {
      // The language's own ini is opened first: when it is missing, no writer is left open.
      BufferedReader localBufferedReader = new BufferedReader(
          new FileReader(languageIni), 8192);
      PrintWriter localPrintWriter = new PrintWriter(
          new BufferedWriter(new FileWriter(iniPath, true)), true);
      boolean oldVersion = false;
      boolean layoutsFound = false;
      boolean customFontFound = false;
      LanguageInfo localLanguageInfo = null;
      while (true) {
        String line = localBufferedReader.readLine();
        if (line == null)
          break;
        // ActiveContext lines are skipped so a pack cannot change the selection stored in the main
        // ini; blank lines are skipped to keep the file compact.
        if ((line.contains("ActiveContext")) || (line.length() == 0))
          continue;
        localPrintWriter.println(line);
        localPrintWriter.flush();
        String[] keyValue = line.split("=");
        if (keyValue[0].equals("Name")) {
          localLanguageInfo = new LanguageInfo();
          localLanguageInfo.name = capitalize(keyValue[1].trim());
        } else if (keyValue[0].equals("Language")) {
          localLanguageInfo.languageCodes.addAll(Arrays.asList(keyValue[1]
                  .trim().split(";")));
        } else if (keyValue[0].equals("Keymaps")) {
          localLanguageInfo.keymaps.addAll(Arrays.asList(keyValue[1]
                  .trim().split(";")));
        } else if (keyValue[0].equals("Layouts")) {
          if (keyValue.length == 2)
            localLanguageInfo.layouts.addAll(Arrays.asList(keyValue[1]
                  .trim().split(";")));
          layoutsFound = true;
        } else if (keyValue[0].equals("HasCustomFont")) {
          if (keyValue.length == 2)
            localLanguageInfo.enabled = keyValue[1].trim().compareTo("1") == 0;
          customFontFound = true;
        } else if(keyValue[0].equals("Version")){
          if (keyValue.length == 2) {
            localLanguageInfo.version = Integer.parseInt(keyValue[1]);
          }
          oldVersion = true;
        }
      }
      addLanguage(localLanguageInfo);

      if (!oldVersion) {
        boolean isDownloaded = isLanguageDirectory(language);
        // Unlike getVersionFor, the trigram check here runs even when no folder exists, so a
        // stored trigram flag gives 3 either way.
        int versionValue = !isDownloaded ? 1 : 2;

        boolean isUpdated = checkTrigramUpdate(language);
        versionValue = isUpdated ? 3 : versionValue;

        localPrintWriter.println("Version=" + String.valueOf(versionValue));
        localPrintWriter.flush();
      }
      // The layouts written here are the ones addLanguage filled in, so the appended line matches
      // what the in-memory entry now holds.
      if (!layoutsFound) {
        String layoutList = "";
        Iterator localIterator = localLanguageInfo.layouts.iterator();
        while (true) {
          if (!localIterator.hasNext()) {
            localPrintWriter.println("Layouts=" + layoutList);
            localPrintWriter.flush();
            break;
          }
          String layout = (String) localIterator.next();
          layoutList = layoutList + layout + ";";
        }
      }
      // When the pack gave no HasCustomFont, enabled comes from addLanguage's indicLanguages
      // check, so that is the value written.
      if (!customFontFound) {
        localPrintWriter
            .println("HasCustomFont="
                + (localLanguageInfo.enabled ? String.valueOf(1) : String.valueOf(0)));
        localPrintWriter.flush();
      }
      // The first language ever installed becomes the selection; later installs leave the current
      // choice alone.
      if (languages.size() == 1)
        selectedIndex = 0;
      localBufferedReader.close();
      localPrintWriter.flush();
      localPrintWriter.close();
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Compares with spaces removed and case ignored and updates only the first match. The flag lives
   * only in memory; nothing is written to the ini or prefs.
   */
  public final void setLanguageLoaded(String name, boolean loaded) {
    Iterator localIterator = languages.iterator();
    while (localIterator.hasNext()) {
      LanguageInfo localLanguageInfo = (LanguageInfo) localIterator.next();
      if (localLanguageInfo.name.replace(" ", "").equalsIgnoreCase(name)) {
        localLanguageInfo.loaded = loaded;
        break;
      }
    }
  }

  /**
   * Returns the enabled flag of the first case-insensitive match, or false for an unknown name.
   */
  public final boolean hasCustomFont(String name) {
    boolean hasFont = false;
    Iterator localIterator = languages.iterator();
    while (localIterator.hasNext()) {
      LanguageInfo localLanguageInfo = (LanguageInfo) localIterator.next();
      if (localLanguageInfo.name.replaceAll("", "").equalsIgnoreCase(
          name)) {
        hasFont = localLanguageInfo.enabled;
        break;
      }
    }
    return hasFont;
  }

  /**
   * Reads the same prefs key that addLanguage uses for loaded, so both agree on which fonts are
   * switched on.
   */
  public final boolean isFontEnabled() {
    return this.prefs.getBoolean(
        "" + toKey(getActiveName()) + "fontenabled", false);
  }

  /**
   * Combines the active language's folder (through toKey) with fontFileName, so updateActiveFile
   * must have run for the current selection.
   */
  public final String getFontPath() {
    return dataDirectory + toKey(getActiveName()) + "/" + fontFileName;
  }

  /**
   * Removes parentheses and lowercases. The result names a language's folder under dataDirectory
   * and prefixes its fontenabled and layout prefs keys.
   */
  public static String toKey(String name) {
    return name.replaceAll("", "").replace("(", "").replace(")", "").toLowerCase();
  }

  /**
   * Exact, case-sensitive match on the stored capitalized name; null when none matches.
   */
  public final LanguageInfo getLanguageInfo(String name) {
    Iterator localIterator = languages.iterator();
    while (localIterator.hasNext()) {
      LanguageInfo localLanguageInfo = (LanguageInfo) localIterator.next();
      if (localLanguageInfo.name.equals(name))
        return localLanguageInfo;
    }
    return null;
  }

  /**
   * Deletes files whose names contain "custom", except those that contain "trained" without
   * "freq". For example, "a-custom" and "a-custom-trained-freq" are deleted while
   * "a-custom-trained" is kept. dir must exist, since list() returns null otherwise and the loop
   * would throw. The result is true whenever the loop finishes.
   */
  public static boolean deleteCustomFiles(File dir) {
    String[] names = dir.list();
    for (int i = 0; i < names.length; i++) {
      boolean isCustom = names[i].contains("custom");
      boolean trainedCustom = names[i].contains("trained");
      boolean freqCustom = names[i].contains("freq");
      if (isCustom && (!trainedCustom || ((trainedCustom) && (freqCustom))))
        new File(dir.getAbsolutePath() + "/" + names[i]).delete();
    }
    return true;
  }

  /**
   * Deletes files whose names contain "-<active code>-" and not "trained". The code comes from
   * getActiveEntry, so a language must be selected for the pattern to name one.
   */
  public final boolean deleteActiveFiles(File dir) {
    String[] names = dir.list();
    for (int i = 0; i < names.length; i++) {
      if (names[i].contains("-" + getActiveEntry() + "-") &&
              !names[i].contains("trained") &&
              names[i].endsWith(""))
        new File(dir.getAbsolutePath() + "/" + names[i]).delete();
    }
    return true;
  }

  /**
   * True when more than one block is free on the data partition; callers skip saveIni otherwise,
   * so a full disk leaves the ini as it was instead of truncating it.
   */
  public static boolean hasFreeSpace() {
    return new StatFs(dataDirectory).getAvailableBlocks() > 1;
  }


  /**
   * Reports false whenever no languages are loaded, even if the folder exists; otherwise it checks
   * for a directory named by the lowercased name with spaces removed.
   */
  public final boolean isLanguageDirectory(String name) {
    boolean found = false;
    if (languages.size() != 0) {
      File localFile = new File(
          dataDirectory + name.replace(" ", "").toLowerCase());
      if ((localFile.exists()) && (localFile.isDirectory()))
        found = true;
    }
    return found;
  }


  public final int getLanguageCount() {
    return languages.size();
  }

  /**
   * Tracks trigram training through one global prefs flag, not per language. With no languages
   * loaded it sets the flag and returns true. Once set, it returns true for every language.
   * Otherwise it scans the language folder for a name containing "-ttrained" and sets the flag on
   * the first hit. A missing folder or no such file returns false.
   */
  public final boolean checkTrigramUpdate(String name) {
    int downloadedCount = languages.size();
    boolean updated = true;
    if (downloadedCount == 0) {
      this.prefs.edit().putBoolean(prefs_trigramupdated, true).commit();
    }
    else if (!prefs.getBoolean(prefs_trigramupdated, false))
    {
      File localFile = new File(dataDirectory + name.replace(" ", "").toLowerCase() + "/");
      if ((localFile.exists()) && (localFile.isDirectory())) {
        String[] files = localFile.list();
        for (int i = 0; i < files.length; i++) {
          if (!files[i].contains("-ttrained"))
            continue;
          this.prefs.edit().putBoolean(prefs_trigramupdated, true).commit();
          return true;
        }
      }
      updated = false;
    }
    return updated;
  }

  /**
   * Installs one encrypted pack named like velocity_<lang><ext>. For example,
   * "velocity_french.dat" gives withoutExtension "french", fileName "french.dat" and destination
   * dataDirectory/french/french.dat, decrypted there only if absent. It returns a status string
   * headed by the capitalized language. A name that fails the prefix check has its extracted copy
   * deleted. The substring before the try needs at least four characters after the last '_', or it
   * throws to the caller.
   */
  public static String extractLanguageFile(String withExtension, String extractedFile){
    String withoutExtension = withExtension.substring(withExtension.lastIndexOf('_') + 1,
            withExtension.length() - 4);
    String languageLast = capitalize(withoutExtension);
    if (withExtension.startsWith("velocity_") &&
            withExtension.endsWith(AppSettings.fileExtension)) {
      String destFile = null;
      try {
        String fileName = withExtension.substring(withExtension.lastIndexOf('_') + 1, withExtension.length());
        destFile = AppSettings.dataDirectory + withoutExtension +
                "/" + fileName;

        if (!(new File(destFile).exists())) {
          // decryptFile writes into dataDirectory/<lang>/, which must already exist; otherwise the
          // output stream fails to open, the result is false and the partial file is removed here.
          if (AppSettings.decryptFile(extractedFile, destFile)) {
            languageLast += " file added successively";
          } else {
            new File(destFile).delete();
            languageLast += " file Not added";
          }
        } else
          languageLast += " file already exists";
      } catch (Exception e) {
        new File(destFile).delete();
        languageLast += " file Not added. onFileClick Error";
      }
    }
    else {
      new File(extractedFile).delete();
      languageLast = "File Clicked: " + languageLast + " Not a velocity language file";
    }
    return languageLast;
  }

  /**
   * Decrypts sourcePath into destPath with DES/CBC/PKCS5Padding through a CipherInputStream, then
   * unzips destPath into its own directory. It returns true only when the unzip succeeds.
   * Exceptions from cipher setup and from the copy are swallowed, and the decrypted archive stays
   * at destPath.
   */
  private static boolean decryptFile(String sourcePath, String destPath) {
    boolean success = false;
    byte[] buffer = new byte[1024];
    SecretKeySpec localSecretKeySpec = new SecretKeySpec(cryptoKey, "DES");
    IvParameterSpec localIvParameterSpec = new IvParameterSpec(new byte[0]);
    try {
      decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      decryptCipher.init(Cipher.DECRYPT_MODE, localSecretKeySpec, localIvParameterSpec);
    } catch (Exception e) {
    }
    try {
      InputStream localInputStream = new FileInputStream(sourcePath);
      OutputStream localOutputStream = new FileOutputStream(destPath);
      CipherInputStream localCipherInputStream = new CipherInputStream(localInputStream, decryptCipher);
      while (true) {
        int count = localCipherInputStream.read(buffer);
        if (count < 0)
          break;
        localOutputStream.write(buffer, 0, count);
      }
      localOutputStream.flush();
      localCipherInputStream.close();
      localOutputStream.close();
      if (unzipFile(destPath))
        success = true;
    }
    catch (Exception localException2) {
    }

    return success;
  }

  /**
   * Mirrors decryptFile with a CipherOutputStream and returns false on any stream error. It does
   * not zip anything first, so the input must already be whatever decryptFile's unzip step
   * expects.
   */
  public static boolean encryptFile(String sourcePath, String destPath) {
    boolean success = true;
    byte[] buffer = new byte[1024];
    SecretKeySpec localSecretKeySpec = new SecretKeySpec(cryptoKey, "DES");
    IvParameterSpec localIvParameterSpec = new IvParameterSpec(new byte[0]);
    try {
      encryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      encryptCipher.init(Cipher.ENCRYPT_MODE, localSecretKeySpec,
          localIvParameterSpec);
    } catch (Exception e) {
    }

    try {
      InputStream localInputStream = new FileInputStream(sourcePath);
      FileOutputStream localFileOutputStream = new FileOutputStream(
          destPath);
      OutputStream localOutputStream = new CipherOutputStream(
          localFileOutputStream, encryptCipher);
      while (true) {
        int count = localInputStream.read(buffer);
        if (count < 0)
          break;
        localOutputStream.write(buffer, 0, count);
      }
      localOutputStream.flush();
      localInputStream.close();
      // Closing the CipherOutputStream is what finishes the cipher and writes the final padded
      // block; flush alone would leave the last partial block out of the file.
      localOutputStream.close();
    } catch (IOException localIOException) {
      success = false;
    }
    catch (Exception localException2) {
      success = false;
    }
    return success;
  }

  /**
   * Extracts every entry into the directory that holds the archive. For example,
   * "/x/french/french.dat" extracts into "/x/french/". An entry whose canonical path falls outside
   * that directory closes the archive and throws, which the catch turns into false. Entries are
   * written as flat files without creating parent folders, so an entry under a missing subfolder
   * also fails the whole call.
   */
  private static boolean unzipFile(String path) {
    boolean zipSucess = false;
    if (path.length() < 0)
      return false;

    try {
      String localUnzipDirPath = path.substring(0, path.lastIndexOf('/') + 1);
      // An archive path without '/' has an empty prefix, so "." stands in as the base for the
      // canonical comparison.
      String localUnzipDirCanonical = new File(localUnzipDirPath.length() == 0 ? "." : localUnzipDirPath).getCanonicalPath();
      ZipFile localZipFile = new ZipFile(path);
      Enumeration localEnumeration = localZipFile.entries();
      while (localEnumeration.hasMoreElements()) {
        ZipEntry localZipEntry = (ZipEntry) localEnumeration.nextElement();
        File localOutFile = new File(localUnzipDirPath + localZipEntry.getName());
        if (!localOutFile.getCanonicalPath().startsWith(localUnzipDirCanonical + File.separator)) {
          localZipFile.close();
          throw new IOException("Zip entry outside target directory: " + localZipEntry.getName());
        }
        InputStream localInputStream = localZipFile.getInputStream(localZipEntry);
        FileOutputStream localFileOutputStream = new FileOutputStream(localOutFile);
        copyStream(localInputStream, localFileOutputStream);
      }
      localZipFile.close();
      zipSucess = true;
    } catch (Exception localException) {
    }
    return zipSucess;
  }

  /**
   * Closes both streams itself, so callers must not reuse them; pipe below is the variant that
   * leaves closing to the caller.
   */
  private static void copyStream(InputStream in,
      OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];
    while (true) {
      int count = in.read(buffer);
      if (count < 0)
        break;
      out.write(buffer, 0, count);
    }
    out.flush();
    in.close();
    out.close();
  }

  /**
   * Removes spaces, uppercases the first letter and lowercases the rest. A parenthesised suffix is
   * uppercased and set off by one space: "english (us)" becomes "English (US)". An empty name
   * throws, since substring(0, 1) needs one character.
   */
  public static String capitalize(String name) {
    String updatedString = null;
    String word = name.replace(" ", "");
    int parenIndex = word.indexOf("(");
    if (parenIndex != -1) {
      String first = word.substring(0, 1).toUpperCase();
      String rest = word.substring(1, parenIndex).toLowerCase();
      String bracketed = word.substring(parenIndex, word.length()).toUpperCase();
      updatedString = new String(first + rest + " " + bracketed);
    } else {
      String first = word.substring(0, 1).toUpperCase();
      String rest = word.substring(1, word.length()).toLowerCase();
      updatedString = new String(first + rest);
    }
    return updatedString;
  }

  @Override
  protected final void finalize() throws Throwable {
    super.finalize();
  }

  /**
   * Deletes children depth first. It stops at the first child that cannot be removed and returns
   * false, leaving that child's later siblings and the directory in place.
   */
  public static boolean deleteRecursive(File file) {
    boolean deleted = false;
    if (file.isDirectory()) {
      String[] names = file.list();
      if (names != null) {
        for (int i = 0; i < names.length; i++) {
          if (!(deleteRecursive(new File(file, names[i])))) {
            return deleted;
          }
        }
      }
    }
    deleted = file.delete();
    return deleted;
  }

  /**
   * Only the plain mounted state counts; a read-only mount returns false just like an absent card.
   */
  public static boolean isExternalMounted() {
    String state = Environment.getExternalStorageState();
    boolean mounted = false;

    if ("mounted".equals(state))
      mounted = true;
    else if ("mounted_ro".equals(state)) {
      mounted = false;
    }
    return mounted;
  }

  /**
   * For a writable card, it compares free card space with the data directory's size, both in whole
   * megabytes. For example, 5 MB of data needs more than 7 MB free to report success. Integer
   * division truncates, so 1.9 MB counts as 1. folderSize throws if dataDirectory cannot be
   * listed.
   */
  public static String getSdcardStatus() {
    String state = Environment.getExternalStorageState();
    String statusMessage = "";
    if ("mounted".equals(state)) {
      long l = folderSize(new File(dataDirectory));
      long projectSize = l / 1048576L;
      StatFs statfs = new StatFs(Environment.getExternalStorageDirectory()
              .getPath());
      long blockSize = statfs.getBlockSize();
      long availableBlocks = statfs.getAvailableBlocks();
      long availableSpace = blockSize * availableBlocks / 1048576L;
      if (availableSpace > 2L + projectSize) {
        statusMessage = "sd card is totally accessible - success";
      } else {
        statusMessage = "sd card has less free space";
      }
    } else if ("mounted_ro".equals(state))
      statusMessage = "sd card does not have write access";
    else {
      statusMessage = "sd card either absent or no read/write access or faulty";
    }
    return statusMessage;
  }

  /**
   * Sums file lengths recursively; listFiles returns null for a missing or unreadable directory,
   * which makes the loop throw.
   */
  private static long folderSize(File dir) {
    long length = 0L;
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory())
        length += folderSize(files[i]);
      else {
        length += files[i].length();
      }
    }
    return length;
  }

  /**
   * Sends a HEAD request and reports true only for HTTP 200; errors and timeouts print and give
   * false. setFollowRedirects is a static HttpURLConnection setting, so a redirect returns false
   * here and also changes redirect handling for later connections in the process.
   */
  public static boolean urlExists(String url)
  {
    boolean exists = false;
    try {
      HttpURLConnection.setFollowRedirects(false);
      HttpURLConnection localHttpURLConnection = (HttpURLConnection) new URL(
          url).openConnection();
      localHttpURLConnection.setRequestMethod("HEAD");
      if (localHttpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        exists = true;
      }else
        exists = false;
    } catch (SocketTimeoutException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return exists;

  }

  /**
   * Creates a file of size zero bytes, written one byte at a time. For example, size 4 gives a
   * four-byte file. An existing file is neither touched nor resized, and the result is false.
   */
  public static boolean createFrequencyFile(String path, long size) {
    boolean created = false;
    File localFile = new File(path);
    boolean fileExists = localFile.exists();
    try {
      if (!fileExists) {
        localFile.createNewFile();
        OutputStream localOutputStream = new FileOutputStream(localFile);
        long l = 0L;
        while (l < size) {
          localOutputStream.write(0);
          l += 1L;
        }
        localOutputStream.flush();
        localOutputStream.close();
        created = true;
      }
    } catch (Exception localException) {
      localException.printStackTrace();
      created = false;
    }
    return created;
  }

  /**
   * Overwrites destPath with sourcePath's bytes and returns false after printing on any failure.
   */
  public static boolean copyFile(String sourcePath, String destPath) {
    boolean copied = false;
    try {
      InputStream localInputStream = new FileInputStream(sourcePath);
      OutputStream localOutputStream = new FileOutputStream(destPath);
      byte[] buffer = new byte[1024];
      int count;
      while ( (count = localInputStream.read(buffer))> 0) {
        localOutputStream.write(buffer, 0, count);
      }
      localOutputStream.flush();
      localInputStream.close();
      localOutputStream.close();
      copied = true;
    } catch (FileNotFoundException localFileNotFoundException) {
      localFileNotFoundException.printStackTrace();
      copied = false;
    } catch (Exception localException) {
      localException.printStackTrace();
      copied = false;
    }
    return copied;
  }

  /**
   * Prefs key of the global trigram flag; checkTrigramUpdate sets it once a trained file is found,
   * and copyAssets sets it on a first-ever run.
   */
  private static String prefs_trigramupdated = "noema.trigramupdated2.1.3";
  /**
   * Hindi and Marathi share one font file. When one folder holds its font and the other folder
   * exists without one, the font is copied across and the source's enabled flag is carried over.
   * The requested language is then marked loaded. For example, hindi/hi-font.ttf present and
   * marathi/ without mr-font.ttf copies to marathi/mr-font.ttf. Other languages return false at
   * once.
   */
  public final boolean copyFontIfNeeded(SharedPreferences preferences, String language)
  {
    boolean copied = false;
    if ((language.equalsIgnoreCase("hindi")) || (language.equalsIgnoreCase("marathi"))){
      String marathiDirPath = dataDirectory + "marathi/";
      File marathiDir = new File(marathiDirPath);
      String marathiFontPath = dataDirectory + "marathi/" + "mr" + "-font.ttf";
      File marathiFontF = new File(marathiFontPath);

      String hindiDirPath = dataDirectory + "hindi/";
      File hindiDir = new File(hindiDirPath);
      String hindiFontPath = dataDirectory + "hindi/" + "hi" + "-font.ttf";
      File hindiFontF = new File(hindiFontPath);

      if ((hindiFontF.exists()) && 
          (!(marathiFontF.exists())) && 
          (marathiDir.exists()) && 
          (marathiDir.isDirectory())){
        AppSettings.copyFile(hindiFontPath, marathiFontPath);

        if (preferences.getBoolean("noema.hindifontenabled", false)) {
          preferences.edit().putBoolean("noema.marathifontenabled", true).commit();
        }
        setLanguageLoaded(language, true);
        copied = true;
      }
      else if ((marathiFontF.exists()) && 
          (!(hindiFontF.exists())) && 
          (hindiDir.exists()) && 
          (hindiDir.isDirectory())){
        AppSettings.copyFile(marathiFontPath, hindiFontPath);
        if (preferences.getBoolean("noema.marathifontenabled", false))
        {
          preferences.edit().putBoolean("noema.hindifontenabled", true).commit();
        }
        setLanguageLoaded(language, true);
        copied = true;
      }
    }
    return copied;
  }

  /**
   * Posts the id with hyphens removed, the version code and the token to checkValidityUrl, with 25
   * s connect and 30 s read timeouts. The reply must be a JSON array whose first object has
   * expirydate. Failures come back as a string starting "Expdt_error: " instead of null, so
   * callers must test that prefix.
   */
  public static String getActivationDate(String paramString1, String paramString2,
      String paramString3) {
    String expDate = null;
    String str4 = paramString1.replaceAll("", "").replaceAll("-", "");
    try {
      HttpPost localHttpPost = new HttpPost(checkValidityUrl);
      BasicHttpParams localHttpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(localHttpParams, 25000);
      HttpConnectionParams.setSoTimeout(localHttpParams, 30000);
      HttpClient localHttpClient = new DefaultHttpClient(localHttpParams);
      ArrayList localArrayList = new ArrayList();
      localArrayList.add(new BasicNameValuePair("imei", str4));
      localArrayList.add(new BasicNameValuePair("versioncode", paramString2));
      localArrayList.add(new BasicNameValuePair("tokenid", paramString3));
      localHttpPost.setEntity(new UrlEncodedFormEntity(localArrayList));
      HttpResponse localHttpResponse = localHttpClient.execute(localHttpPost);
      BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localHttpResponse.getEntity().getContent(), "UTF-8"), 8192);

      StringBuilder strBuild = new StringBuilder();
      String line = null;
      while ((line = localBufferedReader.readLine()) != null) {
        strBuild.append(line).append("\n");
      }
      JSONTokener jsonTokener = new JSONTokener(strBuild.toString());
      JSONArray jsonArray = new JSONArray(jsonTokener);
      JSONObject jsonObject = jsonArray.getJSONObject(0);
      expDate = jsonObject.getString("expirydate");
    } catch (SocketTimeoutException localSocketTimeoutException) {
      expDate = "Expdt_error: " + localSocketTimeoutException.toString();
    }
    catch (Exception localException) {
      expDate = "Expdt_error: " + localException.toString();
    }
    return expDate;
  }

  /**
   * Parses a yyyy-MM-dd string and counts the steps from now until that date. A date not later
   * than the current moment gives 0, and so does an unparsable string after its stack trace.
   */
  public static long daysUntil(String paramString) {
    long days = 0L;
    SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    Calendar localCalendar1 = Calendar.getInstance();
    try {
      Date localDate = localSimpleDateFormat.parse(paramString);
      Calendar localCalendar2 = Calendar.getInstance();
      localCalendar2.setTime(localDate);
      days = daysBetween(localCalendar1, localCalendar2);
    } catch (ParseException localParseException) {
      localParseException.printStackTrace();
    }
    return days;
  }

  /**
   * Counts how many times field 5 of a clone of the first calendar must be advanced by one before
   * the clone is no longer before the second; the clone keeps the caller's calendar unchanged.
   */
  private static long daysBetween(Calendar paramCalendar1,
      Calendar paramCalendar2) {
    Calendar localCalendar = (Calendar) paramCalendar1.clone();
    long days = 0L;
    while (localCalendar.before(paramCalendar2)) {
      localCalendar.add(5, 1);
      days += 1L;
    }
    return days;
  }

  /**
   * Decrypts the stored evaluation value and passes it to daysUntil. A null value or a decryption
   * failure yields 0, which checkLicense handles as having no days left.
   */
  public static long parseDaysLeft(String paramString) {
    long days = 0L;
    if (paramString != null) {
      try{
        days = AppSettings.daysUntil(ImeSwitchHelper.decrypt("", paramString));
      }
      catch (Exception localException) {
      }
    }
    return days;
  }

  /**
   * Writes <name>.zip inside dir itself. The zip is created before dir is listed, so it appears in
   * the listing and the .zip test keeps it from being added to itself. Files ending in -custom.vic
   * are included only with includeCustom. Any exception prints and returns false.
   */
  public static boolean compressLanguage(File dir, String name, boolean includeCustom) {
    boolean success = false;
    try {
      String zipName = new StringBuilder(String.valueOf(name.toString()))
          .append(".zip").toString();
      String zipPath = dir + "/" + zipName;
      FileOutputStream localFileOutputStream = new FileOutputStream(zipPath);
      ZipOutputStream localZipOutputStream = new ZipOutputStream(
          localFileOutputStream);
      String[] names = dir.list();
      File[] files = dir.listFiles();
      if (names != null) {
        for (int i = 0; i < names.length; i++) {

          if (!names[i].endsWith(".zip")){

            if ((names[i].endsWith("")) || ((names[i].endsWith("-custom.vic")) && (includeCustom)))
              addFileToZip(dir + "/" + names[i], localZipOutputStream);
          }
          else if (files[i].toString().compareTo(names[i]) == 0) {
            files[i].delete();
          }

        }
        localZipOutputStream.close();
        localFileOutputStream.close();
      }
      success = true;
    } catch (FileNotFoundException localFileNotFoundException) {
      localFileNotFoundException.printStackTrace();
      success = false;
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
      success = false;
    } catch (Exception localException) {
      localException.printStackTrace();
      success = false;
    }
    return success;
  }

  /**
   * Zips every file in dir except the output zip and names containing velocitytd_alllang_. If
   * anything was added, an empty version_<version>.txt is created there and added last. The
   * version file remains in dir and so is picked up by the file loop on the next call. The result
   * is true whenever no exception occurs, even for an empty dir.
   */
  public static boolean compressEncrypted(File dir, String name, String version) {
    boolean success = false;
    try {
      String zipName = new StringBuilder(String.valueOf(name.toString()))
          .append(".zip").toString();
      String zipPath = dir + "/" + zipName;
      FileOutputStream localFileOutputStream = new FileOutputStream(zipPath);
      ZipOutputStream localZipOutputStream = new ZipOutputStream(
          localFileOutputStream);
      String[] names = dir.list();
      if ((names != null)
          && (names.length > 0)) {
        success = false;
        for (int i = 0; i < names.length; i++) {
          String fileName = names[i].toLowerCase();
          if (fileName.equalsIgnoreCase(zipName.toLowerCase()))
            continue;
          if (fileName.contains("velocitytd_alllang_"))
            continue;

          addFileToZip(dir + "/" + names[i], localZipOutputStream);

          success = true;
        }
        if (success) {
          String versionPath = dir + "/version_" + version + ".txt";
          File localFile = new File(versionPath);
          if (!(localFile.exists()))
            localFile.createNewFile();
          addFileToZip(versionPath, localZipOutputStream);
        }
      }
      localZipOutputStream.close();
      localFileOutputStream.close();
      success = true;
    } catch (FileNotFoundException localFileNotFoundException) {
      success = false;
    } catch (IOException localIOException) {
      success = false;
    }
    catch (Exception localException) {
      success = false;
    }
    return success;
  }

  /**
   * Names the entry by the file's base name only, so folder structure is flattened. Two files with
   * the same base name make putNextEntry throw a ZipException for the duplicate entry.
   */
  private static void addFileToZip(String path, ZipOutputStream zip)
      throws IOException {
    File localFile = new File(path);
    FileInputStream localFileInputStream = new FileInputStream(localFile);
    ZipEntry localZipEntry = new ZipEntry(
        new File(path).getName());
    zip.putNextEntry(localZipEntry);
    byte[] buffer = new byte[1024];
    int count = 0;
    while (true) {
      count = localFileInputStream.read(buffer);
      if (count < 0)
        break;
      zip.write(buffer, 0, count);
    }
    zip.flush();
    zip.closeEntry();
    localFileInputStream.close();
  }

  /**
   * Takes the current time, advances field 5 by 7 and formats the result as yyyy-MM-dd.
   */
  public static String getKey() {
    SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    Calendar localCalendar = Calendar.getInstance();
    localCalendar.setTime(new Date());
    localCalendar.add(5, 7);
    return localSimpleDateFormat.format(localCalendar.getTime());
  }

  /**
   * Posts the id with hyphens removed and eight counter fields to statsUrl with the same timeouts
   * as getActivationDate. The response is not read, so "success" means only that the request
   * completed without an exception, whatever the HTTP status.
   */
  public static String sendKeyPressStats(String licenseKey, String versionName,
      String totalChars, String keysPressed, String totalWords,
      String nextWords, String wordCompletion, String totalWordCompletions,
      String commitCount) {
    String result = "";
    String text = licenseKey.replaceAll("", "").replaceAll("-", "");
    try {
      HttpPost localHttpPost = new HttpPost(statsUrl);
      BasicHttpParams localBasicHttpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(localBasicHttpParams, 25000);
      HttpConnectionParams.setSoTimeout(localBasicHttpParams, 30000);
      HttpClient localHttpClient = new DefaultHttpClient(localBasicHttpParams);
      ArrayList localArrayList = new ArrayList();
      localArrayList.add(new BasicNameValuePair("imei", text));
      localArrayList.add(new BasicNameValuePair("versionname", versionName));
      localArrayList.add(new BasicNameValuePair("totalChars", totalChars));
      localArrayList.add(new BasicNameValuePair("keyspressed", keysPressed));
      localArrayList.add(new BasicNameValuePair("totalWords", totalWords));
      localArrayList.add(new BasicNameValuePair("nextWords", nextWords));
      localArrayList.add(new BasicNameValuePair("wordCompletion", wordCompletion));
      localArrayList.add(new BasicNameValuePair("totalWordCompletions", totalWordCompletions));
      localArrayList.add(new BasicNameValuePair("commitCount", commitCount));
      localHttpPost.setEntity(new UrlEncodedFormEntity(localArrayList));
      localHttpClient.execute(localHttpPost);
      result = "success";
    } catch (SocketTimeoutException localSocketTimeoutException) {
      result = "sendKPStats_error: " + localSocketTimeoutException.toString();
    } catch (Exception localException) {
      result = "sendKPStats_error: " + localException.toString();
    }
    return result;
  }

  /**
   * Returns the device id, kept encrypted in prefs under noema.randomime. On first call it asks
   * TelephonyManager. If that gives null on a device without a phone radio, it builds a random
   * 16-digit number whose leading digit is 1-9. For example, a leading 4 and fifteen more digits
   * give a 16-digit value that fits in a long. The result is encrypted and stored. On any
   * exception the stored value is removed and the fixed string of zeros is returned.
   */
  public static String loadLicenseKey(Context paramContext, SharedPreferences prefs) {
    String imeid = null;
    String localResource = paramContext.getResources().getString(com.evsalix.velocity.trial.R.string.noema123);
    try {
      String str4 = prefs.getString("noema.randomime", null);
      if (str4 == null) {
        TelephonyManager localTelephonyManager = (TelephonyManager) paramContext.getSystemService("phone");
        imeid = localTelephonyManager.getDeviceId();
        if ((imeid == null) && (localTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
          Random localRandom = new Random();
          long l = localRandom.nextInt(9) + 1;
          for (int i = 0; i < 15; i++)
            l = l * 10L + localRandom.nextInt(10);
          imeid = String.valueOf(l);
        }
        String str3 = ImeSwitchHelper.encrypt(localResource, imeid);
        prefs.edit().putString("noema.randomime", str3).commit();
      } else {
        imeid = ImeSwitchHelper.decrypt(localResource, str4);
      }
    } catch (Exception localException) {
      localException.printStackTrace();
      prefs.edit().remove("noema.randomime").commit();
      imeid = "000000000000000";
    }
    return imeid;
  }

  /**
   * Returns the installed versionCode as a string, or "0" when the package lookup fails;
   * copyAssets parses this back into an int.
   */
  public static String getVersionCode(Context paramContext)
  {
    PackageManager localPackageManager = paramContext.getPackageManager();
    String str = "0";
    try {
      PackageInfo localPackageInfo = localPackageManager.getPackageInfo(paramContext.getPackageName(), 0);
      str = String.valueOf(localPackageInfo.versionCode);
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException) {
    }
    return str;
  }

  /**
   * Returns versionName from the package info, with "0" only when the package lookup fails.
   */
  public static String getInstallerTag(Context context)
  {
    PackageManager localPackageManager = context.getPackageManager();
    String versionName = "0";
    try {
      PackageInfo localPackageInfo = localPackageManager.getPackageInfo(context.getPackageName(), 0);
      versionName = localPackageInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException) {
    }
    return versionName;
  }

  /**
   * Returns true at once when the stored noema.whatsnewdialogshown value equals the current
   * version code; otherwise it installs bundled assets. A stored 0 marks a first-ever run and
   * seeds default preferences. Next, old help folders are deleted and the one-line comma-separated
   * list in assetFiles.lst is read. Each listed file is copied when it exists neither in the data
   * root nor in help/. A missing list, a failed extraction or any exception shows a toast and
   * returns false.
   */
  public static boolean copyAssets(SharedPreferences prefs, Context applicationContext) {
    int defaultDisplayed = 0;
    int whatsNewRun = prefs.getInt("noema.whatsnewdialogshown", defaultDisplayed);
    int verCode = Integer.valueOf(getVersionCode(applicationContext)).intValue();
    if (whatsNewRun == verCode) {
      return true;
    }
    if (whatsNewRun == defaultDisplayed){
      prefs.edit().putBoolean("noema.download", true).commit();
      prefs.edit().putString("noema.keyboardtheme", "6").commit();

      prefs.edit().putBoolean("noema.spellcheck2", true).commit();
      prefs.edit().putBoolean("", false).commit();
      prefs.edit().putBoolean("noema.vibration2", true).commit();
      prefs.edit().putString("noema.showsoftkeyboard", "Display").commit();
      prefs.edit().putBoolean("noema.keypopup2", true).commit();

      prefs.edit().putBoolean(prefs_trigramupdated, true).commit();
    }

    //remove old help files
    File dir = new File(dataDirectory);
    // Every data-root entry whose name contains "help" is deleted recursively before new help
    // files are written, so files from an older release do not linger beside the new ones.
    String[] list = dir.list();
    if (list != null) {
      for (int i = 0; i < list.length; i++) {
        if(list[i].contains("help")){
          File helpDir = new File(dataDirectory + list[i]);
          if(helpDir.exists())
            deleteRecursive(helpDir);
        }
      }
    }

    String assetList = null;
    String helpPath = dataDirectory + "help/";

    AssetManager localAssetManager = applicationContext.getAssets();
    try {
      // Only the first line of assetFiles.lst is read, so the whole list must be on that one line,
      // separated by commas.
      String[] assetNames = localAssetManager.list("");
      for (int i = 0; i < assetNames.length; i++) {
        if (assetNames[i].equals("assetFiles.lst")) {
          InputStream localInputStream = localAssetManager.open(assetNames[i]);
          InputStreamReader localInputStreamReader = new InputStreamReader(localInputStream);
          BufferedReader localBufferedReader = new BufferedReader(localInputStreamReader, 8192);
          assetList = localBufferedReader.readLine();
          if (localInputStream != null)
            localInputStream.close();
          localInputStreamReader.close();
          localBufferedReader.close();
        }
      }

      if (assetList == null) {
        Toast.makeText(applicationContext, "CopyAssets Error:: Assets file not found.", Toast.LENGTH_LONG).show();
        return false;
      }
      
      boolean success = true;
      if ((assetList != null) && (assetList.length() > 0))
      {
        String[] listedFiles = assetList.split(",");

        if (assetList.contains("")) {
          File helpFile = new File(helpPath);
          if (!helpFile.exists()){
            // mkdir creates only one level, so dataDirectory must already exist for help/ to be
            // made.
            helpFile.mkdir();
          }
        }

        for (int i = 0; i < listedFiles.length; i++)    {
          File f1 = new File(dataDirectory + listedFiles[i]);
          File f2 = new File(helpPath + listedFiles[i]);
          
          if ((!f1.exists() && !f2.exists()) || listedFiles[i].endsWith("")) {
            final InputStream localInputStream = localAssetManager.open(listedFiles[i]);
            
            OutputStream localOutputStream = null;
            if(listedFiles[i].endsWith("") || listedFiles[i].endsWith(".css") || 
                listedFiles[i].endsWith(".html") || listedFiles[i].endsWith(".png")){
              localOutputStream = new FileOutputStream(helpPath + listedFiles[i]);
              pipe(localInputStream, localOutputStream);
            }else if( (dataDirectory + listedFiles[i]).endsWith(AppSettings.fileExtension) ){

              // Archives matching fileExtension unpack into a folder named by the asset name minus
              // its last four characters. For example, "french.dat" gives dataDirectory/french/.
              // The archive is written there, unzipped, then deleted, and success takes the unzip
              // result.
              String trimmedFileName = listedFiles[i].substring(0, (listedFiles[i].length() - 4));
              
              String unzipDirPath = dataDirectory + trimmedFileName;
              File langUnzipDir = new File(unzipDirPath);
              langUnzipDir.mkdir();

              String zipPath = dataDirectory + trimmedFileName + "/" + listedFiles[i];
              localOutputStream = new FileOutputStream(zipPath);
              pipe(localInputStream, localOutputStream);
              success = unzipFile(zipPath);

              File zipF = new File(zipPath);
              zipF.delete();
            }else{
              localOutputStream = new FileOutputStream(dataDirectory + listedFiles[i]);
              pipe(localInputStream, localOutputStream);
            }
           
            if (localInputStream != null)
              localInputStream.close();
            localOutputStream.flush();
            localOutputStream.close();
          }
        }
      }

      if (!success){
        Toast.makeText(applicationContext, "CopyAssets Error : Files Not Extracted.", Toast.LENGTH_LONG).show();
        return false;
      }
    }
    catch (Exception localIOException) {
      localIOException.printStackTrace();
      Toast.makeText(applicationContext, "CopyAssets Error: Files Not Placed.", Toast.LENGTH_LONG).show();
      return false;
    }
    return true;
  }
  
  /**
   * Copies until end of stream and flushes, but closes neither stream; copyAssets closes them
   * after the branch.
   */
  private static void pipe(InputStream localInputStream, OutputStream localOutputStream)
  throws IOException
{
  byte[] buffer = new byte[1024];
  while (true)
  {
    int count = localInputStream.read(buffer);
    if (count == -1)
      break;
    localOutputStream.write(buffer, 0, count);
  }
  localOutputStream.flush();
}

  /**
   * True when the device reports a hardware QWERTY keyboard and the active language has no keymap
   * containing "latin". getValidIndex returns -1 for an empty list, so languages must not be
   * empty.
   */
  public final boolean isKeyboardForced()
  {
    boolean forced = false;
    int keyboard = this.context.getResources().getConfiguration().keyboard;
    if (keyboard == Configuration.KEYBOARD_QWERTY) {
      boolean hasLatinKeymap = false;
      Iterator localIterator = ((LanguageInfo) languages.get(getValidIndex())).keymaps
          .iterator();
      while (localIterator.hasNext()) {
        if (((String) localIterator.next()).contains("latin")) {
          hasLatinKeymap = true;
          break;
        }
      }
      if (!hasLatinKeymap)
        forced = true;
    }
    return forced;
  }



  /**
   * Indexes with selectedIndex directly, so a language must be selected; a language whose
   * defaultLayouts were empty reports false.
   */
  public final boolean isKeyboardLayoutVisible() {
    return ((LanguageInfo) languages.get(this.selectedIndex)).layouts.size() > 0;
  }

  /**
   * Returns a copy, so callers can reorder or trim it without changing the stored layouts.
   */
  public final ArrayList getKeyboardLayouts() {
    ArrayList localArrayList = new ArrayList();
    localArrayList.addAll(((LanguageInfo) languages.get(this.selectedIndex)).layouts);
    return localArrayList;
  }

  /**
   * Returns -1 only for an empty list. An unset or out-of-range selectedIndex maps to 0: with 3
   * languages and selectedIndex 5, entry 0 is used.
   */
  private int getValidIndex() {
    int i = -1;
    if (languages.size() != 0) {
      if ((selectedIndex == -1) || (selectedIndex >= languages.size()))
        i = 0;
      else {
        i = this.selectedIndex;
      }
    }
    return i;
  }

  /**
   * The layout index is kept in prefs as a string under the lowercased name without parentheses
   * plus "layout", defaulting to "0". setKeyboardLayout writes the same key. A non-numeric stored
   * value throws NumberFormatException.
   */
  public final int getLayoutIndex() {
    String key = "" + ((LanguageInfo) languages.get(selectedIndex)).name.replaceAll("", "").replace("(", "").replace(")", "").toLowerCase() + "layout";
    return Integer.parseInt(prefs.getString(key, "0"));
  }

  /**
   * Returns an empty string when the stored index is past the end of the layout list. For example,
   * a stored 3 with two layouts gives "".
   */
  public final String getLayoutName()
  {
    String name = new String();
    int i = getLayoutIndex();
    if (i < ((LanguageInfo) languages.get(selectedIndex)).layouts.size())
      name = (String) ((LanguageInfo) languages.get(selectedIndex)).layouts
          .get(i);
    return name;
  }

  /**
   * Acts only when external storage is writable and the user has accepted uploads. The tdDir
   * folder under external storage is deleted before the transfer starts.
   */
  public final void uploadOnInstall(SharedPreferences prefs) {
    if ((isExternalMounted()) &&
        (prefs.getBoolean("noema.uploadlicenseaccepted", false))) {
      String externalRoot = Environment.getExternalStorageDirectory().toString();
      String tdPath = externalRoot + tdDir;
      File localFile = new File(tdPath);
      if ((localFile.exists()) && (localFile.isDirectory()))
        deleteRecursive(localFile);
      startCommunity();
    }
  }

  /**
   * Recreates the community object when cancelUpload has dropped it, so a transfer can start again
   * after a cancel.
   */
  public final void startCommunity()
  {
    if (community == null)
      community = new VelocityCommunity(context);
    if (community != null)
      community.startTransferWhenOnline();
  }

  /**
   * After this, getDaysSinceTransfer returns 0 until startCommunity builds a new object.
   */
  public final void cancelUpload() {
    if (community != null) {
      community.resetTransferState();
      community = null;
    }
  }

  public final int getDaysSinceTransfer() {
    int i = 0;
    if (community != null)
      i = community.getDaysSinceTransfer();
    return i;
  }

  /**
   * Return codes: 3 means no evaluation is stored and the device is offline; 1 means starting the
   * first ExpiryCheckTask threw, and the stored evaluation is removed; 2 means the stored
   * evaluation has 0 days left and the device is offline. 0 is returned in every other case, right
   * after starting any needed ExpiryCheckTask, without waiting for its outcome.
   */
  public static int checkLicense(SharedPreferences prefs, Context applicationContext) {
    String evaluation = prefs.getString("noema.evaluation", null);
    if (evaluation == null) {
      if (!isOnline(applicationContext)) {
        return 3;
      }
      try {
        new ExpiryCheckTask(prefs, applicationContext)
            .execute(new String[] { "setExpiryDate" });
      } catch (Exception e) {
        e.printStackTrace();
        prefs.edit().remove("noema.evaluation").commit();
        return 1;
      }
    } else {
      try {
        long daysLeft = parseDaysLeft(evaluation);
        if (daysLeft == 0L) {
          boolean online = isOnline(applicationContext);
          if (!online) {
            return 2;
          }
          new ExpiryCheckTask(prefs, applicationContext).execute(new String[] { "getDaysLeft" });
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return 0;
  }

  /**
   * Needs an active network that is both available and connected; a missing ConnectivityManager or
   * no active network gives false.
   */
  public static boolean isOnline(Context applicationContext) {
    boolean online = false;
    ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService("connectivity");
    if (connectivityManager != null) {
      NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
      if ((netInfo != null) && (netInfo.isAvailable()) && (netInfo.isConnected())) {
        online = true;
      }
    }
    return online;
  }


  /**
   * Stores index as the active language's layout choice and toasts the chosen layout name. For
   * Bulgarian it also stores the index under the keymap at that position and raises
   * noema.reloadvelocity. index is used in both the keymaps and the layouts list, so it must be
   * valid for both.
   */
  public final void setKeyboardLayout(int index)
  {
    String key = "" + ((LanguageInfo) languages.get(selectedIndex)).name
        .replaceAll("", "").replaceAll("\\(", "").replaceAll("\\)", "")
        .toLowerCase() + "layout";
    prefs.edit().putString(key, String.valueOf(index)).commit();

    LanguageInfo localLanguageInfo = (LanguageInfo) languages.get(selectedIndex);
    if (localLanguageInfo.name.toLowerCase().contains("bulgarian")) {
      prefs.edit().putString("" + (String) localLanguageInfo.keymaps.get(index) + ".kmpvalue", String.valueOf(index))
          .commit();
      prefs.edit().putBoolean("noema.reloadvelocity", true).commit();
    }
    String layoutName = ((String) ((LanguageInfo) languages.get(selectedIndex)).layouts
        .get(index)).toUpperCase();
    Toast.makeText(context, layoutName + " layout is selected", Toast.LENGTH_LONG).show();
  }

  /**
   * Exact, case-sensitive name match; when no name matches, -1 is passed to switchLanguage.
   */
  public final boolean setCurrentLanguage(String name)
  {
    for (int i = 0; i < languages.size(); i++) {
      if (((LanguageInfo) languages.get(i)).name.compareTo(name) != 0)
        continue;
      return switchLanguage(i);
    }
    return switchLanguage(-1);
  }

  /**
   * Choosing the index already selected only shows a toast and returns false. Otherwise
   * selectedIndex is set first, because saveIni and the prefs writes below all read the new
   * selection. The cached custom typeface is cleared and fontFileName recomputed. The active name,
   * first keymap and code go to prefs, and noema.reloadvelocity is raised.
   */
  public final boolean switchLanguage(int index) {
    boolean switched = true;
    if (index == this.selectedIndex) {
      Toast.makeText(
          this.context,
          ((LanguageInfo) this.languages.get(selectedIndex)).name
              + " "
              + this.context.getResources().getString(
                  com.evsalix.velocity.trial.R.string.change_language_succes), Toast.LENGTH_LONG).show();
      switched = false;
    } else {
      selectedIndex = index;

      if (hasFreeSpace())
        saveIni();
      VelocityIMETrial.customTypeface = null;
      updateActiveFile();
      prefs.edit().putString("noema.activecontext",
          ((LanguageInfo) languages.get(selectedIndex)).name.replaceAll("", "").toLowerCase())
          .commit();
      prefs.edit().putString("noema.activekeymap", (String) ((LanguageInfo) languages.get(selectedIndex)).keymaps.get(0)).commit();
      prefs.edit().putString("noema.activecontextcode", getActiveEntry()).commit();

      prefs.edit().putBoolean("noema.reloadvelocity", true).commit();
      Toast.makeText(context, ((LanguageInfo) languages.get(selectedIndex)).name + " " +
          context.getResources().getString(com.evsalix.velocity.trial.R.string.change_language_succes), Toast.LENGTH_LONG).show();
    }
    return switched;
  }

  /**
   * The mode changes in memory even when the data partition is full; it is then simply not written
   * to the ini.
   */
  public final void setSpellcheck(boolean enabled)
  {
    spellCheckMode = enabled;
    if(hasFreeSpace())
      saveIni();
  }

  /**
   * Refuses to remove the active language and shows an error toast instead. Otherwise it deletes
   * the language folder and list entry, shifting selectedIndex down when an earlier entry goes. It
   * rewrites the ini without that block and clears the fontenabled and layout prefs. A name that
   * is not in the list reaches languages.remove(-1), which throws before the ini is touched.
   */
  public final boolean removeLanguage(String name)
  {
    String contextName = name.replaceAll("", "").toLowerCase();
    if (name.compareTo(((LanguageInfo) languages.get(selectedIndex)).name) != 0) {
      deleteRecursive(new File(dataDirectory + contextName));

      int index = 0;
      boolean found = false;
      Iterator localIterator = languages.iterator();
      while (localIterator.hasNext()) {
        if (name.compareTo(((LanguageInfo) localIterator
            .next()).name) == 0) {
          found = true;
          break;
        }
        index++;
      }
      if (!found)
        index = -1;
      languages.remove(index);
      if (index < selectedIndex)
        selectedIndex -= 1;
      try {
        BufferedReader localBufferedReader = new BufferedReader(new FileReader(iniPath), 8192);
        if (!(localBufferedReader.ready()))
          throw new IOException();
        String content = new String();
        int skip = 0;
        while (true) {
          String line = localBufferedReader.readLine();
          if (line == null)
            break;
          // Headers are dropped and rebuilt: each kept Name line is written with a fresh [Context]
          // line before it. Lines before the first Name line (ActiveContext, Location and so on)
          // are kept because skip starts at 0.
          if (line.contains("[Context]"))
            continue;
          if (line.contains("Name=")) {
            String[] keyValue = line.split("=");
            // The block is dropped when the Name value equals the lowercased argument. Every line
            // after that Name line is skipped until the next Name line.
            if (keyValue[1].compareTo(contextName) == 0)
              skip = 1;
            else {
              content = content + "[Context]\n" + line + "\n";
              skip = 0;
            }
          } else if (skip == 0) {
            content = content + line + "\n";
          }
        }
        localBufferedReader.close();
        PrintWriter localPrintWriter = new PrintWriter(new FileWriter(iniPath, false));
        String trimmed = content.trim();
        localPrintWriter.write(trimmed + "\n");
        localPrintWriter.flush();
        localPrintWriter.close();

        String langKey = contextName.replace("(", "").replace(")", "");
        prefs.edit().remove("" + langKey + "fontenabled").commit();
        prefs.edit().remove("" + langKey + "layout").commit();

        Toast.makeText(
            this.context,
            name + " "
                + this.context.getResources().getString(com.evsalix.velocity.trial.R.string.del_language_success), Toast.LENGTH_LONG)
            .show();
        return true;
      } catch (Exception localException) {
        localException.printStackTrace();
        return false;
      }
    }
    Toast.makeText(
        this.context,
        name + " "
            + this.context.getResources().getString(com.evsalix.velocity.trial.R.string.error_del_current_language), Toast.LENGTH_LONG)
        .show();
    return false;
  }

  /**
   * Takes the same list and ini removal path as removeLanguage, but the folder and prefs stay, the
   * active language is not protected and no toast is shown. Names are compared lowercased on both
   * sides. An unknown name makes languages.remove(-1) throw outside the try.
   */
  public final boolean unloadLanguage(String name)
  {
    String contextName = name.replaceAll("", "").toLowerCase();

    int index = 0;
    boolean found = false;
    Iterator localIterator = languages.iterator();
    while (localIterator.hasNext()) {
      if (contextName.compareTo(((LanguageInfo) localIterator.next()).name
          .replaceAll("", "").toLowerCase()) == 0) {
        found = true;
        break;
      }
      index++;
    }
    if (!found)
      index = -1;
    languages.remove(index);
    if (index < selectedIndex)
      selectedIndex -= 1;
    try {
      BufferedReader localBufferedReader = new BufferedReader(new FileReader(iniPath), 8192);
      if (!(localBufferedReader.ready()))
        throw new IOException();
      String content = new String();
      int skip = 0;
      while (true) {
        String line = localBufferedReader.readLine();
        if (line == null)
          break;
        if (line.contains("[Context]"))
          continue;
        if (line.contains("Name=")) {
          String[] keyValue = line.split("=");
          if (keyValue[1].compareTo(contextName) == 0)
            skip = 1;
          else {
            content = content + "[Context]\n" + line + "\n";
            skip = 0;
          }
        } else if (skip == 0) {
          content = content + line + "\n";
        }
      }
      localBufferedReader.close();
      PrintWriter localPrintWriter = new PrintWriter(new FileWriter(iniPath, false));
      String trimmed = content.trim();
      localPrintWriter.write(trimmed + "\n");
      localPrintWriter.flush();
      localPrintWriter.close();
      return true;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }return false;
  }

  /**
   * Creates the whole destination path, then copies recursively with the action text choosing the
   * filter. An exception becomes the returned message, and a missing source gives a fixed message
   * without copying anything.
   */
  public final String copyLanguageFiles(String sourcePath, String destPath,
      String action) {
    String message = null;
    File localSource = new File(sourcePath);
    File localDest = new File(destPath);
    if ((localSource.exists())) {
      try {
        localDest.mkdirs();
        copyRecursive(localSource, localDest, action);
        message = "Files Copied - success";
      }
      catch (Exception localException) {
        message = localException.toString();
      }
    }
    else {
      message = "There are no files to Copy";
    }
    return message;
  }

  /**
   * Copies a file or a filtered directory tree. An action containing "Creating backup" selects the
   * backup filter, which includes .ini files, names containing "pref" and folders named after
   * loaded languages. Any other action restores: Velocity.ini is skipped, .ini base names are
   * collected, and after copying, installLanguage runs for each collected name not already loaded.
   * fileNames is rebuilt from languages on every recursive call.
   */
  private void copyRecursive(File source, File dest, String action) throws IOException {
    ArrayList fileNames = new ArrayList();
    ArrayList iniNames = new ArrayList();

    Iterator localIterator2 = languages.iterator();
    while (true) {
      if (!localIterator2.hasNext())
        break;
      LanguageInfo localLanguageInfo = (LanguageInfo) localIterator2.next();
      fileNames.add(localLanguageInfo.name.replaceAll("", "").toLowerCase());
    }

    int j;
    if (!source.isDirectory()) {
      if (!dest.exists())
        dest.createNewFile();


      InputStream localInputStream = new FileInputStream(source);
      OutputStream localOutputStream = new FileOutputStream(dest);
      byte[] buffer = new byte[1024];
      while (true) {
        int count = localInputStream.read(buffer);
        if (count <= 0)
          break;
        localOutputStream.write(buffer, 0, count);
      }
      localOutputStream.flush();
      localInputStream.close();
      localOutputStream.close();
    } else {
      if (!dest.exists())
        dest.mkdirs();


      String[] files = source.list();
      if (files != null){
        for (j = 0; j < files.length; j++) {
          if (action.contains("Creating backup")){

            if( ( files[j].endsWith(".ini") || files[j].endsWith("") ||
                files[j].endsWith("") ||files[j].endsWith("") ||
                files[j].endsWith("") || files[j].endsWith("") ||
                files[j].contains("pref") || files[j].endsWith("") ||
                fileNames.contains(files[j]) || files[j].contains("")
                ) || files[j].contains("")) {
              copyRecursive(new File(source, files[j]), new File(dest, files[j]), action);
            }
          } else {
            // In restore mode, whether a name is a directory is tested on the same name under
            // external storage plus imeDir, not on source; directories named with "pref" are
            // excluded.
            String db_path = Environment.getExternalStorageDirectory().toString();
            db_path = db_path + imeDir;
            File c = new File(db_path + files[j]);

            if (!files[j].equalsIgnoreCase("Velocity.ini")){
              if (files[j].endsWith(".ini")){
                iniNames.add(files[j].substring(0, files[j].indexOf(".")));
              }
              if( ( files[j].endsWith(".ini") || files[j].endsWith("") ||
                  files[j].endsWith("") ||files[j].endsWith("") ||
                  files[j].endsWith("") || files[j].endsWith("") ||
                  files[j].endsWith("")
                  ) || files[j].contains("") ||
                  (c.isDirectory() && (!files[j].contains("pref")))) {
                copyRecursive(new File(source, files[j]), new File(dest, files[j]), action);
              }
            }
          }
        }
      }
    }

    for (j = 0; j < iniNames.size(); j++) {
      if (fileNames.contains(iniNames.get(j)))
        continue;
      // installLanguage reads dataDirectory/<name>/<name><iniExtension>, so a restored ini only
      // registers when such a copy exists under dataDirectory.
      installLanguage((String) iniNames.get(j));
    }
  }

  /**
   * Copies source to dest recursively, creating one directory level at a time with mkdir. Names
   * ending in .css, .html or .png, and the other excluded patterns, are skipped with whatever is
   * under them.
   */
  private static void copyDirectory(File source, File dest)
      throws IOException {
    if (!source.isDirectory()) {
      if (!dest.exists())
        dest.createNewFile();
      InputStream localInputStream = new FileInputStream(source);
      OutputStream localOutputStream = new FileOutputStream(dest);
      byte[] buffer = new byte[1024];
      while (true) {
        int count = localInputStream.read(buffer);
        if (count <= 0)
          break;
        localOutputStream.write(buffer, 0, count);
      }
      localOutputStream.flush();
      localInputStream.close();
      localOutputStream.close();
    } else {
      if (!dest.exists())
        dest.mkdir();
      String[] names = source.list();
      if (names != null)
        for (int i = 0; i < names.length; i++) {
          if (((names[i].contains("lib")) && (names[i].endsWith(""))) ||
              (names[i].endsWith("")) || (names[i].endsWith(".css")) 
              || (names[i].endsWith(".html")) || (names[i].endsWith(".png")) 
              )
            continue;
          AppSettings.copyDirectory(new File(source, names[i]), new File(dest, names[i]));
        }
    }
  }

  /**
   * Copies the data directory to trialExternalDir on external storage and returns a success
   * message or the exception text.
   */
  public static String copyToSdCard() {
    String db_path = Environment.getExternalStorageDirectory().toString();
    db_path = db_path + trialExternalDir;
    File dest = new File(db_path);
    File source = new File(dataDirectory);

    String message = null;
    try {
      dest.mkdirs();
      copyDirectory(source, dest);
      message = "Copied to SDCard - success";
    }
    catch (Exception e) {
      message = e.toString();
    }
    return message;
  }

  /**
   * Preference values are stored encrypted, and the default "false" marks an absent key. A stored
   * value decrypting to "success" or "true", in any case, gives true. A decryption failure shows a
   * toast and returns false.
   */
  public static boolean readBooleanPreference(String key, Context applicationContext, SharedPreferences prefs) {
    boolean bl = false;
    String encrypted = prefs.getString(key, "false");
    if (!encrypted.equals("false")) {
      try {
        String localDecrypt = ImeSwitchHelper.decrypt(
            applicationContext.getResources().getString(com.evsalix.velocity.trial.R.string.noema123), encrypted);
        if (localDecrypt.equalsIgnoreCase("success") || localDecrypt.equalsIgnoreCase("true"))
          bl = true;
      } catch (Exception localException) {
        Toast.makeText(applicationContext, "Error in getting License Value", 1).show();
      }
    }
    return bl;
  }

  /**
   * When encryption fails the key is removed, so a stale encrypted value never stays behind under
   * prefKey.
   */
  public static void savePreference(String cryptoKey, String prefKey, String value, SharedPreferences prefs)
  {
    String str2 = null;
    try {
      str2 = ImeSwitchHelper.encrypt(cryptoKey, value);
    } catch (Exception localException) {
      prefs.edit().remove(prefKey).commit();
    }
    if (str2 != null)
      prefs.edit().putString(prefKey, str2).commit();
  }
  
  /**
   * Scales the key_height dimension and rounds to the nearest pixel. For example, a 48 px base at
   * scale 1.1 gives 52.8, returned as 53.
   */
  public static int getKeyHeight(SharedPreferences prefs, Resources resources) {
    int defaultHeight = (int) Math.round(getKeyScale(prefs) * resources.getDimension(com.evsalix.velocity.trial.R.dimen.key_height));
    return defaultHeight;
  }

  /**
   * Maps the stored size setting to a multiplier: 0 gives 0.9, 1 (the default) 1.0, 2 gives 1.1
   * and 3 gives 1.2. Any other value keeps 1.0.
   */
  public static double getKeyScale(SharedPreferences prefs) {
    double keyScale = 1.0;
    switch (prefs.getInt(PrefKeys.keyboardSizeKey, 1))
    {
      case 0:
        keyScale = .9;
        break;
      case 1:
        keyScale = 1.0;
        break;
      case 2:
        keyScale = 1.1;
        break;
      case 3:
        keyScale = 1.2;
      default:
    }

    return keyScale;
  }


}
