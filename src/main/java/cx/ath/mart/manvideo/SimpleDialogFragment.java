/*
 * Builds a yes/cancel dialog. Its message is either a string resource id or a plain string, and
 * its handler travels in the arguments Bundle as a Serializable. Both factories share
 * createCommonArgs. onCreateDialog chooses how to set the message from the stored type and reports
 * the pressed button as closeDialog(true) or closeDialog(false).
 */
package cx.ath.mart.manvideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public class SimpleDialogFragment extends DialogFragment{

	private ISimpleDialogFragmentHandler handler = null;
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_HANDLER = "handler";

	private static Bundle createCommonArgs(ISimpleDialogFragmentHandler handler) {
		Bundle args = new Bundle();
		args.putSerializable(KEY_HANDLER, handler);
		return args;
	}

	/**
	 * Extends Serializable so an implementation can be put in the arguments Bundle. Any state it
	 * holds must serialize too when the Bundle is written out.
	 */
	public interface ISimpleDialogFragmentHandler extends Serializable{
		public void closeDialog(boolean accept);
	}

	public static SimpleDialogFragment newInstance(int message, ISimpleDialogFragmentHandler handler){
		SimpleDialogFragment fragment = new SimpleDialogFragment();
		Bundle args = createCommonArgs(handler);
		args.putInt(KEY_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	public static SimpleDialogFragment newInstance(String message, ISimpleDialogFragmentHandler handler){
		SimpleDialogFragment fragment = new SimpleDialogFragment();
		Bundle args = createCommonArgs(handler);
		args.putString(KEY_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		// The int factory stores an Integer and the String factory stores a String. The instanceof
		// check below picks the matching setMessage.
		Object message = args.get(KEY_MESSAGE);

		// Read again from the arguments each time the dialog is built, so the buttons still have a
		// handler after recreation.
		handler = (ISimpleDialogFragmentHandler)args.getSerializable(KEY_HANDLER);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if(message instanceof Integer){
			builder.setMessage((Integer)message);
		}else{
			builder.setMessage((String)message);
		}

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SimpleDialogFragment.this.handler.closeDialog(true);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SimpleDialogFragment.this.handler.closeDialog(false);
					}
				});

		return builder.create();
	}

}
