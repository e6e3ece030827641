/*
 * A dialog that takes a URL and a save directory and starts DownloadService with them. The save
 * directory can be typed or chosen by browsing a list of folders. The three fields are shared
 * state: onCreateDialog fills the path view and creates the adapter before the list is first read.
 * Each tap on a list item rewrites the path text and refills the list. The positive button reads
 * both text views at the moment it is pressed.
 */
package cx.ath.mart.manvideo;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import cx.ath.mart.manvideo.download.DownloadService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class AddUrlDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
	private AutoCompleteTextView savePathView;
	private AutoCompleteTextView urlTextView;
	private ArrayAdapter<String> adapter;

	/**
	 * The adapter must exist before updateListView runs, because that method clears and fills it.
	 * The path view must already hold text, because the list is built from it.
	 */
	private void initListView(Activity activity, View view)
	{
		ListView filesList = (ListView)view.findViewById(R.id.dirListView);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		filesList.setAdapter(adapter);
		filesList.setOnItemClickListener(this);

		updateListView();
	}

	private void onClickPositiveButton(Builder builder)
	{
		builder.setPositiveButton(R.string.dlStart, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which)
			{
				Intent i = new Intent(getActivity(), DownloadService.class);
				try
				{

					// The scheme (https, else http), authority, path and query go into the Uri
					// passed to the service; the fragment of the typed text is dropped. A
					// malformed URL starts no download and only prints the trace.
					URL url = new URL(urlTextView.getText().toString());
					Uri.Builder b = new Uri.Builder();
					b.scheme("https".equals(url.getProtocol()) ? "https" : "http");
					b.encodedAuthority(url.getAuthority());
					b.path(url.getPath());
					b.encodedQuery(url.getQuery());
					Uri uri = b.build();
					String savePath = savePathView.getText().toString();
					i.setData(uri);
					i.putExtra(DownloadService.KEY_SAVE_PATH, savePath);
					getActivity().startService(i);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Rebuilds the list from the current path text and shows only subdirectories. ".." is offered
	 * unless the path is exactly the separator. If listFiles returns null, for a missing or
	 * unreadable path, the list holds only "..".
	 */
	private void updateListView()
	{
		String savePath = savePathView.getText().toString();
		File currentFile = new File(savePath);
		File[] files = currentFile.listFiles();
		adapter.clear();
		if (!File.separator.equals(savePath))
		{
			adapter.add("..");
		}
		if (files != null)
		{
			for (File f : files) 
			{
				if (f.isDirectory())
				{
				    adapter.add(f.getName());
				}
			}
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Activity activity = getActivity();
		Builder builder = new Builder(activity);

		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fragment_add_url_dialog, null);

		savePathView = (AutoCompleteTextView)view.findViewById(R.id.savePath);
		// Starts browsing at the public Downloads directory. The list and the download both read
		// this text later.
		savePathView.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

		urlTextView = (AutoCompleteTextView)view.findViewById(R.id.urlTextView);

		// Must come after savePathView is assigned, since updateListView reads its text.
		initListView(activity, view);

		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, null);
		onClickPositiveButton(builder);

		return builder.create();
	}

	/**
	 * Changes the path text by one directory and then refreshes the list. For example, ".." on
	 * "/sdcard/Download" cuts at the last separator to give "/sdcard". Choosing "Movies" on
	 * "/sdcard" gives "/sdcard/Movies".
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		String select = adapter.getItem(position);
		String savePath = savePathView.getText().toString();
		if ("..".equals(select))
		{
			int index = savePath.lastIndexOf(File.separator);
			// Text with no separator, such as "abc", falls back to the root.
			if (index==-1)
			{
				savePath = File.separator;
			}
			else
			{
				savePath = savePath.substring(0, index);
			}
			// Cutting "/sdcard" at index 0 leaves an empty string, so it becomes "/" instead.
			if(savePath.length()==0)
			{
				savePath = File.separator;
			}
		}
		else
		{
			// At the root the separator is already present, so "Movies" gives "/Movies" rather
			// than "//Movies".
			if (File.separator.equals(savePath))
			{
				savePath += select;
			}
			else
			{
				savePath += File.separator + select;
			}

		}
		savePathView.setText(savePath);
		updateListView();

	}
}
