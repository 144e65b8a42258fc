/*
 * Base activity that sets a fixed layout holding a progress bar, a comments text view and a
 * fragment container. It asks the subclass for the fragment through createFragment only when the
 * container is empty.
 */
package app.commonui.dialog;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorleza.android.timeboss.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class SingleFragmentActivity extends AppCompatActivity {

	protected Fragment fragment = null;
	protected ProgressBar progressBar = null;
	protected TextView commentsView;

	/**
	 * Called only from onCreate, and only when the container holds no fragment.
	 */
	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_single_fragment);
		progressBar = findViewById(R.id.activitySingle_progressBar1);
		commentsView = findViewById(R.id.activitySingle_textViewComments); 

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the FragmentManager restores the earlier fragment, so this lookup finds
		// it and no second copy is created.
		fragment = fm.findFragmentById(R.id.activitySingle_fragment);
		if (fragment == null) {
			fragment = createFragment();
			fm.beginTransaction().replace(R.id.activitySingle_fragment, fragment).commit();
		}
	}
}
