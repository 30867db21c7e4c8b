/*
 * Each PaintColor's label is read from resources and listed, and the list is scrolled to the
 * colour whose value equals the LAST_COLOR extra. A click puts that colour's value in the result
 * and finishes the activity.
 */
package com.valvolio.androidpaint;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvolio.androidpaint.model.PaintColor;

/**
 * Lists the colours by name and returns the one clicked, as "#AARRGGBB" in the "kolor" extra.
 */
public class ColorActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PaintColor colors[] = PaintColor.values();
		String labels[] = new String[colors.length];
		// With no extra, last is 0, and if no colour has that value the list stays at the first
		// entry.
		int last = getIntent().getIntExtra("com.valvolio.androidpaint.LAST_COLOR", 0);
		int selected = 0;
		for (int c = 0; c < colors.length; c++) {
			labels[c] = getResources().getText(colors[c].getLabelRes()).toString();
			// No break, so if two colours share the value the later one is selected.
			if (colors[c].getValue() == last) {
				selected = c;
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		// The list opens on the colour in use.
		getListView().setSelection(selected);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent result = new Intent();
		// position indexes values() in the same order as labels; %08X keeps leading zeros, so
		// 0xFF0000FF gives "#FF0000FF".
		result.putExtra("kolor", String.format("#%08X", PaintColor.values()[position].getValue()));
		setResult(RESULT_OK, result);
		finish();
	}
}
