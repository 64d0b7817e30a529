/*
 * Wraps an input connection so that composing text can be set with the theme's candidate text
 * styling applied, and counts nested batch edits. setStyledComposingText reads the styled theme
 * value at android.R.attr.candidatesTextStyleSpans and spreads its spans over the whole new text
 * as composing spans. It then passes the text to the wrapped connection. The other overrides only
 * forward their calls.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public final class ComposingInputConnection extends InputConnectionWrapper {
    /**
     * Nesting depth of batch edits; it is raised or lowered before each begin or end call is
     * forwarded.
     */
    private int batchEditDepth = 0;
    public ComposingInputConnection(InputConnection target) {
        // Passing true makes the wrapper mutable, so its target can be swapped later with
        // setTarget.
        super(target, true);
    }

    @Override
    public final boolean beginBatchEdit(){
        batchEditDepth++;
        return super.beginBatchEdit();
    }

    @Override
    public final boolean endBatchEdit(){
        batchEditDepth--;
        return super.endBatchEdit();
    }

    public final boolean setStyledComposingText(final Context ctx,SpannableString text) {

        Object[] spans = null;
        // With no context, or a theme value that is missing or not Spanned, spans stays null and
        // the text is sent without styling.
        if(ctx!=null)
        {
            TypedArray a = ctx.getTheme().obtainStyledAttributes(new int[] {android.R.attr.candidatesTextStyleSpans});
            CharSequence style = a.getText(0);
            a.recycle();
            if(style != null){
                if(style instanceof Spanned){
                    spans = ((Spanned) style).getSpans(0, style.length(), Object.class);
                }
            }
        }

        if (spans != null)
            for(int i = 0; i < spans.length; i++){
                // SPAN_COMPOSING ties the styling to the composing region, and EXCLUSIVE_EXCLUSIVE
                // keeps it from spreading onto text typed at either end.
                text.setSpan(spans[i], 0, text.length(), Spannable.SPAN_COMPOSING | Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        // A new cursor position of 1 puts the cursor just after the composing text.
        return super.setComposingText(text,1);
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {

        return super.deleteSurroundingText(beforeLength, afterLength);
    }
    @Override
    public final boolean finishComposingText() {

        return super.finishComposingText();
    }
    @Override
    public final boolean setComposingRegion(int start, int end) {

        return super.setComposingRegion(start, end);
    }
}
