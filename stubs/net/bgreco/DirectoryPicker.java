// Stand-in for the DirectoryPicker folder chooser, written from the app's caller (main): lists the
// folders under external storage, a tap goes into a folder, ".." goes up (never above external
// storage), and Choose returns the current folder's path in extra "chosenDir" with RESULT_OK.
package net.bgreco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPicker extends Activity {

	public static final String CHOSEN_DIRECTORY = "chosenDir";
	private static final String UP = "..";

	private File root;
	private File current;
	private TextView pathText;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = Environment.getExternalStorageDirectory();
		current = root;

		pathText = new TextView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				show(UP.equals(name) ? current.getParentFile() : new File(current, name));
			}
		});
		Button choose = new Button(this);
		choose.setText("Choose");
		choose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra(CHOSEN_DIRECTORY, current.getAbsolutePath()));
				finish();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(pathText, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(list, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1));
		layout.addView(choose, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setContentView(layout);
		show(current);
	}

	/** Lists the folders of dir, with ".." first unless dir is external storage itself. */
	private void show(File dir) {
		current = dir;
		pathText.setText(dir.getAbsolutePath());
		ArrayList<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					names.add(f.getName());
				}
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		if (!dir.equals(root)) {
			names.add(0, UP);
		}
		adapter.clear();
		for (String name : names) {
			adapter.add(name);
		}
	}
}
