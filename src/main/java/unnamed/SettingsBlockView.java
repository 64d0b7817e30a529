package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMESettings;

import java.util.ArrayList;

/**
 * A UI widget that represents a settings block.
 */
public final class SettingsBlockView extends LinearLayout implements View.OnClickListener {

  private VelocityIMESettings settings;

  private LinearLayout itemContainer;
  private TextView label;

  /**
   * the block section this view represents
   */
  public SettingsOption block;

  /**
   * Contains each {@link SettingsItemView} that appears when this view expands.
   */
  public ArrayList items;

  public SettingsBlockView(VelocityIMESettings settings, Context context, SettingsOption block) {
    super(context);
    this.settings = settings;
    this.block = block;

    this.items = new ArrayList();

    View rootView = View.inflate(context, R.layout.settings_blockview, this);
    itemContainer = (LinearLayout) rootView.findViewById(R.id.lyt_settingsblock);
    label = (TextView) rootView.findViewById(R.id.tv_settingsblocklabel);

    label.setText(VelocityIMESettings.getOptionLabel(settings, this.block));
    label.setOnClickListener(this);
  }

  /**
   * Adds an item to the widget. This method is responsible for keeping the ArrayList "items" in sync with the
   * containing LinearLayout
   */
  public final void addItem(SettingsItemView subItem) {
    itemContainer.addView(subItem);
    items.add(subItem);  
  }

  /**
   * Collapses this view.
   * 
   * @return whether anything was collapsed or not
   */
  public final boolean collapse() {
    boolean itemsCollapsed = itemContainer.getVisibility() == View.VISIBLE;

    itemContainer.setVisibility(View.GONE);
    label.setTextColor(getResources().getColor(R.color.settings_textcolor));

    return itemsCollapsed;
  }

  /**
   * Expands this view.
   * 
   * @return whether anything was expanded or not
   */
  public final boolean expand() {
    boolean itemsExpanded = itemContainer.getVisibility() == View.GONE;

    itemContainer.setVisibility(View.VISIBLE);

    return itemsExpanded;
  }

  @Override
  public final void onClick(View v) {
    if (itemContainer.getVisibility() == View.GONE) {
      label.setTextColor(getResources().getColor(R.color.settings_block_clicked_color));
      itemContainer.setVisibility(View.VISIBLE);
    } else {
      label.setTextColor(getResources().getColor(R.color.settings_textcolor));
      itemContainer.setVisibility(View.GONE);
    }

    VelocityIMESettings.onBlockClicked(settings, block);
  }
}
