/*
 * Dialog click listener that hands ActivityHelper.a the stored helper and the string at the
 * clicked index; the index must lie within the choices array.
 */
package unnamed;

import android.content.DialogInterface;

import com.google.android.voiceime.ActivityHelper;

public final class ChoiceClickListener implements DialogInterface.OnClickListener
{
    private ActivityHelper helper;
    private final String[] choices;

    public ChoiceClickListener(ActivityHelper helper, String[] choices)
    {
        this.helper = helper;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        ActivityHelper.a(helper, choices[which]);
    }
}
