/* Stand-in for appcompat-v7's ActionBarActivity (no registry reached here serves it): the platform's Activity does the work. */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends Activity
{
	public void setSupportActionBar(Toolbar toolbar)
	{
		setActionBar(toolbar);
	}
}
