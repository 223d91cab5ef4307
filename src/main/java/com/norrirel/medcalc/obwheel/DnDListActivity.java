/*
 * Lets the user reorder and review a list of rows built from three parallel resource arrays
 * (labels, hint text and default checked state), restoring a saved order from the default shared
 * preferences. The rows go to a ReorderableListAdapter, and when the list view is a DnDListView
 * its drag and drop callbacks are wired to the listeners defined here. A drop moves the item in
 * the adapter, writes the adapter's resulting index order back to the same preference key read at
 * creation, and sets Preferences.restartPending.
 */
package com.norrirel.medcalc.obwheel;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class DnDListActivity extends ListActivity {
	SharedPreferences preferences;
	
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.dragndroplistview);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		CharSequence[] labelArray = this.getResources().getTextArray(R.array.dragLabels);
	    CharSequence[] hintArray = this.getResources().getTextArray(R.array.dragOuts);
	    CharSequence[] defaultOnArray = this.getResources().getTextArray(R.array.dragChecks);
	    ArrayList<String> labels = new ArrayList<String>(labelArray.length);
	    ArrayList<String> hints = new ArrayList<String>(labelArray.length);
		ArrayList<Boolean> checks = new ArrayList<Boolean>(labelArray.length);
		ArrayList<Integer> orders = new ArrayList<Integer>(labelArray.length);

		// The saved order is a semicolon-separated list of indices into the resource arrays; for
		// "2;0;1" with three labels the rows show label 2, then 0, then 1, and orders becomes [2,
		// 0, 1].
		String roworder = preferences.getString("roworder_0", "");
		String[] roworderArray = roworder.split(";");
		    
		// Positions past the end of the saved list fall back to the resource index itself, so with
		// "1;0" and three labels the third row is label 2.
		for(int i = 0; i < labelArray.length; i++) {
			if(roworder != "" && i < roworderArray.length) {
				// Entries that are not numeric are skipped
				if(roworderArray[i].matches("^[0-9]+$")) {
					labels.add("" + labelArray[Integer.valueOf(roworderArray[i])]);
					hints.add("" + hintArray[Integer.valueOf(roworderArray[i])]);
					orders.add(Integer.valueOf(roworderArray[i]));
				}
	    	} else {
	    		labels.add("" + labelArray[i]);
	    		hints.add("" + hintArray[i]);
	    		orders.add(i);
	    	}
	    }
	    // Checks follow the shown order and are keyed by label text, so renaming a label resets its
	    // saved state to the default.
	    for (int i : orders) {
	    	checks.add(preferences.getBoolean("on_"+labelArray[i], Boolean.parseBoolean(defaultOnArray[i].toString())));
	    }
		
		ListAdapter adapter = new ReorderableListAdapter(this, new int[] {R.layout.dragitem}, new int[] {R.id.dragLabel, R.id.dragOut, R.id.dragCheck}, labels, hints, checks, orders);
		
        setListAdapter(adapter);
        
        ListView listView = getListView();
        listView.setVerticalFadingEdgeEnabled(true);
        
        if(listView instanceof DnDListView) {
            DnDListView dndListView = ((DnDListView) listView);
            dndListView.setDropListener(dropListener);
            dndListView.setRemoveListener(removeListener);
            dndListView.setDragListener(dragListener);
        }
        
        // Set before anything else happens, so the caller receives result code 880 however this
        // screen is closed.
        setResult(880, new Intent());
    }

    private ItemMoveListener dropListener = new ItemMoveListener() {
        public final void moveItem(int pos1, int pos2) {
            ListAdapter adapter = getListAdapter();
            if(!(adapter instanceof ReorderableListAdapter)) return;

            ReorderableListAdapter myAdapter = (ReorderableListAdapter)adapter;
            myAdapter.moveItem(pos1, pos2);
            getListView().invalidateViews();

            // Saves whatever the adapter's orders list holds after the move, in the same
            // semicolon-joined form that onCreate parses.
            String rowOrder = TextUtils.join(";", myAdapter.orders.toArray());
			preferences.edit().putString("roworder_0", rowOrder).commit();

			myAdapter.notifyDataSetChanged();

			Preferences.restartPending = true;
        }
    };

    private ListMarker removeListener = new ListMarker() {
    };

    private ItemDragListener dragListener = new ItemDragListener() {
        int backgroundColor = 0xe0103010;
        int defaultBackgroundColor;

        // Called by DnDListView when a drag starts: hides the row so only the floating image
        // shows, and remembers the colour to restore later.
        public final void onPrimaryAction(View view) {
            view.setVisibility(View.INVISIBLE);
            defaultBackgroundColor = view.getDrawingCacheBackgroundColor();
            view.setBackgroundColor(backgroundColor);
        }

        // Called when the drag image is removed; shows the row again with the remembered
        // background colour.
        public final void onSecondaryAction(View view) {
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(defaultBackgroundColor);
        }
    };
}
