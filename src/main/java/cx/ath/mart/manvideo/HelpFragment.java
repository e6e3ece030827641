/*
 * Inflates the help layout as the fragment's view; MainActivity's menu shows it in the container
 * over the list.
 */
package cx.ath.mart.manvideo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows how the app is used. It lies over the list, so its layout has an opaque background.
 */
public class HelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing false leaves attaching to the fragment manager, which adds the view to container
		// itself.
		return inflater.inflate(R.layout.fragment_help, container, false);
	}
}
