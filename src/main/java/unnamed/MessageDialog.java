/*
 * Builds a titleless dialog from the settings_alertdialog layout with a title, a message, accept
 * and cancel buttons and a checkbox. The layout is inflated in the constructor, so every setter
 * can be used before the dialog is shown; onCreate only installs the view. One OnClickListener
 * receives clicks from all three controls, and the setters store a DialogId as each control's tag,
 * so a click can be matched to its purpose. Visibility setters use GONE, so hidden controls take
 * no layout space. The dialog is cancelable and closes on a touch outside it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsalix.velocity.trial.R;

/**
 * Alert dialog with a title, a message, accept and cancel buttons and a checkbox.
 */
public final class MessageDialog extends Dialog
{
    public TextView messageView;
    private TextView titleView;
    private CheckBox checkBox;
    private Button acceptButton, cancelButton;
    private View contentView;

    public MessageDialog(Context context, View.OnClickListener handler)
    {
        super(context);
        setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        // A transparent decor background leaves only the inflated layout's own background visible.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        // Inflated with no parent, so the layout is not attached until onCreate calls
        // setContentView.
        contentView = getLayoutInflater().inflate(R.layout.settings_alertdialog, null);
        titleView = (TextView) contentView.findViewById(R.id.alertdialog_title);
        messageView = (TextView) contentView.findViewById(R.id.alertdialog_message);
        acceptButton = (Button) contentView.findViewById(R.id.alertdialog_acceptbutton);
        acceptButton.setOnClickListener(handler);
        cancelButton = (Button) contentView.findViewById(R.id.alertdialog_cancelbutton);
        cancelButton.setOnClickListener(handler);
        checkBox = (CheckBox) contentView.findViewById(R.id.alertdialog_checkbox);
        checkBox.setOnClickListener(handler);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets the view built in the constructor, keeping any text, tags and visibility applied
        // before showing.
        setContentView(contentView);
    }

    public final void setTitleText(String title)
    {
        titleView.setText(title);
    }

    public final void setMessage(String message)
    {
        messageView.setText(message);
    }

    public final void setAcceptVisible(boolean isVisible)
    {
        acceptButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public final void setCancelVisible(boolean isVisible)
    {
        cancelButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public final void setCheckBoxVisible(boolean isVisible)
    {
        checkBox.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public final void setAcceptButton(String label, DialogId id)
    {
        acceptButton.setText(label);
        // The tag stored here is what the shared click listener can read from the clicked view to
        // tell this button's action.
        acceptButton.setTag(id);
    }

    public final void setCancelButton(String label, DialogId id)
    {
        cancelButton.setText(label);
        cancelButton.setTag(id);
    }

    public final void setCheckBoxLabel(String label, DialogId id)
    {
        checkBox.setText(label);
        checkBox.setTag(id);
    }

    public final void setCheckBoxChecked(boolean isChecked)
    {
        checkBox.setChecked(isChecked);
    }
}
