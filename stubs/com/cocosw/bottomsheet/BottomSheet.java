// Stand-in for the bottomsheet library's BottomSheet: a dialog at the bottom of the screen with a title and the items
// (id, icon, label) the Builder was given, in a grid (grid()) or a list. With limit(n) only the first n rows show, with
// a "More" item that shows the rest. A tap on an item dismisses the sheet and calls the listener with the item's id.
package com.cocosw.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BottomSheet extends Dialog {

	private static final int GRID_COLUMNS = 3;

	private static final class Item {

		final int id;
		final Drawable icon;
		final CharSequence label;

		Item(int id, Drawable icon, CharSequence label) {
			this.id = id;
			this.icon = icon;
			this.label = label;
		}
	}

	private final ArrayList<Item> m_items;
	private final boolean m_grid;
	private final int m_limit;
	private final DialogInterface.OnClickListener m_listener;
	private boolean m_expanded = false;

	BottomSheet(Builder builder) {
		super(builder.m_context);
		m_items = builder.m_items;
		m_grid = builder.m_grid;
		m_limit = builder.m_limit;
		m_listener = builder.m_listener;
		// Window features must be requested before setContentView, so this call comes before the
		// layout is built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Context context = getContext();
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (16 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(0, padding / 2, 0, padding / 2);
		if (builder.m_title != null) {
			TextView title = new TextView(context);
			title.setText(builder.m_title);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			title.setPadding(padding, padding / 2, padding, padding / 2);
			layout.addView(title);
		}
		final GridView grid = new GridView(context);
		grid.setNumColumns(m_grid ? GRID_COLUMNS : 1);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		final Adapter adapter = new Adapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (id == -1) {
					// Expanding keeps the sheet open; getCount then returns every item and the
					// More cell goes away.
					m_expanded = true;
					adapter.notifyDataSetChanged();
					return;
				}
				dismiss();
				if (m_listener != null) {
					m_listener.onClick(BottomSheet.this, (int) id);
				}
			}
		});
		layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
		setCanceledOnTouchOutside(true);

		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (builder.m_dismissListener != null) {
			setOnDismissListener(builder.m_dismissListener);
		}
	}

	private final class Adapter extends BaseAdapter {

		// number of items shown: all, or the first rows (less one place for "More")
		@Override
		public int getCount() {
			int columns = m_grid ? GRID_COLUMNS : 1;
			// Example: limit(2) with grid() and 8 items gives 6 cells, where positions 0 to 4 are
			// items and 5 is More.
			if (m_expanded || m_limit <= 0 || m_items.size() <= m_limit * columns) {
				return m_items.size();
			}
			return m_limit * columns;
		}

		private boolean isMore(int position) {
			return getCount() < m_items.size() && position == getCount() - 1;
		}

		@Override
		public Object getItem(int position) {
			return isMore(position) ? null : m_items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return isMore(position) ? -1 : m_items.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			float density = context.getResources().getDisplayMetrics().density;
			int padding = (int) (12 * density);
			LinearLayout view = new LinearLayout(context);
			view.setOrientation(m_grid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			view.setGravity(m_grid ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
			view.setPadding(padding, padding, padding, padding);
			ImageView icon = new ImageView(context);
			int size = (int) (40 * density);
			TextView label = new TextView(context);
			label.setGravity(m_grid ? Gravity.CENTER_HORIZONTAL : Gravity.START);
			label.setPadding(m_grid ? 0 : padding, m_grid ? padding / 2 : 0, 0, 0);
			if (isMore(position)) {
				label.setText("More");
				icon.setImageDrawable(null);
			}
			else {
				Item item = m_items.get(position);
				icon.setImageDrawable(item.icon);
				label.setText(item.label);
			}
			view.addView(icon, new LinearLayout.LayoutParams(size, size));
			view.addView(label);
			return view;
		}
	}

	public static class Builder {

		private final Context m_context;
		private CharSequence m_title;
		private boolean m_grid = false;
		private int m_limit = 0;
		private final ArrayList<Item> m_items = new ArrayList<Item>();
		private DialogInterface.OnClickListener m_listener;
		private DialogInterface.OnDismissListener m_dismissListener;

		public Builder(Context context) {
			m_context = context;
		}

		public Builder title(CharSequence title) {
			m_title = title;
			return this;
		}

		public Builder title(int titleRes) {
			return title(m_context.getText(titleRes));
		}

		public Builder grid() {
			m_grid = true;
			return this;
		}

		/**
		 * Counts grid rows, so the cap in cells is rows times columns; zero or less shows every
		 * item.
		 */
		public Builder limit(int rows) {
			m_limit = rows;
			return this;
		}

		public Builder sheet(int id, Drawable icon, CharSequence label) {
			m_items.add(new Item(id, icon, label));
			return this;
		}

		public Builder listener(DialogInterface.OnClickListener listener) {
			m_listener = listener;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			m_dismissListener = listener;
			return this;
		}

		public BottomSheet show() {
			BottomSheet sheet = new BottomSheet(this);
			sheet.show();
			return sheet;
		}
	}
}
