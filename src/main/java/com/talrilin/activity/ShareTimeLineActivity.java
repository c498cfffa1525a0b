/*
 * Shows share entries as a four-column grid timeline, grouped by day with the newest day first,
 * either for all entries or for the group passed in the intent. init_data and the update callback
 * run the same pipeline off the UI thread. That pipeline queries the DAO, drops entries that are
 * neither picture nor video, sorts and groups them by formatted date into map and key_sort, pads
 * each day to full rows with non-focusable placeholders, and flattens the result into list_show
 * for the grid adapter. A floating date label follows the selected row through handler messages
 * 102 and 103. dispatchKeyEvent reads cur_pos, set by onItemSelected, to keep D-pad moves off
 * placeholders.
 */
package com.talrilin.activity;

import static com.talrilin.MainApp.ISDEBUG;
import static com.talrilin.utils.Utils.format_date;
import static com.talrilin.utils.Utils.is_arr_contain;
import static com.talrilin.utils.Utils.pic_format;
import static com.talrilin.utils.Utils.update_list;
import static com.talrilin.utils.Utils.video_format;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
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
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.db.ShareEntry;
import com.talrilin.db.ShareEntryDao;
import com.talrilin.utils.UpdateCallBack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareTimeLineActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	Context ctx;
	AQuery aq;
	MainApp mainApp;
	/**
	 * Real entries after filtering, sorted newest first in place by share_groupby_date;
	 * onItemClick passes an index into this list.
	 */
	List<ShareEntry> list;
	/**
	 * Scratch list of day keys that the update callback fills before copying them into key_sort.
	 */
	List<String> keysort;
	GroupShare group;
	TextView lay_timeline_item_day;
	TextView lay_timeline_item_date;
	LinearLayout loading_lay;
	GridAdapter adapter;
	GridView gridView;
	View mOldView;
	/**
	 * Floating day label whose top margin is set by handler message 102.
	 */
	LinearLayout date_lay;
	ViewPager viewPager;
	/**
	 * Added to update_list in onCreate and removed in onDestroy; each ok() rebuilds the whole
	 * timeline from the database and refreshes the grid in place when an adapter already exists.
	 */
	UpdateCallBack updateCallBack = new UpdateCallBack() {
		
		@Override
		public void ok() {
			if(ISDEBUG){
				Log.i("xxc", "ShareTimeLineActivity updateCallBack");
			}
			new AsyncTask<String, String, String>() {
				// The rows to show, built here and put into the adapter's list on the UI thread.
				List<ShareEntry> show = new ArrayList<ShareEntry>();
				
				@Override
				protected String doInBackground(String... params) {
					long start1 = System.currentTimeMillis();
					List<ShareEntry> list_ = null;
					if (group == null) {
						list_ = mainApp.getShareEntryDao().loadAll();
					} else {
						list_ = mainApp.getShareEntryDao().queryBuilder()
								.where(ShareEntryDao.Properties.Groupid.eq(group.getId())).list();
						
					}
					if(ISDEBUG){
						Log.i("xxc", "timeline  query time===>" + (System.currentTimeMillis() - start1));
					}
					
					long start2 = System.currentTimeMillis();
					clear_nodisplay(list_);
					// The new grouping is built in locals first, then copied into the shared map and
					// key_sort. list is replaced rather than refilled: greenDAO answers an empty
					// query (an empty group) with an immutable list.
					keysort = new ArrayList<String>();
					Map<String,List<ShareEntry>> map_ = new HashMap<String,List<ShareEntry>>();
					groupby_date(list_,keysort,map_);
					list = list_;
					map.clear();
					map.putAll(map_);
					key_sort.clear();
					key_sort.addAll(keysort);
					
					// Same padding as init_data: a day with 6 entries gives r = 2, so entries 4
					// and 5 are flagged as the last line and 2 placeholders bring the day to 8
					// cells.
					for(String key:key_sort){
						List<ShareEntry> l = map.get(key);
						int count = l.size();
						int r   = l.size()%cloumn_num;
						if(r>0){
							for(int i=r;i>=1;i--){
								l.get(count-i).setIslastline(true);
							}
							for(int i=1;i<=(cloumn_num-r);i++){
								ShareEntry entry = new ShareEntry();
								entry.setIsfocusable(false);
								entry.setIslastline(true);
								l.add(entry);
							}
						}
						
						// A full day, such as 8 entries, only gets its last 4 cells flagged; count
						// is at least cloumn_num here because every day holds at least one entry
						// and r is 0.
						if(r==0){
							for(int i=cloumn_num;i>=1;i--){
								l.get(count-i).setIslastline(true);
							}
						}
						
						show.addAll(l);
					}
					if(ISDEBUG){
						Log.i("xxc", "timeline  groupby time===>" + (System.currentTimeMillis() - start2));
					}
					
					
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// list_show is replaced here, on the UI thread, so it does not change while
					// the adapter reads it.
					list_show.clear();
					list_show.addAll(show);

					if (list.isEmpty()) {
						aq.id(R.id.activity_share_timeline_fra_lay).gone();
						aq.id(R.id.activity_share_timeline_line_tagtxt).visible();

					} else {
						aq.id(R.id.activity_share_timeline_fra_lay).visible();
						aq.id(R.id.activity_share_timeline_line_tagtxt).gone();
						if(ISDEBUG){
							Log.i("xxc2", "(adapter==null) callback=====>"+(adapter==null));	
						}
						
						// An existing adapter already holds list_show, so notifying is enough;
						// message 103 then repositions and relabels the date float for the current
						// selection after 100 ms.
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							handler.sendEmptyMessageDelayed(103, 100);
						} else {
							long start1 = System.currentTimeMillis();
							adapter = new GridAdapter(key,list_show);
							gridView.setAdapter(adapter);
							if(ISDEBUG){
								Log.i("xxc", "adapter time===>" + (System.currentTimeMillis() - start1));
							}
								
							
							// Labels the float with the first, newest day; the text is split into
							// year.month and day, so format_date's result must have three
							// '-'-separated parts.
							if (list_show.get(0).getDate() != null) {
								String date = format_date(Long.valueOf(list_show.get(0).getDate()));
								if (date != cur_date) {
									String[] arr = date.split("-");
									lay_timeline_item_date.setText(arr[0]+ "." + arr[1]);
									lay_timeline_item_day.setText(arr[2]);
									cur_date = date;
									date_lay.setVisibility(View.VISIBLE);
								}

							}
							handler.sendEmptyMessageDelayed(2, 100);
						}

					}
				}
			}.execute();
		}

	};
	boolean isfirst = true;
	boolean finish_focus = false;
	
	/**
	 * Drops the in-memory token and stores an empty one in preferences; commit() writes
	 * synchronously.
	 */
	public void test_token() {
        mainApp.access_token = null;
        mainApp.getPreferences().edit().putString("token", "").commit();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_timeline);
		ctx = this;
		aq = new AQuery(this);
		mainApp = (MainApp) getApplication();
		// Registering here lets a later ok() rebuild this screen; onDestroy removes it again.
		update_list.add(updateCallBack);
		init_view();
		init_data();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so update_list no longer calls into this finished activity.
		update_list.remove(updateCallBack);
		mainApp.clear_cache();
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    // Umeng analytics session tracking, paired with the call in onPause.
	    MobclickAgent.onResume(this);
	  }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		default:
			break;
		}
	}

	public void init_view() {
		gridView = (GridView) findViewById(R.id.activity_share_timeline_gridview);
		loading_lay = (LinearLayout) aq.id(
				R.id.activity_share_timeline_loading).getView();
		date_lay = (LinearLayout) findViewById(R.id.activity_share_timeline_date_lay);
		lay_timeline_item_day = (TextView) findViewById(R.id.lay_timeline_item_day);
		lay_timeline_item_date = (TextView) findViewById(R.id.lay_timeline_item_date);
	
		// Hidden until rendered data supplies a date.
		date_lay.setVisibility(View.GONE);
		
		gridView.setOnItemClickListener(this);
		gridView.setOnItemSelectedListener(this);
		
	}

	/**
	 * Reads the group extra, where null means all entries, and builds list, key_sort, map and
	 * list_show in the background; render_data then shows them on the UI thread. It appends to
	 * list_show and map without clearing them, so it expects them empty.
	 */
	public void init_data() {
		group =  (GroupShare) getIntent().getSerializableExtra("group");
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				
				long start1 = System.currentTimeMillis();
				if(group == null){
					list = mainApp.getShareEntryDao().loadAll();
				}else{
					list = mainApp.getShareEntryDao().queryBuilder()
							.where(ShareEntryDao.Properties.Groupid.eq(group.getId())).list();
					
				}
				if(ISDEBUG){
					Log.i("xxc", "timeline  query time===>" + (System.currentTimeMillis() - start1));
				}
				
				long start2 = System.currentTimeMillis();
				
				clear_nodisplay(list);
				
				// Passing the key_sort field directly lets sort_map_key, which sorts key_sort
				// itself, order these keys.
				groupby_date(list,key_sort,map);
				if(ISDEBUG){
					Log.i("xxc", "init_data list.size()===>" + list.size());
				}
				
				
				// pad each date group to full rows with non-focusable placeholders and mark its last row
				for(String key:key_sort){
					List<ShareEntry> l = map.get(key);
					int count = l.size();
					// r is the number of cells in the day's last row; with 4 columns, 9 entries
					// leave r = 1, so entry 8 is flagged and 3 placeholders follow.
					int r   = l.size()%cloumn_num;
					if(r>0){
						for(int i=r;i>=1;i--){
							l.get(count-i).setIslastline(true);
						}
						for(int i=1;i<=(cloumn_num-r);i++){
							ShareEntry entry = new ShareEntry();
							entry.setIsfocusable(false);
							entry.setIslastline(true);
							l.add(entry);
						}
					}
					
					if(r==0){
						for(int i=cloumn_num;i>=1;i--){
							l.get(count-i).setIslastline(true);
						}
					}
					
					list_show.addAll(l);
				}
				
				
				if(ISDEBUG){
					Log.i("xxc", "timeline  groupby time===>" + (System.currentTimeMillis() - start2));
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				long start2 = System.currentTimeMillis();
				render_data();
				if(ISDEBUG){
					Log.i("xxc", "timeline  render_data time===>" + (System.currentTimeMillis() - start2));
				}
				
			}
		}.execute();
	}
	
	/**
	 * Splits l into consecutive chunks of len; 10 items with len 4 give [0,4), [4,8) and [8,10).
	 * Chunks are subList views backed by l. A list no longer than len is returned as its only
	 * chunk, and len 0 throws ArithmeticException.
	 */
	public <T> List<List<T>> listSplitByLen(List<T> l, int len) {
		List<List<T>> list = new ArrayList<List<T>>();
		int s = l.size() / len;
		int r = l.size() % len;
		if (l.size() <= len) {
			list.add(l);
		} else {
			for (int i = 0; i < s; i++) {
				list.add(l.subList(i * len, (i + 1) * len));
			}

			if (r != 0) {
				list.add(l.subList(l.size() - r, l.size()));

			}
		}
		return list;
	}

	/**
	 * Same split as the other overload, but the chunks are appended to list2 instead of a new
	 * list.
	 */
	public <T> void listSplitByLen(List<List<T>> list2, List<T> l, int len) {
		int s = l.size() / len;
		int r = l.size() % len;
		if (l.size() <= len) {
			list2.add(l);
		} else {
			for (int i = 0; i < s; i++) {
				list2.add(l.subList(i * len, (i + 1) * len));
			}

			if (r != 0) {
				list2.add(l.subList(l.size() - r, l.size()));

			}
		}
	}
	int init_max_show_count = 20;
	/**
	 * On key-down, checks the cell in list_show that the D-pad would move to. When that cell is a
	 * placeholder, the event returns false without reaching super, so the grid stays where it is.
	 * This relies on cur_pos from onItemSelected.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:

				if (cur_pos-1>=0) {
					
					if(!list_show.get(cur_pos-1).isIsfocusable()){
						handled = false;
					}
					
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:

				if (cur_pos+1<list_show.size()) {
					if(!list_show.get(cur_pos+1).isIsfocusable()){
						handled = false;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:

				// Up and down jump a whole row of cloumn_num cells. When the target is a
				// placeholder, the search walks left along the target row for up to cur_pos %
				// cloumn_num steps; cur_pos 10 with target 6 empty tries 5, then 4.
				if (cur_pos-cloumn_num>0) {
					if(!list_show.get(cur_pos-cloumn_num).isIsfocusable()){
						handled = false;
						int r = cur_pos%cloumn_num;
						int index = cur_pos-cloumn_num;
						for(int i=1;i<=r;i++){
							ShareEntry entry_left = list_show.get(index-i);
							if(entry_left.isIsfocusable()){
								gridView.setSelection(index-i);
								break;
							}
						}
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:

				// Mirrors the up case: cur_pos 2 with a placeholder at 6 tries 5, then 4, and
				// selects the first real entry; if none is found, the selection stays.
				if (cur_pos+cloumn_num<list_show.size()) {
					if(!list_show.get(cur_pos+cloumn_num).isIsfocusable()){
						handled = false;
						int r = cur_pos%cloumn_num;
						int index = cur_pos+cloumn_num;
						for(int i=1;i<=r;i++){
							ShareEntry entry_left = list_show.get(index-i);
							if(entry_left.isIsfocusable()){
								gridView.setSelection(index-i);
								break;
							}
						}
					}
				}
				break;
			}
		}
		// Only events not blocked above reach the normal dispatch.
		if (handled) {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}
	
	/**
	 * Runs on the UI thread after init_data's background work and hides the loading view. With no
	 * picture or video entry left, it shows the empty-state text. Otherwise it binds list_show to
	 * a new adapter, labels the float with the first day, and focuses position 0 via message 2.
	 */
	public void render_data(){
		loading_lay.setVisibility(View.GONE);
		if (list.isEmpty()) {
			aq.id(R.id.activity_share_timeline_fra_lay).gone();
			aq.id(R.id.activity_share_timeline_line_tagtxt).visible();

		} else {
			aq.id(R.id.activity_share_timeline_fra_lay).visible();
			aq.id(R.id.activity_share_timeline_line_tagtxt).gone();

			long start1 = System.currentTimeMillis();
			adapter = new GridAdapter(key,list_show);
			gridView.setAdapter(adapter);
			if(ISDEBUG){
				Log.i("xxc", "adapter time===>" + (System.currentTimeMillis() - start1));
			}

			if(ISDEBUG){
				Log.i("xxc", "adapter list_show.size()===>" + list_show.size());
			}
			
			// The null check skips cells without a date.
			if (list_show.get(0).getDate() != null) {
				String date = format_date(Long.valueOf(list_show.get(0).getDate()));
				if (date != cur_date) {
					String[] arr = date.split("-");
					lay_timeline_item_date.setText(arr[0]+ "." + arr[1]);
					lay_timeline_item_day.setText(arr[2]);
					cur_date = date;
					date_lay.setVisibility(View.VISIBLE);
				}

			}
			
			handler.sendEmptyMessageDelayed(2, 100);
		}

	}
	/**
	 * Removes, in place, every entry whose name matches neither pic_format nor video_format.
	 * Removal is batched through temp because removing inside the for-each would throw
	 * ConcurrentModificationException.
	 */
	public void clear_nodisplay(List<ShareEntry> list){
		List<ShareEntry> temp = new ArrayList<ShareEntry>();
		for (ShareEntry entry : list) {
			boolean ispic = is_arr_contain(pic_format, entry.getName());
			boolean isvideo = is_arr_contain(video_format, entry.getName());
			if (!ispic && !isvideo) {
				temp.add(entry);
			}
		}
		list.removeAll(temp);
	}
	
	/**
	 * Groups l into keysort and map_, then sorts the key_sort field newest day first, whichever
	 * list was passed as keysort.
	 */
	public void groupby_date(List<ShareEntry> l,List<String> keysort,Map<String,List<ShareEntry>> map_){
		share_groupby_date(l, keysort, map_);
		sort_map_key();
	}
	/**
	 * Sorts list in place by date, then reverses it so it runs newest first. Walking it, keysort
	 * gets each day key once in first-seen order, and map_ gets each day's entries in the same
	 * order. An entry already in its day list, by equals, is not added twice, and a null date
	 * throws in compareTo.
	 */
	public void share_groupby_date(List<ShareEntry> list,List<String> keysort,Map<String,List<ShareEntry>> map_) {
		keysort.clear();

		Comparator<ShareEntry> comparator = new Comparator<ShareEntry>() {

			@Override
			public int compare(ShareEntry lhs, ShareEntry rhs) {
				return lhs.getDate().compareTo(rhs.getDate());
			}
		};

		Collections.sort(list, comparator);

		// 反序
		Collections.reverse(list);
		String date = null;
		for (ShareEntry shareEntry : list) {

			date = format_date(Long.valueOf(shareEntry.getDate()));

			if (!keysort.contains(date)) {
				keysort.add(date);
			}
			
			if (map_.containsKey(date)) {
				if(!map_.get(date).contains(shareEntry)){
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
	 * Orders key_sort by the calendar day each 'year-month-day' key stands for, newest first, via
	 * date2timemillis; every key must split into three integers.
	 */
	public void sort_map_key(){
		Comparator<String> comparator = new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return date2timemillis(lhs.split("-")).compareTo(
						date2timemillis(rhs.split("-")));
			}
		};

		Collections.sort(key_sort, comparator);

		Collections.reverse(key_sort);
	}
	
	/**
	 * Turns year, month (1-based, hence the -1 for Calendar) and day into epoch milliseconds,
	 * returned as a String; the time of day stays that of getInstance().
	 */
	public  String date2timemillis(String[] arr){
	        Calendar calendar = Calendar.getInstance();
	        calendar.set(Calendar.YEAR, Integer.valueOf(arr[0]));
	        calendar.set(Calendar.MONTH, Integer.valueOf(arr[1]) - 1);
	        calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(arr[2]));
	        return String.valueOf(calendar.getTimeInMillis());
	}
	/**
	 * Message 102 sets date_lay's top margin from msg.obj. Message 103 reads the selected cell's
	 * top and date, posts 102 and relabels the float. Message 2 focuses the grid and selects its
	 * first cell.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			case 102:
				// obj is a boxed Integer from obtainMessage; toString and valueOf recover it.
				int margin_top = Integer.valueOf(msg.obj.toString());
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) date_lay.getLayoutParams();
				if (params != null) {
					params.topMargin = margin_top;
					date_lay.setLayoutParams(params);
				}
				break;
			case 103:
				int top = 0;
				if(gridView.getSelectedView()!=null){
					top = gridView.getSelectedView().getTop();
				}
				int pos = gridView.getSelectedItemPosition();
				// getSelectedItemPosition returns -1 when nothing is selected, so the first cell
				// is used instead.
				if(pos<0){
					pos = 0;
				}

				// A negative top, from a row partly scrolled off, is sent as 0 so the margin never
				// goes negative.
				handler.sendMessage(handler.obtainMessage(102, top>0?top:0));
				if (list_show.get(pos).getDate() != null) {
					String date = format_date(Long.valueOf(list_show.get(pos).getDate()));
					if (date != cur_date) {
						String[] arr = date.split("-");
						lay_timeline_item_date.setText(arr[0]+ "." + arr[1]);
						lay_timeline_item_day.setText(arr[2]);
						cur_date = date;
						
					}

				}
				break;
			case 2:
				gridView.setFocusable(true);
				gridView.requestFocus();
				gridView.setSelection(0);
				break;
			default:
				break;
			}
		};

	};

	/**
	 * Feeds list_show cells to the grid, using each position as the item id; placeholders come
	 * back as views with visibility GONE.
	 */
	class GridAdapter extends BaseAdapter {
		String key;
		List<ShareEntry> list;
		boolean havefocus = true;

		public GridAdapter(String key,List<ShareEntry> list) {
			this.list = list;
			this.key = key;
		}

		public GridAdapter(List<ShareEntry> list) {

			this.list = list;
		}

		public String getkey() {
			return key;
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
			// Recycled views may have been hidden or may still hold old images, so visibility, the
			// tag image and the main image are reset before binding.
			convertView.setVisibility(View.VISIBLE);
			
			SimpleDraweeView imageView = (SimpleDraweeView) convertView.findViewById(R.id.entry_gridview_imageview);
			AQuery aq = new AQuery(convertView);
			aq.id(R.id.entry_timeline_gridview_item_tagview).invisible();
			aq.id(R.id.entry_timeline_gridview_item_tagview).getImageView().setImageBitmap(null);
			aq.id(R.id.entry_gridview_imageview).getImageView().setImageBitmap(null);
			ShareEntry entry = (ShareEntry) getItem(position);
			if(!entry.isIsfocusable()){
				 convertView.setVisibility(View.GONE);
			}else{
				 if (entry != null && entry.getName() != null) {
						boolean ispic = is_arr_contain(pic_format, entry.getName());
						boolean isvideo = is_arr_contain(video_format, entry.getName());

						if (ispic) {
							// Requests a thumbnail img_width*3 wide, which is 510 with the default
							// 170.
							String url = entry.getUrl2()+"&thumbnail="+img_width*3+"x";
							if(ISDEBUG){
								Log.i("xxc", "ShareTimeLineActivity "+"url=>"+url);
							}
							
							imageView.setImageURI(Uri.parse(url));
						}
						
						if (isvideo) {
							aq.id(R.id.entry_timeline_gridview_item_tagview).visible();
							aq.id(R.id.entry_timeline_gridview_item_tagview).image(R.drawable.video);
						}
						
						// Names matching neither format get the generic tag icon.
						if(!ispic &&!isvideo){
							aq.id(R.id.entry_timeline_gridview_item_tagview).visible();
							aq.id(R.id.entry_timeline_gridview_item_tagview).image(R.drawable.qita);
						}

					}
			}
			
			
			// Cells flagged as a day's last line by the padding loops, placeholders included, show
			// the padding view.
			if(entry.isIslastline()){
				aq.id(R.id.entry_timeline_gridview_item_padding).visible();
			}else{
				aq.id(R.id.entry_timeline_gridview_item_padding).gone();
			}
			return convertView;
		}
		
		
	}

	List<List<ShareEntry>> lists = new ArrayList<List<ShareEntry>>();
	List<String> key_sort = new ArrayList<String>();
	Map<String, GridAdapter> adapterMap = new HashMap<String, GridAdapter>();
	Map<String, TextView> mapview = new HashMap<String, TextView>();
	Map<String, GridView> mapgrid = new HashMap<String, GridView>();

	int init_c = 10;
	int call_c = init_c / 2;
	String call_key = null;

	int i = 0;
	
	List<List<ShareEntry>> list_ = new ArrayList<List<ShareEntry>>();
	/**
	 * Flattened grid contents, each day's entries followed by its placeholders; indexes here are
	 * grid positions, used by dispatchKeyEvent and onItemSelected.
	 */
	List<ShareEntry> list_show = new ArrayList<ShareEntry>();
	
	/**
	 * Day key mapped to that day's entries; the padding loops append placeholders to these lists.
	 */
	Map<String, List<ShareEntry>> map = new HashMap<String, List<ShareEntry>>();

	int img_width = 170;
	String select_key = null;
	/**
	 * Last selected grid position and its 1-based row, both updated by onItemSelected.
	 */
	int cur_pos  = 0;
	int cur_line = 1;
	String cur_date = null;
	/**
	 * Padding, row numbers and D-pad moves line up with the grid only while this equals the
	 * GridView's column count.
	 */
	int cloumn_num = 4;
	boolean next_adding = false;
	String key = null;
	
	/**
	 * Opens the photo viewer only for items found in list, passing that item's index in list,
	 * whose newest-first order matches the timeline, along with the group id or null.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if(list.contains(parent.getItemAtPosition(position))){
			mainApp.clear_cache();
			Intent intent = new Intent(this,SharePhotoViewActivity.class);
			intent.putExtra("pos",list.indexOf(parent.getItemAtPosition(position)));
			intent.putExtra("groupid",group == null ? null : group.getId());
			startActivity(intent);
		}
	}

	/**
	 * Records the selection for dispatchKeyEvent. Only when the selection moves to another row
	 * does it post 102 with the row's top, clamped at 0, and relabel the float with that cell's
	 * day.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		ShareEntry entry =(ShareEntry) parent.getItemAtPosition(position);
		if(ISDEBUG){
			Log.i("xxc", "ShareTimeLineActivity onItemSelected "+
				" entry==>"+JSON.toJSONString(entry));	
		}
		
		
		int line = getLineByPos(position,cloumn_num);
		if(line!=cur_line){
			int top = view.getTop();
			handler.sendMessage(handler.obtainMessage(102, top>0?top:0));
			if (list_show.get(position).getDate() != null) {
				String date = format_date(Long.valueOf(list_show.get(position).getDate()));
				if (date != cur_date) {
					String[] arr = date.split("-");
					lay_timeline_item_date.setText(arr[0]+ "." + arr[1]);
					lay_timeline_item_day.setText(arr[2]);
					cur_date = date;
					
				}

			}
		}
		
		cur_pos = position;
		cur_line = line;
	}
	
	/**
	 * Returns the 1-based row of a 0-based position, ceil((pos+1)/column); pos 5 with 4 columns
	 * gives r 2 and c 1, which rounds up to 2.
	 */
	public int getLineByPos(int pos,int column){
		int r = (pos+1)%column;
		int c = (pos+1)/column;
		if(r>0){
			c++;
		}
		
		return c;
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if(ISDEBUG){
			Log.i("xxc", "ShareTimeLineActivity onNothingSelected "+" ");	
		}
		
	}
	/**
	 * Closes the analytics session opened in onResume.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	  }
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mainApp.clear_cache();
	}
	  @SuppressLint("NewApi")
	@Override
	  public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		mainApp.clear_cache();
	}
	
	
}
