/*
 * On any touch of the view it is attached to, asks the activity's background scroll view not to
 * intercept this gesture, then returns false so the touch is not consumed here.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.evsalix.velocity.trial.ThemeCustomizer_MainActivity;

public final class ParentTouchListener implements View.OnTouchListener
{

	private ThemeCustomizer_MainActivity activity = null;

	public ParentTouchListener( ThemeCustomizer_MainActivity act )
	{
		activity = act;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		ThemeCustomizer_MainActivity.getBackgroundScroll(activity).requestDisallowInterceptTouchEvent(true);
		return false;
	}
}
