/*
 * Backs a reorderable list of toggles whose names, hints, defaults and orders live in four
 * parallel lists indexed by position. moveItem shifts the same entry in every list so they stay
 * aligned, and getView shows the name, the hint and a checkbox whose state is read from and
 * written to default shared preferences under "on_" plus the name.
 */
package com.norrirel.medcalc.obwheel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public final class ReorderableListAdapter extends BaseAdapter implements
		ItemMoveListener, ListMarker {

	SharedPreferences prefs;
	private LayoutInflater inflater;
	private int[] viewIds;
	private int[] layoutIds;
	private ArrayList<String> names;
	private ArrayList<String> hints;
	public ArrayList<Integer> orders;
	public ArrayList<Boolean> defaults;

	public ReorderableListAdapter(final Context context,
			final int[] layoutIds, final int[] viewIds,
			ArrayList<String> names, ArrayList<String> hints,
			ArrayList<Boolean> defaults, ArrayList<Integer> orders) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		inflater = LayoutInflater.from(context);
		this.viewIds = viewIds;
		this.layoutIds = layoutIds;
		this.names = names;
		this.hints = hints;
		this.orders = orders;
		this.defaults = defaults;
	}

	@Override
	public void moveItem(final int oldPosition, final int newPosition) {
		String name = names.get(oldPosition);
		String hint = hints.get(oldPosition);
		boolean _default = defaults.get(oldPosition);
		int order = orders.get(oldPosition);
		names.remove(oldPosition);
		names.add(newPosition, name);
		hints.remove(oldPosition);
		hints.add(newPosition, hint);
		orders.remove(oldPosition);
		orders.add(newPosition, order);
		defaults.remove(oldPosition);
		defaults.add(newPosition, _default);

	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(final int position) {
		return this.names.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids are positions, so an item's id changes when it is moved.
		return position;
	}

	static final class ViewHolder {
		TextView nameView, hintView;
		CheckBox checkBox;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		View v = convertView;
		final ViewHolder holder;
		if (v == null) {
			// Only layoutIds[0] is inflated; viewIds must hold the name, hint and checkbox ids in
			// that order.
			v = inflater.inflate(layoutIds[0], null);
			holder = new ViewHolder();
			holder.nameView = (TextView) v.findViewById(viewIds[0]);
			holder.hintView = (TextView) v.findViewById(viewIds[1]);
			holder.checkBox = (CheckBox) v.findViewById(viewIds[2]);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// bind the data to the view object
		holder.nameView.setText(names.get(position));
		holder.hintView.setHint(hints.get(position));
		// nameView is set before setChecked, so a change listener still attached to a recycled
		// view from an earlier binding writes to the current name's key rather than the old one.
		holder.checkBox.setChecked(prefs.getBoolean(
				"on_" + names.get(position), defaults.get(position)));
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { Preferences.restartPending = true; }
		});
		holder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The key is built from the displayed name at the time of the change, not
						// from position, so it follows the item after moves.
						prefs.edit()
								.putBoolean("on_" + holder.nameView.getText(),
										isChecked).commit();
					}
				});
		// return the view
		return v;
	}

}
