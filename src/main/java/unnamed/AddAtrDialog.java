/*
 * Dialog that adds or edits one short-form/long-form pair in the list behind the given
 * ArrayAdapter. The index field decides which. The first constructor sets index to the adapter's
 * count, so saving appends. The second sets it to an existing position and prefills both fields,
 * so saving replaces that entry. onClick checks the trimmed text and, on failure, shows an error
 * beside the field and keeps the dialog open; otherwise it deletes the old pair, writes the new
 * one with writeToAtrFile, adds it to the adapter and dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evsalix.velocity.trial.ATRActivity;
import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityJNI;

public final class AddAtrDialog extends Dialog implements View.OnClickListener
{
    private ATRActivity activity;
    private EditText shortFormEdit;
    private EditText longFormEdit;
    private TextView shortFormError;
    private TextView longFormError;
    private Button okButton;
    private Button cancelButton;
    /**
     * Position of the entry that saving replaces; a value equal to the adapter's count means a new
     * entry. It is also skipped in the duplicate check, so an edited entry may keep its own short
     * form.
     */
    private int index = 0;
	/**
	 * Characters not allowed in a short form, read from resources on the first OK click and reused
	 * afterwards.
	 */
	private String wordSeparators;
	private ArrayAdapter adapter;
	
    public AddAtrDialog(ATRActivity activity, Context context, ArrayAdapter adapter)
    {
        super(context);
        this.activity = activity;
		this.adapter = adapter;
        // With 5 entries index becomes 5; since 5 is not below the count, saving removes nothing
        // and only appends.
        index = this.adapter.getCount();
        initViews();
    }

    public AddAtrDialog(ATRActivity activity, Context context, ArrayAdapter adapter, String shortForm, String longForm, int position)
    {
        super(context);
        this.activity = activity;
        // position must be a valid adapter index, because saving reads and removes the item there.
        index = position;
		this.adapter = adapter;
        initViews();
        // Set after initViews, because the edit fields exist only once the layout is inflated.
        shortFormEdit.setText(shortForm);
        longFormEdit.setText(longForm);
    }

    private void initViews()
    {
        // Must come before setContentView, since a window feature can't be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = getLayoutInflater().inflate(R.layout.addatr_dlg, null);
        shortFormEdit = (EditText)view.findViewById(R.id.addatr_edtshortform);
        longFormEdit = (EditText)view.findViewById(R.id.addatr_edtlongform);
        
        // The edit fields keep the default font unless the activity holds a typeface.
        if (activity.typeface != null) { 
        	shortFormEdit.setTypeface(activity.typeface);
        	longFormEdit.setTypeface(activity.typeface);
        }
        shortFormError = (TextView)view.findViewById(R.id.addatr_shortformerror);
        longFormError = (TextView)view.findViewById(R.id.addatr_longformerror);
        okButton = (Button)view.findViewById(R.id.addatr_btnok);
        okButton.setOnClickListener(this);
        cancelButton = (Button)view.findViewById(R.id.addatr_btncancel);
        cancelButton.setOnClickListener(this);
        setCanceledOnTouchOutside(true);
        setContentView(view);
    }

    public final void onClick(View view)
    {
        switch (view.getId()) {
        case R.id.addatr_btnok:
        {
        Resources resources = activity.getResources();
        if(wordSeparators == null)
            wordSeparators = resources.getString(R.string.word_separators);
        String longForm;
        String shortForm;
        String shortFormTemp; 
        String longFormTemp;
        String keyMap;
        boolean isKorean = false;
        
        shortForm = shortFormEdit.getText().toString().trim();
        longForm = longFormEdit.getText().toString().trim();
        
        // Input as typed; saved instead of the converted text for the Korean keymap
        shortFormTemp = shortForm;
        longFormTemp = longForm;

        // Korean is detected only from the stored active keymap; with no keymap saved, the text is
        // checked as typed.
        keyMap = ATRActivity.getPrefs(activity).getString("noema.activekeymap", null);
        
        if (keyMap != null) {
	        isKorean = keyMap.equalsIgnoreCase("androidkorean");
	        if (isKorean) {
	        	// The length and separator checks below apply to this converted text, while the
	        	// duplicate check and the saved pair use the typed text kept above.
	        	shortForm = KoreanJamoHelper.toJamoLower(shortForm);
	        	longForm = KoreanJamoHelper.toJamoLower(longForm);
	        }
        }
        // A short form needs at least two characters; one letter shows the error, moves focus back
        // and keeps the dialog open.
        if(shortForm == null || shortForm.length() < 2) {
        	shortFormError.setText(activity.getResources().getString(R.string.addatr_error_insufficientchars_shortform));
            shortFormError.setVisibility(View.VISIBLE);
            shortFormEdit.requestFocus();
            return;
        }
        shortFormError.setVisibility(View.GONE);
        // The long form must be strictly longer than the short form, e.g. "brb" needs a long form
        // of at least 4 characters.
        if(longForm == null || longForm.length() <= shortForm.length()) {
            longFormError.setText(activity.getResources().getString(R.string.addatr_error_insufficientchars_longform));
            longFormError.setVisibility(View.VISIBLE);
            longFormEdit.requestFocus();
            return;
        }
        longFormError.setVisibility(View.GONE);
        // Any character found in wordSeparators rejects the short form. The else branch hides the
        // error again for each accepted character, so the error stays visible only when the loop
        // returns.
        for(int i = 0; i < shortForm.length(); ++i)
            if(wordSeparators.contains(String.valueOf(shortForm.charAt(i)))) {
                shortFormError.setText(activity.getResources().getString(R.string.addatr_error_symbols));
                shortFormError.setVisibility(View.VISIBLE);
                return;
            } else {
            	shortFormError.setVisibility(View.GONE);
            }

        // compareTo is case-sensitive, so "Brb" and "brb" count as different short forms; the
        // entry at index is never compared with itself.
        int count = adapter.getCount();
        for(int i = 0; i < count; i++)
            if(((AtrEntry)adapter.getItem(i)).shortForm.compareTo(shortFormTemp) == 0 && i != index) {
                shortFormError.setText(activity.getResources().getString(R.string.addatr_error_shortcutexists));
                shortFormError.setVisibility(View.VISIBLE);
                return;
            } else {
            	shortFormError.setVisibility(View.GONE);
            } 
        // When editing, the old pair is captured, removed from the adapter and deleted from the
        // store before the new one is written. An unchanged short form is therefore replaced
        // rather than duplicated.
        if(index < adapter.getCount()) {
            AtrEntry entry = (AtrEntry)adapter.getItem(index);
            adapter.remove(adapter.getItem(index));
            VelocityJNI.deleteOneAtrValue(entry.shortForm, entry.longForm);
        }
        
        // For the Korean keymap the typed text, not the jamo form, is stored and shown.
        if (!isKorean) {
        	VelocityJNI.writeToAtrFile(shortForm, longForm);
        	adapter.add(new AtrEntry(shortForm, longForm));
        } else {
        	VelocityJNI.writeToAtrFile(shortFormTemp, longFormTemp);
        	adapter.add(new AtrEntry(shortFormTemp, longFormTemp));
        }
        dismiss();
        break;
        }
        case R.id.addatr_btncancel:
            dismiss();
            break;
        default:
            break;
        }
    }
}
