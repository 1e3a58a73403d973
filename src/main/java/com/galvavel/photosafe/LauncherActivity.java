/*
 * Shows a grid of tiles, each with an icon, a label and a target Activity class, and starts that
 * activity when its tile is tapped. The items array given to the constructor is shared by the
 * adapter, which draws the tiles, and by the click listener, which indexes the same array with the
 * clicked position, so tile positions and array indexes always line up.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.galvavel.util.ActivityUtil;

public class LauncherActivity extends Activity {
	/**
	 * Holds a drawable resource, a string resource and the Activity class to start, all fixed at
	 * construction.
	 */
	public static class LauncherItem  {
		private int imageResourceId;
		private int textResourceId;
		private Class<? extends Activity> activity;

		public LauncherItem(int imageResourceId, int textResourceId, Class<? extends Activity> activity) {
			this.imageResourceId = imageResourceId;
			this.textResourceId = textResourceId;
			this.activity = activity;
		}

		public int getImageResourceId() {
			return imageResourceId;
		}

		public int getTextResourceId() {
			return textResourceId;
		}

		public Class<? extends Activity> getActivity() {
			return activity;
		}
	}

	private LauncherItem[] items;

	public LauncherActivity(LauncherItem[] items) {
		this.items = items;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher_grid);
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new LauncherAdapter());
		grid.setOnItemClickListener(new ItemClickedListener());
	}

	public class ItemClickedListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked position indexes items directly, because the adapter lays the items out
			// in array order.
			ActivityUtil.launch(LauncherActivity.this, items[position].getActivity());
		}
	}

	public class LauncherAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is inflated on each call without using convertView.
			TextView itemView = (TextView)getLayoutInflater().inflate(R.layout.launcher_item, null, false);
			// The drawable goes in the top slot (left, top, right, bottom; 0 means none), so the
			// icon sits above the label.
			itemView.setCompoundDrawablesWithIntrinsicBounds(0, items[position].getImageResourceId(), 0, 0);
			itemView.setText(items[position].getTextResourceId());
			return itemView;
		}
	}
}
