/*
 * Shows and edits the active context's list of atr entries, each a short form paired with a long
 * form. The entries live in the native layer reached through VelocityJNI. reloadAtrs copies them
 * into an AtrListAdapter backed by the items list, and the add, edit and delete dialogs and the
 * static helpers change both that native store and the adapter. A private SharedPreferences file
 * holds the on/off flag, the active context, the active keymap and a per-context font switch, and
 * a change of the active context reloads both the list and the font. applyKeymapTypeface picks a
 * row typeface from the active keymap through a lazily built ordinal table.
 */
package com.evsalix.velocity.trial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import unnamed.AddAtrDialog;
import unnamed.AppSettings;
import unnamed.AtrEntry;
import unnamed.AtrListAdapter;
import unnamed.DeleteAtrDialog;
import unnamed.EntryComparator;
import unnamed.KeyboardLayout;

public class ATRActivity extends Activity
    implements SharedPreferences.OnSharedPreferenceChangeListener,
    View.OnClickListener,AdapterView.OnItemClickListener,
    CompoundButton.OnCheckedChangeListener
{
    /**
     * Cache for the table built by keymapIndexes(), indexed by KeyboardLayout ordinal; it stays
     * null until the first call and is never rebuilt after that.
     */
    private static int[] keymapIndexes;
    private ListView listView; 
    private AtrListAdapter adapter;
    private SharedPreferences prefs;
    private AddAtrDialog editDialog =null;
    private DeleteAtrDialog deleteDialog = null;
    private Activity activity;
    /**
     * Set by applyFont to either the context's font file or Typeface.DEFAULT, and read by
     * applyKeymapTypeface for the script layouts it lists.
     */
    public Typeface typeface = null;
    private ImageView addButton;
    private ImageView deleteAllButton;
    private CheckBox activeCheckBox;
    /**
     * Backing list handed to the adapter, so adapter.clear, add and remove change this same list.
     */
    private ArrayList items;
    private boolean customTitleBar;
    


    /**
     * These static accessors give code that holds an ATRActivity reference access to its private
     * adapter and preferences.
     */
    public static AtrListAdapter getAdapter(ATRActivity activity)
    {
        return activity.adapter;
    }
    
    public static SharedPreferences getPrefs(ATRActivity activity)
    {
        return activity.prefs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = this;
        LayoutInflater inflater = this.getLayoutInflater();
        View mainlayout = inflater.inflate(R.layout.atr_mainscreen, null);
        // The activity registers itself as the listener, and onDestroy unregisters it, so the
        // listener is active for the whole lifetime of the screen.
        prefs = getSharedPreferences("noema2", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);

        activeCheckBox = (CheckBox) mainlayout.findViewById(R.id.atr_checkbox);
        // The checkbox starts from the stored flag, and its listener is attached only afterwards,
        // so this initial setChecked does not write the preference back.
        activeCheckBox.setChecked(prefs.getBoolean("noema.atrstatus", false));
        activeCheckBox.setOnCheckedChangeListener(this);

        items = new ArrayList();
        adapter = new AtrListAdapter(this,this,items);    
        
        listView = (ListView) mainlayout.findViewById(R.id.atr_listview);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);        

        addButton = (ImageView) mainlayout.findViewById(R.id.atr_btnadd);
        addButton.setOnClickListener(this);

        deleteAllButton = (ImageView) mainlayout.findViewById(R.id.atr_btndelall);
        deleteAllButton.setOnClickListener(this);

        reloadAtrs();
        applyFont();

        // requestWindowFeature has to be called before setContentView, and setFeatureInt after it.
        // If the custom title is refused, the title views are not filled in.
        customTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(mainlayout);
        String titleText = getText(R.string.add_atr).toString();
        if (customTitleBar)
        {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
            ((ImageView) this.findViewById(R.id.titlebar_image)).setImageResource(R.drawable.velocity_icon);
            ((TextView)   this.findViewById(R.id.titlebar_text)).setText(titleText);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) 
        {
            // The add and delete buttons are tinted when a dialog opens. When the window gets
            // focus back, which happens after the dialog closes, the tint is removed.
            addButton.clearColorFilter();
            deleteAllButton.clearColorFilter();
        }
    }

    private void reloadAtrs()
    {
        try
        {
            // Clearing first means that a missing active context, or a failed native load, leaves
            // the list empty and not holding the previous context's entries.
            adapter.clear();
            
            String activeatr = prefs.getString("noema.activecontext", null);        
            if (activeatr != null)
            {
                // The folder is the data directory plus the context name and a slash; for example,
                // the context "tamil" reads from dataDirectory + "tamil/".
                final String atrfolder = AppSettings.dataDirectory + activeatr + "/";
                if (VelocityJNI.loadAtrValues(atrfolder, activeatr)) {
                    String[] atrKeys = VelocityJNI.getAllAtrkeys();
                    String[] atrValues = VelocityJNI.getAllAtrValues();
                    // Keys and values are paired by index, so the values array must be at least as
                    // long as the keys array.
                    for (int i = 0; i < atrKeys.length; i++) {
                        AtrEntry entry = new AtrEntry(atrKeys[i], atrValues[i]);
                        adapter.add(entry);
                    }
                }
            }

            if (adapter.getCount() > 0)
            {
                adapter.sort(new EntryComparator());
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the entry at the given adapter position from the native store first and then from
     * the list. The position must be a valid adapter index.
     */
    public static void deleteAtr(ATRActivity activity,int position)
    {
        AtrEntry item = (AtrEntry) activity.adapter.getItem(position);                        
        VelocityJNI.deleteOneAtrValue(item.shortForm, item.longForm);
        activity.adapter.remove(item);
    }

    public static void deleteAllAtr(ATRActivity activity)
    {
        VelocityJNI.deleteAllAtr();
        activity.adapter.clear();
    }

    private void applyFont()
    {
        String activeatr= VelocityIMETrial.getAppSettings(getApplicationContext()).getActiveName();
        // The key is the language name with whitespace and parentheses removed and lowercased. For
        // example, "Tamil (IN)" becomes "tamilin".
        String activeatrkey = activeatr.replaceAll("\\s", "").replace("(", "").replace(")", "").toLowerCase();
        // Unlike reloadAtrs, which reads the noema.activecontext preference, the font folder comes
        // from the app settings' active name after key normalisation.
        String fontpath = AppSettings.dataDirectory +activeatrkey+"/" +AppSettings.fontFileName ;
        
        boolean fontexists = false;
        File fontfile = new File(fontpath);            
        if (fontfile.exists())
        {
            fontexists = true;
        }
        
        // For the example key "tamilin", the switch is the boolean "noema.tamilinfontenabled", and
        // it defaults to off.
        String fontenabledkey = "noema."+activeatrkey+"fontenabled";
        boolean fontenabled = prefs.getBoolean(fontenabledkey, false);
        
        if (fontexists && fontenabled)
        {
            // If the font file cannot be loaded, the code falls through to Typeface.DEFAULT, so
            // after this method typeface is never null.
            try
            {
                typeface = Typeface.createFromFile(fontfile);                
                return;
            }
            catch(Exception e)
            {
            }
        }
        typeface = Typeface.DEFAULT;
    }

    /**
     * Builds, once, a table from each KeyboardLayout ordinal to a fixed script number. Layouts
     * that are not listed keep 0 and fall to the default case in applyKeymapTypeface.
     */
    private static int[] keymapIndexes()
    {
        if (keymapIndexes != null)
        {
            return keymapIndexes;
        }
        else
        {
            int[] values = new int[KeyboardLayout.values().length];
            // Each assignment is guarded on its own, so a constant that is absent from
            // KeyboardLayout at run time leaves its slot at 0 and does not stop the rest of the
            // table from being filled.
            try
            {
            values[KeyboardLayout.androiddevanagari.ordinal()] = 3;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androiddevanew.ordinal()] = 4;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidbengali.ordinal()] = 2;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidgurmukhi.ordinal()] = 7;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidgujarati.ordinal()] = 6;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androiduzbek.ordinal()] = 18;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidarabic.ordinal()] = 1;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidurdu.ordinal()] = 15;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidukrainian.ordinal()] = 17;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidtelugu.ordinal()] = 14;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidtamil.ordinal()] = 13;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidrussian.ordinal()] = 16;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidodia.ordinal()] = 12;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidmalayalam.ordinal()] = 11;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidlatinqwerty.ordinal()] = 10;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidkorean.ordinal()] = 9;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidkannada.ordinal()] = 8;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidgreek.ordinal()] = 5;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidbulgarianstd.ordinal()] = 20;
            }
            catch(NoSuchFieldError e)
            {
            }
            try
            {
            values[KeyboardLayout.androidbulgarianph.ordinal()] = 19;
            }
            catch(NoSuchFieldError e)
            {
            }
            keymapIndexes = values;
            return keymapIndexes;
        }
    }
    
    /**
     * Sets the row font from the active keymap. For example, "AndroidTamil" is lowercased to
     * androidtamil, which maps to 13, so the activity's typeface is used. androidrussian maps to
     * 16 and so gets Typeface.DEFAULT.
     */
    public static void applyKeymapTypeface(ATRActivity activity,TextView textview)
    {
        
        String keymapName = activity.prefs.getString("noema.activekeymap", null);
        if (keymapName != null)
        {
            // valueOf throws IllegalArgumentException if the lowercased name matches no
            // KeyboardLayout constant.
            KeyboardLayout keymap = KeyboardLayout.valueOf(keymapName.toLowerCase());               
            switch (keymapIndexes()[keymap.ordinal()])
            {
                case 2: //bengali
                case 3: //devanagari
                case 6: //gujarati
                case 7: //gurmukhi
                case 8: //kannada
                case 9: // korean 
                case 11: //malayalam
                case 12: //odia
                case 13: //tamil 
                case 14: //telugu
                    if (activity.typeface != null)
                        textview.setTypeface(activity.typeface);
                    else
                    {
                        textview.setTypeface(Typeface.DEFAULT);
                    }
                    break;
                default:
                    textview.setTypeface(Typeface.DEFAULT);
                    break;                
            }
        }
        else
        {
            textview.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering here stops preference changes from reaching an activity that is being
        // destroyed.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        items.clear();
        adapter.clear();
        if (typeface != null)
        {
            typeface = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view)
    {
        final int viewId = view.getId();
        switch(viewId)
        {
            // Delete-all passes -1 to the delete dialog, whereas row deletions through
            // openAtrDialog pass a list position.
            case R.id.atr_btndelall:
                deleteAllButton.setColorFilter(0xffffa200, PorterDuff.Mode.MULTIPLY);
                showAtrDialog(-1);
                break;
                
            case R.id.atr_btnadd:
                // Adding an entry turns the feature on if it is off. Checking the box then fires
                // onCheckedChanged, which writes the same true value again.
                if (!prefs.getBoolean("noema.atrstatus", false))
                {
                    prefs.edit().putBoolean("noema.atrstatus", true).commit();
                    activeCheckBox.setChecked(true);
                }
                addButton.setColorFilter(0xffffa200, PorterDuff.Mode.MULTIPLY);
                // Each press creates a new add dialog, and editDialog keeps only the most recent
                // one, which is the one dismissed when the context changes.
                editDialog = new AddAtrDialog(this,activity,adapter);
                editDialog.show();                
                break;
                
            default:
                break;
        }        
    }

    public static void openAtrDialog(ATRActivity activity,int actionPosition)
    {
        activity.showAtrDialog(actionPosition);
    }
    
    /**
     * A single DeleteAtrDialog is created lazily and reused, and its message is updated for the
     * given position before each show.
     */
    private void showAtrDialog(int pos)
    {
        if (deleteDialog == null)
        {
            deleteDialog = new DeleteAtrDialog(this,activity);
        }
        DeleteAtrDialog.updateMessage(deleteDialog, pos);
        deleteDialog.show();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) 
    {
        AtrEntry entry = (AtrEntry) adapter.getItem(position);
        // Opens the edit dialog prefilled with the tapped entry and its position, so that the
        // dialog can act on that row of the adapter.
        editDialog = new AddAtrDialog(ATRActivity.this, activity, adapter, entry.shortForm, entry.longForm, position);
        editDialog.show();        
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) 
    {
        // commit writes the flag synchronously, before the method returns.
        prefs.edit().putBoolean("noema.atrstatus", isChecked).commit();
        buttonView.setChecked(isChecked);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,String key) 
    {
        // Only a change of active context matters here. The atrstatus writes made by this screen
        // also arrive here and are ignored.
        if (key.equals("noema.activecontext"))
        {
            // The open edit dialog holds a row position in the old list, so it is closed before
            // the list is rebuilt for the new context.
            if (editDialog != null)
            {
                editDialog.dismiss();
            }            
            reloadAtrs();
            applyFont();
        }
    }
    
}
