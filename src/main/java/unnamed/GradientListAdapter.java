/*
 * Shows each colour of a gradient as a list row labelled "Color n", with a swatch button and a
 * delete button. The items are colour ints stored as decimal strings and parsed in getView. Both
 * buttons share one click listener from the caller, and each carries its row position as its tag.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evsalix.velocity.trial.R;

import java.util.List;

public final class GradientListAdapter extends ArrayAdapter
{
	/**
	 * Static, so all adapters share it and each new adapter replaces it with one from its own
	 * context.
	 */
	private static LayoutInflater inflater = null;
	private OnClickListener       clickListener = null;

	public GradientListAdapter(Context context, List gradientList, OnClickListener l )
	{
		super(context, R.layout.themecustomizer_gradlistadapter, gradientList);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		clickListener = l;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent)
	{
		View itemView = convertView;

		if (itemView == null)
		{
			// Inflated with no parent, so the row's root layout params are not resolved against
			// the list.
			itemView = inflater.inflate(R.layout.themecustomizer_gradlistadapter, null);
		}

		//reuse the holder attached to the view, if any
		GradientItemHolder itemHolder = ((GradientItemHolder) itemView.getTag());

		// A new row has no tag yet; the listeners are attached once here and stay with the view
		// when it is reused.
		if (itemHolder == null)
		{
			itemHolder = new GradientItemHolder();
			
			itemHolder.nameLabel 	= (TextView) 	itemView.findViewById( R.id.graditem_name );
			itemHolder.colorButton = (ImageButton) itemView.findViewById( R.id.graditem_color );
			
			itemHolder.colorButton.setOnClickListener( clickListener );
			
			itemHolder.deleteButton = (ImageButton) itemView.findViewById( R.id.graditem_delcolor );
			itemHolder.deleteButton.setOnClickListener( clickListener );
			
			
			itemView.setTag( itemHolder );
		}

		//set properties for the views that will be changing depending on the state
		itemHolder.nameLabel.setText( "Color " + (position + 1 ) );
		// Tags are set again on every bind because a recycled view may have shown another
		// position.
		itemHolder.colorButton.setTag( position );
		
		// Throws NumberFormatException if an item is not a decimal integer string; "-16777216"
		// from the default gradient gives opaque black.
		ColorDrawable drawable = new ColorDrawable( Integer.parseInt((String) getItem(position)) );
 
		itemHolder.colorButton.setImageDrawable( drawable );
	
		itemHolder.deleteButton.setTag( position );
		
		return itemView;
	}  

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
}
