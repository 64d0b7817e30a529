/*
 * Untitled dialog listing four keyboard sizes: Small, Normal, Big and Huge. Tapping one stores its
 * index, 0 to 3, under the keyboard size key in the "noema2" preferences, then refreshes the list
 * so only that row's radio is checked. The content view is built in the constructor and set in
 * onCreate.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evsalix.velocity.trial.R;

import java.util.ArrayList;

public final class ResizeKeyboardDialog extends Dialog implements AdapterView.OnItemClickListener
{
	private View 			  contentView		      = null;
	private ArrayList         sizeOptions   		  = null;
	private ResizeKeyboardAdapter adapter = null;
	
	SharedPreferences prefs = null;

	private ListView listView;

	public ResizeKeyboardDialog(Context context )
	{
		super( context );
		
		prefs = context.getSharedPreferences( "noema2", Context.MODE_PRIVATE );
		
		// Window features must be requested before content is set, and here that happens in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setCanceledOnTouchOutside(true);
		
		
		//initialize options
		sizeOptions = new ArrayList();
		// List order defines the stored index: Small is 0 and Huge is 3.
		sizeOptions.add( new SizeOption( "Small" ) );
		sizeOptions.add(new SizeOption( "Normal" ) );
		sizeOptions.add( new SizeOption( "Big" ) );
		sizeOptions.add( new SizeOption( "Huge" ) );
		
		//inflate content view 
		contentView = getLayoutInflater().inflate( R.layout.resizekeyboard_dialog, null );
		
		listView = (ListView) contentView.findViewById( R.id.lv_resizekeyboard_dialog );
				
		adapter = new ResizeKeyboardAdapter(this, context, sizeOptions );

		listView.setAdapter( adapter );
		listView.setOnItemClickListener( this );
		
		// selectedIndex is still 0 here, because the adapter reads preferences only when a row is
		// bound.
		listView.setSelection( adapter.selectedIndex );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView( contentView );
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// A tap on the row already selected writes nothing.
		if( adapter.selectedIndex != position )
		{
			adapter.selectedIndex = position;
			prefs.edit().putInt( PrefKeys.keyboardSizeKey, position ).commit();
			adapter.notifyDataSetChanged();
		}
	}
}
