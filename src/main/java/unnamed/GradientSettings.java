/*
 * Loads a set of gradient, border, corner and stroke settings from SharedPreferences, with every
 * key built from the given prefix, e.g. prefix "Key" reads "Key_Gradient" and "Key_BorderWidth".
 * Public fields hold the values being edited, and private saved copies hold what was loaded. reset
 * copies the saved values back and rebuilds the colour list from gradientString. Nothing here
 * writes to preferences.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GradientSettings
{
	public String 	   gradientString   = null;
	public List<String> gradientColors   = null;
	public GradientDrawable.Orientation   orientation = null;
	public int 		   borderColor		= 0;
	public int 		   borderWidth		= 0;
	public int 		   keyGap			= 0;
	public int 		   cornerRadius     = 0;
	public float[]     cornerRadii      = null;
	public boolean	   strokeEnabled	= false;
	public int 	       strokeLength	    = 0;
	public int 		   strokeGap		= 0;

	private int 	   savedBorderColor		= 0;
	private int     savedBorderWidth		= 0;
	private int     savedKeyGap				= 0;
	private int     savedCornerRadius        = 0;
	private float[] savedCornerRadii         = null;
	private boolean savedStrokeEnabled		= false;
	private int 	savedStrokeLength	    = 0;
	private int 	savedStrokeGap			= 0;

	public GradientSettings( String prefix, SharedPreferences prefs )
	{
		// The gradient is a ";"-terminated list of colour ints; "-16777216;" splits into one entry
		// because split drops trailing empty strings.
		gradientString = prefs.getString( prefix+"_Gradient", GradientDefaults.defaultGradient );

		//fall back to the default when empty
		if( gradientString.length() == 0 )
		{
			// An empty stored string falls back to the default one-colour gradient.
			gradientString = GradientDefaults.defaultGradient;
		}

		gradientColors = new ArrayList();
		
		//fill from gradient string
		if( gradientString.length() > 0 )
		{
			gradientColors.addAll( Arrays.asList( gradientString.split(";") ) );
		}

		// valueOf throws IllegalArgumentException if the stored name is not an Orientation
		// constant.
		orientation = GradientDrawable.Orientation.valueOf( prefs.getString( prefix+"_GradientOrientation", GradientDefaults.defaultOrientation ) );

		savedBorderColor 	 = prefs.getInt(  prefix+"_BorderColor",  GradientDefaults.defaultBorderColor 	);
		borderColor	= savedBorderColor;

		// Defaults: border width 1, key gap 2, corner radius 0.
		savedBorderWidth 	= prefs.getInt(  prefix+"_BorderWidth",  1		);
		borderWidth	= savedBorderWidth;

		savedKeyGap 	 	= prefs.getInt(  prefix+"_KeyGap",	 		2		);
		keyGap				= savedKeyGap;
		
		savedCornerRadius = prefs.getInt( prefix+ "_CornerRadiusMain", 0 );
		
		cornerRadius = savedCornerRadius;
		
		// Eight ";"-separated floats; a stored string with fewer than eight parts makes the loop
		// below throw IndexOutOfBoundsException, and any parts past eight are ignored.
		String radiiString = prefs.getString( prefix+ "_CornerRadii", "0;0;0;0;0;0;0;0;" );
				
		List strList = Arrays.asList( radiiString.split(";") );
		
		// Separate arrays, so edits to cornerRadii leave the loaded values intact for reset.
		savedCornerRadii = new float[8];
		cornerRadii = new float[8];
		
		for( int i=0; i<8; ++i  )
		{
			cornerRadii[i] = Float.parseFloat( (String) strList.get( i ) );
			savedCornerRadii[i] = cornerRadii[i];
		}
		
		savedStrokeEnabled = prefs.getBoolean( prefix+"_ChkStroke", false	);				
		strokeEnabled		= savedStrokeEnabled;

		savedStrokeLength 	= prefs.getInt(  prefix+"_StrokeLen", 	0		);
		strokeLength		= savedStrokeLength;
		
		savedStrokeGap 		= prefs.getInt(  prefix+"_StrokeGap", 		0		);
		strokeGap			= savedStrokeGap;
	}

	/**
	 * Restores every edited field except orientation from the values loaded in the constructor;
	 * gradientString is not changed here, so the colours come back as loaded unless a caller
	 * reassigned that public field.
	 */
	public void reset()
	{
		gradientColors.clear();
	
		if( gradientString.length() > 0 )
		{
			gradientColors.addAll( Arrays.asList( gradientString.split(";") ) );
		}

		keyGap = savedKeyGap;
		borderColor = savedBorderColor;
		borderWidth = savedBorderWidth;
		cornerRadius  = savedCornerRadius;
		
		// Copies element by element, so cornerRadii stays the same array object that callers may
		// hold.
		for( int i=0; i<8; ++i  )
		{
			cornerRadii[i] = savedCornerRadii[i];
		}
		
		strokeEnabled = savedStrokeEnabled;
		strokeLength = savedStrokeLength;
		strokeGap = savedStrokeGap;
	}
}
