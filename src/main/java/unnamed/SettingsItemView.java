package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMESettings;

/**
 * A UI widget that represents an item within a settings block.
 */
public final class SettingsItemView extends LinearLayout implements View.OnClickListener {

  VelocityIMESettings settings;

  private LinearLayout textContainer;
  private TextView label;
  private TextView secondaryLabel;

  //Data upload UI
  private Button uploadButton;

  private CheckBox toggle;

  /**
   * The item section this view encapsulates
   */
  private SettingsOption item;
  
  /**
   * Creates a new SettingsItemView. Note that once this is created, it does nothing to add itself to the parent
   * containing view or keep a reference to it.
   */
  public SettingsItemView(VelocityIMESettings settings, Context context, SettingsOption item) {
    super(context);
    this.settings = settings;
    this.item = item;

    View rootView = View.inflate(context, R.layout.settings_itemview, this);
    textContainer = (LinearLayout) rootView.findViewById(R.id.lyt_itemtext);
    label = (TextView) rootView.findViewById(R.id.tv_itemlabel);
    secondaryLabel = (TextView) rootView.findViewById(R.id.tv_itemsecondary);
    
    uploadButton = (Button)rootView.findViewById(R.id.btn_sett_uploaditem);
    
    toggle = (CheckBox) rootView.findViewById(R.id.cb_itemtoggle);

    boolean isChecked = VelocityIMESettings.isOptionChecked(settings, this.item);
    if(isChecked && VelocityIMESettings.canUploadData(settings)){
       if(this.item.name().equalsIgnoreCase("Data_Upload_checkbox")){
          uploadButton.setVisibility(Button.VISIBLE);
       }else{
          uploadButton.setVisibility(Button.GONE);
       }
    } else {
       uploadButton.setVisibility(Button.GONE);
    }
    uploadButton.setOnClickListener(new UploadClickListener(this));
    
    if (this.item.name().indexOf("_checkbox") != -1) {
      toggle.setVisibility(CheckBox.VISIBLE);
    } else {
      toggle.setVisibility(CheckBox.GONE);
    }

    label.setText(VelocityIMESettings.getOptionLabel(settings, this.item));
    secondaryLabel.setText(VelocityIMESettings.getOptionSummary(settings, this.item));

    toggle.setChecked(isChecked);

    textContainer.setOnClickListener(this);
    toggle.setOnClickListener(this);
  }

  public static SettingsOption getItem(SettingsItemView view) {
    return view.item;
  }

  public static TextView getSecondaryLabel(SettingsItemView view) {
    return view.secondaryLabel;
  }

  public static CheckBox getToggle(SettingsItemView view) {
    return view.toggle;
  }

  public static Button getUploadButton(SettingsItemView view) {
    return view.uploadButton;
  }

  /**
   * Invoked when the item's text container or its check box is clicked.
   */
  @Override
  public final void onClick(View v) {
    boolean toggleHit = item.name().indexOf("_checkbox") != -1;
    // A tap on the box has already flipped it; undo that so the state passed on is the one before the tap.
    if (v == toggle) toggle.setChecked(!toggle.isChecked());

    if (toggleHit) {
      VelocityIMESettings.onCheckboxToggled(settings, toggle, this.item, toggle.isChecked());
    } else {
      VelocityIMESettings.onOptionClicked(settings, this.item);
    }
  }

}
