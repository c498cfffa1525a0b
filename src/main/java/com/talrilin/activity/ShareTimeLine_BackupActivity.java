/*
 * Shows one share group's picture and video entries as a timeline of per-day rows, each holding a
 * grid of thumbnails. init_data loads the group's entries from the local DAO on a background
 * thread. It drops entries that are neither pictures nor videos and buckets the rest by formatted
 * date into map and key_sort; render_data then adds one row per date in that order. updateCallBack
 * is registered in Utils.update_list from onCreate until onDestroy; it re-queries and reconciles
 * the existing rows against the new dates. Rows share adapterMap, mapview and gridViews by date
 * key, and the handler, selection and focus listeners steer D-pad focus and scrolling across the
 * grids.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.FocusFinder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.db.ShareEntry;
import com.talrilin.db.ShareEntryDao;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.activity.views.Cus_ScrollView;
import com.talrilin.utils.CustomGridView;
import com.talrilin.utils.LoginCallBack;
import com.talrilin.utils.UpdateCallBack;
import com.talrilin.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareTimeLine_BackupActivity extends Activity implements
		View.OnFocusChangeListener, View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	AQuery aq;
	int init_max_show_count = 60;
	GroupShare group;
	MainApp mainApp;
	List<ShareEntry> list;
	Utils utils = new Utils();
	LinearLayout line, loading_lay;

	/**
	 * Re-runs the load on the UI thread, then diffs by date key: rows whose date vanished are
	 * removed, surviving rows get their adapter contents replaced, and new dates get fresh rows.
	 */
	UpdateCallBack updateCallBack = new UpdateCallBack() {

		@Override
		public void ok() {
			List<ShareEntry> list_ = mainApp.getShareEntryDao().queryBuilder()
					.where(ShareEntryDao.Properties.Groupid.eq(group.getId())).list();
			clear_nodisplay(list_);

			List<String> keysort = new ArrayList<String>();
			Map<String, List<ShareEntry>> map_ = new HashMap<String, List<ShareEntry>>();
			if (!list_.isEmpty()) {
				aq.id(R.id.activity_share_timeline_scrollview).visible();
				aq.id(R.id.activity_share_timeline_line_tagtxt).gone();
				groupby_date(list_, keysort, map_);
				// onItemClick reads the field, so the fresh list replaces it.
				list = list_;
				map.clear();
				map.putAll(map_);

				if (MainApp.ISDEBUG) {
					Log.i("xxc",
							"ShareTimeLineActivity updateCallBack JSONObject.toJSONString(keysort)==>"
									+ JSON.toJSONString(keysort));
				}

				boolean empty_add = false;
				if (line.getChildCount() == 0) {
					empty_add = true;
				}
				for (int i = 0; i < line.getChildCount(); i++) {
					View view = line.getChildAt(i);
					if (!keysort.contains(view.getTag().toString())) {
						line.removeView(view);
						key_sort.remove(view.getTag().toString());
						// the next child has moved into this index
						i--;
					} else {
						// Clears and refills the adapter's own list, so the adapter keeps its list
						// object while the contents come from the new map.
						adapterMap.get(view.getTag().toString()).getList()
								.clear();
						adapterMap
								.get(view.getTag().toString())
								.getList()
								.addAll(map.get(view.getTag().toString()));
						adapterMap.get(view.getTag().toString())
								.notifyDataSetChanged();
						
						if(MainApp.ISDEBUG){
							Log.i("xxc",
									"ShareTimeLineActivity updateCallBack JSONObject.toJSONString(map.get(view.getTag().toString())==>"
											+ JSON.toJSONString(map.get(view.getTag().toString())));
						}
						
					}

				}
				// Dates with no row yet get a new row at their place in the new order, newest
				// first, with no explicit view id; key_sort takes them at the same place.
				for (String key:keysort) {
					if (!key_sort.contains(key)) {
						insert_timeline2(key, keysort.indexOf(key), -1);
						key_sort.add(keysort.indexOf(key), key);
					}

						}

				// Focus goes to the first grid only when there were no rows before this update, so
				// refreshes of a populated timeline leave the user's focus where it is.
				if (empty_add) {
					handler.sendEmptyMessageDelayed(2, 50);
				}

			} else {
				aq.id(R.id.activity_share_timeline_scrollview).gone();
				aq.id(R.id.activity_share_timeline_line_tagtxt).visible();
			}
		}
	};

	ViewPager viewPager;

	Cus_ScrollView scrollView;
	boolean isfirst = true;
	boolean finish_focus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_timeline2);
		aq = new AQuery(this);
		mainApp = (MainApp) getApplication();
		// Must be paired with the removal in onDestroy, otherwise Utils.update_list keeps calling
		// into this destroyed activity.
		Utils.update_list.add(updateCallBack);
		scrollView = (Cus_ScrollView) aq.id(
				R.id.activity_share_timeline_scrollview).getView();
		init_view();
		init_data();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Utils.update_list.remove(updateCallBack);
	}

	/**
	 * Scans every grid and keeps the last one whose tag equals the key; returns null when none
	 * matches.
	 */
	public GridView getGridViewByKey(String key) {
		GridView result_gridview = null;
		for (GridView gridView : gridViews) {
			if (gridView.getTag() != null
					&& gridView.getTag().toString().equals(key)) {
				result_gridview = gridView;
			}
		}
		return result_gridview;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isfirst makes this run at most once. render_data also sends message 2 after building
		// rows, so the first focus does not depend on data being ready at resume.
		if (isfirst && !gridViews.isEmpty()) {
			isfirst = false;
			scrollView.smoothScrollTo(0, 0);
			handler.sendEmptyMessageDelayed(2, 50);
		}

		MobclickAgent.onResume(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case View.NO_ID:

			break;

		default:
			break;
		}
	}

	public void init_view() {
		line = (LinearLayout) aq.id(R.id.activity_share_timeline_line).getView();
		loading_lay = (LinearLayout) aq.id(
				R.id.activity_share_timeline_loading).getView();
	}

	public void init_data() {
		// The group id from this extra is the only filter on the query; group must be set before
		// doInBackground runs.
		group = (GroupShare) getIntent().getSerializableExtra("group");
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				// Writes list, key_sort and map off the UI thread; they are read only after
				// onPostExecute hands control back to render_data.
				list = mainApp.getShareEntryDao().queryBuilder()
						.where(ShareEntryDao.Properties.Groupid.eq(group.getId())).list();
				clear_nodisplay(list);
				groupby_date(list, key_sort, map);
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				render_data();
			}

		}.execute();
	}

	/**
	 * Hides the loading view, then either shows the scroll view with one row per date in key_sort
	 * order, or shows the empty-state text when nothing survived filtering.
	 */
	public void render_data() {
		loading_lay.setVisibility(View.GONE);
		if (!list.isEmpty()) {
			aq.id(R.id.activity_share_timeline_scrollview).visible();
			aq.id(R.id.activity_share_timeline_line_tagtxt).gone();
			for (String key : key_sort) {
				insert_timeline(key, -1);
			}
			// The short delay lets the added rows attach before message 2 focuses the first grid
			// and selects its first cell.
			handler.sendEmptyMessageDelayed(2, 10);
		} else {
			aq.id(R.id.activity_share_timeline_scrollview).gone();
			aq.id(R.id.activity_share_timeline_line_tagtxt).visible();
		}

	}

	/**
	 * Mutates the caller's list in place. Entries whose name matches neither Utils.pic_format nor
	 * Utils.video_format are collected first and removed afterwards, because removing during the
	 * for-each would break the iteration.
	 */
	public void clear_nodisplay(List<ShareEntry> list) {
		List<ShareEntry> temp = new ArrayList<ShareEntry>();
		for (ShareEntry entry : list) {
			boolean ispic = Utils
					.is_arr_contain(Utils.pic_format, entry.getName());
			boolean isvideo = Utils.is_arr_contain(Utils.video_format,
					entry.getName());
			if (ispic || isvideo) {

			} else {
				temp.add(entry);
			}
		}
		list.removeAll(temp);
	}

	public void insert_timeline2(String key, int index, int id) {
		action_insert_timeline(key, index, id);
	}

	public void insert_timeline(String key, int id) {
		action_insert_timeline(key, -1, id);
	}

	/**
	 * The key is split on "-" into three parts, which date2timemillis reads as year, month and
	 * day. The row shows the first two joined with "." as its date label and the third as its day
	 * label.
	 */
	public void action_insert_timeline(String key, int index, int id) {
		String[] arr = key.split("-");
		View convertView = getLayoutInflater().inflate(
				R.layout.lay_timeline_item, null);
		AQuery viewaq = new AQuery(convertView);
		// Each row gets its own adapter over map.get(key), registered in adapterMap so later
		// updates and focus changes can reach it by date.
		GridAdapter adapter = new GridAdapter(map.get(key));
		adapterMap.put(key, adapter);
		viewaq.id(R.id.lay_timeline_item_gridview).adapter(adapter);
		viewaq.id(R.id.lay_timeline_item_gridview).itemClicked(this);
		viewaq.id(R.id.lay_timeline_item_gridview).getGridView()
				.setOnFocusChangeListener(this);
		viewaq.id(R.id.lay_timeline_item_gridview).itemSelected(this);
		// The grid's tag is the date key; onFocusChange relies on it to find the matching day
		// label in mapview.
		viewaq.id(R.id.lay_timeline_item_gridview).tag(key);
		viewaq.id(R.id.lay_timeline_item_date).text(
				new StringBuilder(arr[0]).append(".").append(arr[1]).toString());
		viewaq.id(R.id.lay_timeline_item_day).text(arr[2]);
		convertView.setTag(key);
		// Passing -1 leaves the row without an explicit id.
		if (id > 0) {
			convertView.setId(id);
		}

		convertView.setOnFocusChangeListener(this);
		mapview.put(key, viewaq.id(R.id.lay_timeline_item_day).getTextView());
		gridViews.add(viewaq.id(R.id.lay_timeline_item_gridview).getGridView());
		// index -1 appends at the bottom; 0 or more inserts at that position; any other negative
		// index adds nothing to the layout, although the adapter and grid are still registered.
		if (index == -1) {
			line.addView(convertView);
		} else if (index >= 0) {
			line.addView(convertView, index);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 0 focuses the scroll view and refreshes its scroll, then schedules message 1
			// after 200 ms to hand focus back to the current grid.
			case 0:
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "ShareTimeLineActivity handler 0==>");
				}
				scrollView.requestFocus();
				scrollView.computeScroll();
				handler.sendEmptyMessageDelayed(1, 200);
				break;
			case 1:
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "ShareTimeLineActivity handler 1==>");
				}
				// Restores focus to the grid last recorded by onFocusChange, at the cell position
				// last recorded by onFocusChange or onItemSelected.
				curGridView.setFocusable(true);
				curGridView.requestFocus();
				curGridView.setSelection(cur_pos);
				break;
			case 2:
				// Focuses the first grid at cell 0 and marks its adapter as focused. The adapter
				// lookup uses key_sort.get(0), so this relies on key_sort and gridViews having the
				// same first date.
				if (gridViews.get(0) != null) {
					gridViews.get(0).setFocusable(true);
					gridViews.get(0).requestFocus();
					gridViews.get(0).setSelection(0);
					finish_focus = true;
					adapterMap.get(key_sort.get(0)).setHavefocus(true);
					adapterMap.get(key_sort.get(0)).notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	public void groupby_date(List<ShareEntry> l, List<String> keysort,
			Map<String, List<ShareEntry>> map_) {
		share_groupby_date(l, keysort, map_);
		// sort_map_key sorts the key_sort field, not the keysort argument. In updateCallBack the
		// new order therefore comes from share_groupby_date walking entries newest first.
		sort_map_key();
	}

	/**
	 * Sorts the given list in place by getDate and reverses it, so the caller's list ends up
	 * newest first. It then records each formatted date once in first-seen order and appends each
	 * entry to its date's bucket.
	 */
	public void share_groupby_date(List<ShareEntry> list, List<String> keysort,
			Map<String, List<ShareEntry>> map_) {
		// Only keysort is cleared; map_ keeps any existing buckets. contains() on the bucket then
		// skips an entry that is already equal to one present.
		keysort.clear();
		Comparator<ShareEntry> c = new Comparator<ShareEntry>() {
			@Override
			public int compare(ShareEntry lhs, ShareEntry rhs) {
				return lhs.getDate().compareTo(rhs.getDate());
			}
		};
		Collections.sort(list, c);
		Collections.reverse(list);
		for (ShareEntry shareEntry : list) {

			String date = Utils.format_date(Long.valueOf(shareEntry.getDate()));
			if (!keysort.contains(date)) {
				keysort.add(date);
			}
			if (map_.containsKey(date)) {
				if (!map_.get(date).contains(shareEntry)) {
					map_.get(date).add(shareEntry);
				}
			} else {
				List<ShareEntry> l = new ArrayList<ShareEntry>();
				l.add(shareEntry);
				map_.put(date, l);
			}
		}
	}

	/**
	 * Orders key_sort by the calendar time of each date key and reverses it, so the most recent
	 * day is first.
	 */
	public void sort_map_key() {
		Comparator<String> c = new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return date2timemillis(lhs.split("-")).compareTo(
						date2timemillis(rhs.split("-")));
			}
		};
		Collections.sort(key_sort, c);
		Collections.reverse(key_sort);
		System.out.println(key_sort);
	}

	/**
	 * Builds a Calendar from now with its year, month and day replaced, so the time-of-day fields
	 * come from the current clock; the millis are returned as a String.
	 */
	public String date2timemillis(String[] arr) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.valueOf(arr[0]));
		// Calendar months are zero-based
		calendar.set(Calendar.MONTH, Integer.valueOf(arr[1]) - 1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(arr[2]));
		return String.valueOf(calendar.getTimeInMillis());
	}

	List<List<ShareEntry>> lists = new ArrayList<List<ShareEntry>>();
	List<String> key_sort = new ArrayList<String>();

	Map<String, GridAdapter> adapterMap = new HashMap<String, GridAdapter>();
	Map<String, TextView> mapview = new HashMap<String, TextView>();
	List<GridView> gridViews = new ArrayList<GridView>();
	int init_c = 10;
	int call_c = init_c / 2;
	String call_key = null;

	GridView curGridView;

	int i = 0;

	Map<String, List<ShareEntry>> map = new HashMap<String, List<ShareEntry>>();
	int img_width = 170;

	boolean iscallback = false;
	/**
	 * ok() does its work at most once: iscallback turns the second and later calls into no-ops. It
	 * unregisters itself from Utils.logincb_list and invalidates every row adapter so all cells
	 * rebind and reload their images.
	 */
	LoginCallBack callBack = new LoginCallBack() {

		@Override
		public void ok() {
			if (!iscallback) {
				iscallback = true;
			} else {
				return;
			}
			Utils.logincb_list.remove(callBack);
			if (MainApp.ISDEBUG) {
				Log.i("xxc", "ShareTimeLineActivity LoginCallBack==>");
			}

			for (String key : adapterMap.keySet()) {
				 adapterMap.get(key).notifyDataSetInvalidated();
			}
		}

		@Override
		public void error() {

		}
	};

	String select_key = null;

	/**
	 * Binds one day's entries to a grid. havefocus switches the cell background between the
	 * selector and transparent, so only the focused row shows a selection highlight.
	 */
	class GridAdapter extends BaseAdapter {
		List<ShareEntry> list;
		boolean havefocus = true;

		public GridAdapter(List<ShareEntry> list) {
			super();
			this.list = list;
		}

		public boolean isHavefocus() {
			return havefocus;
		}

		public List<ShareEntry> getList() {
			return list;
		}

		public void setList(List<ShareEntry> list) {
			this.list = list;
		}

		public void setHavefocus(boolean havefocus) {
			this.havefocus = havefocus;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.entry_timeline_gridview_item, null);
			}

			AQuery aq2 = new AQuery(convertView);
			ShareEntry entry = (ShareEntry) getItem(position);
			// Recycled cells keep the previous entry's images, so both image views and the tag are
			// cleared before binding.
			aq2.id(R.id.entry_timeline_gridview_item_tagview).invisible();
			aq2.id(R.id.entry_timeline_gridview_item_tagview).getImageView()
					.setImageBitmap(null);
			aq2.id(R.id.entry_gridview_imageview).getImageView()
					.setImageBitmap(null);

			if (isHavefocus()) {
				aq2.id(R.id.entry_timeline_gridview_item).getView()
						.setBackgroundResource(R.drawable.grid_selector2);
			} else {
				aq2.id(R.id.entry_timeline_gridview_item).getView()
						.setBackgroundResource(R.color.transparent);
			}

			if (entry != null && entry.getName() != null) {
				boolean ispic = Utils.is_arr_contain(Utils.pic_format,
						entry.getName());
				boolean isvideo = Utils.is_arr_contain(Utils.video_format,
						entry.getName());
				if (ispic) {
					// The thumbnail URL is url2 with a width appended; with img_width 170 it ends
					// in "&thumbnail=170x". callBack is passed along for the image load.
					String url = new StringBuilder(String.valueOf(entry.getUrl2())).append(
							"&thumbnail=").append(img_width).append("x")
							.toString();
					utils.showImageView(mainApp.getPreferences(), url, aq2,
							R.id.entry_gridview_imageview, 0, callBack);
				}
				if (isvideo) {
					aq2.id(R.id.entry_timeline_gridview_item_tagview).visible();
					aq2.id(R.id.entry_timeline_gridview_item_tagview).image(
							R.drawable.video);
				}
				if (!ispic && !isvideo) {
					aq2.id(R.id.entry_timeline_gridview_item_tagview).visible();
					aq2.id(R.id.entry_timeline_gridview_item_tagview).image(
							R.drawable.qita);
				}
			}

			convertView.setOnFocusChangeListener(ShareTimeLine_BackupActivity.this);

			return convertView;
		}
	}

	int cur_pos = 0;
	int cloumn_num = 4;

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The position sent is the index in the whole newest-first group list, not within the day,
		// so the viewer receives every entry of every day.
		if (list.contains(adapterView.getItemAtPosition(position))) {
			Intent intent = new Intent(this, SharePhotoViewActivity.class);
			intent.putExtra("pos",
					list.indexOf(adapterView.getItemAtPosition(position)));
			intent.putExtra("list", (Serializable) list);
			startActivity(intent);
		}

	}

	/**
	 * Keeps the selected cell's row visible by scrolling one cell height whenever the selection
	 * moves to a different grid row.
	 */
	public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			long id) {

		if (MainApp.ISDEBUG) {
			Log.i("xxc", "ShareTimeLineActivity onItemSelected  cur_pos,arg2==>"
					+ cur_pos + "," + position);
		}

		// For example, with 4 columns, moving from position 3 to 7 goes from row 1 to row 2, so
		// the view scrolls down by the selected cell's height.
		if (getLineByPos(position, cloumn_num) - getLineByPos(cur_pos, cloumn_num) > 0) {
			if (MainApp.ISDEBUG) {
				Log.i("xxc",
						"ShareTimeLineActivity down  arg1.getHeight,scrollView.getScrollY==>"
								+ view.getHeight() + ","
								+ scrollView.getScrollY());
			}
			int l_height = view.getHeight();
			scrollView.smoothScrollTo(0, scrollView.getScrollY() + l_height);
		}
		if (getLineByPos(position, cloumn_num) - getLineByPos(cur_pos, cloumn_num) < 0) {
			if (MainApp.ISDEBUG) {
				Log.i("xxc",
						"ShareTimeLineActivity up    arg1.getHeight,scrollView.getScrollY==>"
								+ view.getHeight() + ","
								+ scrollView.getScrollY());
			}
			int l_height = view.getHeight();
			scrollView.smoothScrollTo(0, scrollView.getScrollY() - l_height);
		}
		cur_pos = position;
	}

	/**
	 * Returns the 1-based row of a 0-based position, which is ceil((pos+1)/column). With column 4,
	 * pos 3 gives 4/4 = row 1, and pos 4 gives 5/4 = 1 remainder 1, so row 2.
	 */
	public int getLineByPos(int pos, int column) {
		pos += 1;
		int r = pos % column;
		int c = pos / column;
		if (r > 0) {
			c++;
		}
		return c;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (MainApp.ISDEBUG) {
			Log.i("xxc", "ShareTimeLineActivity onNothingSelected  ");
		}

	}

	/**
	 * This listener is also attached to row containers and grid cells. Only views that match the
	 * grid id or are CustomGridView instances change anything here.
	 */
	public void onFocusChange(View v, boolean hasFocus) {

		String key = null;
		if (v.getTag() != null) {
			key = v.getTag().toString();
		}
		if ((v.getId() == R.id.lay_timeline_item_gridview)|| v instanceof CustomGridView) {
			GridAdapter adapter = (GridAdapter) ((GridView) v).getAdapter();

			if (hasFocus) {
				curGridView = (GridView) v; // 永远是当前焦点的那一个
				if (MainApp.ISDEBUG) {
					Log.i("xxc",
							"ShareTimeLineActivity onFocusChange  true => curGridView.getSelectedItemPosition()=>"
									+ curGridView.getSelectedItemPosition());
				}
				// cur_pos is taken from the newly focused grid so that the row arithmetic in
				// onItemSelected starts from that grid's current selection.
				cur_pos = curGridView.getSelectedItemPosition();
				// mapview.get(key) is the day label of the row whose grid has the same date tag;
				// focus turns it to the highlighted background with black text.
				mapview.get(key).setBackgroundResource(R.drawable.click);
				mapview.get(key).setTextColor(
						getResources().getColor(android.R.color.black));
			}
			if (!hasFocus) {
				mapview.get(key).setBackgroundResource(R.drawable.unclick);
				mapview.get(key).setTextColor(
						getResources().getColor(android.R.color.white));
			}
			// Tells the adapter to redraw its cells with or without the selector background.
			adapter.setHavefocus(hasFocus);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Looks up the views that focus would move to above and below the current view inside the
	 * scroll view, and only logs the downward one's tag.
	 */
	public void showViewFocus(View currentFocused) {
		View nextFocused_top = FocusFinder.getInstance().findNextFocus(
				scrollView, currentFocused, View.FOCUS_UP);
		View nextFocused_down = FocusFinder.getInstance().findNextFocus(
				scrollView, currentFocused, View.FOCUS_DOWN);

		if (nextFocused_down != null) {
			if (MainApp.ISDEBUG) {
				Log.i("xxc", "ShareTimeLineActivity showViewFocus getTag=>"
						+ nextFocused_down.getTag());
			}
			if (nextFocused_down.getTag() != null) {
				if (MainApp.ISDEBUG) {
					Log.i("xxc",
							"ShareTimeLineActivity showViewFocus getTag.toString()=>"
									+ nextFocused_down.getTag().toString());
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
