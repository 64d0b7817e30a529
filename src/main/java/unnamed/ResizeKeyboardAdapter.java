/*
 * Draws each size option as a row with its label and a radio button, checking the row whose
 * position equals the size index stored in the dialog's preferences. selectedIndex is public and
 * is also set by ResizeKeyboardDialog on a click.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evsalix.velocity.trial.R;

import java.util.ArrayList;

public final class ResizeKeyboardAdapter extends ArrayAdapter
{
	public int selectedIndex = 0;

	private ResizeKeyboardDialog dialog 	= null;
	private ArrayList 	items	= null;

	public ResizeKeyboardAdapter(ResizeKeyboardDialog d, Context context, ArrayList list )
	{

		super(context, R.layout.resizekeyboard_dialog_item, list );

		dialog = d;
		items = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;

		if ( view == null ) 
		{
			LayoutInflater vi = dialog.getLayoutInflater();
			// The parent is passed with attachToRoot false, so the row gets the list's layout
			// params without being added to it here.
			view = vi.inflate( R.layout.resizekeyboard_dialog_item, parent, false );
		}

		SizeOption o = (SizeOption) items.get(position);

		if ( o != null ) 
		{

			TextView name = (TextView) view.findViewById( R.id.tv_resize_keyboard_item_name );
			RadioButton rb = (RadioButton) view.findViewById(R.id.rb_resize_keyboard_item);


			// Read again from preferences on every bind, with default 1 (the second option,
			// "Normal"), so the stored value decides which radio is checked.
			selectedIndex = dialog.prefs.getInt( PrefKeys.keyboardSizeKey, 1 );
			
			if( name != null )
			{
				name.setText( o.label );
				name.setVisibility( View.VISIBLE );
			}
			
			if( rb != null )
			{
				rb.setChecked( selectedIndex == position );
				rb.setVisibility( View.VISIBLE );
			}
		}

		return view;
	}
}
