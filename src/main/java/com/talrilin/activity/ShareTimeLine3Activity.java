/*
 * Shows the shares of one group as a date timeline. init_data reads the GroupShare passed in the
 * intent, queries its ShareEntry rows through the DAO, and groupby_date buckets them by formatted
 * day into map, with the day keys kept in key_sort. ListAdapter turns each day key into a row
 * holding a GridView, and each row's GridAdapter renders that day's entries as thumbnails or
 * badges. Focus callbacks highlight the day label of whichever grid has focus, and clicking a cell
 * opens SharePhotoViewActivity at that entry's index in the full list. A registered UpdateCallBack
 * re-runs the query and grouping when notified, and a LoginCallBack refreshes every grid once.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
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
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.db.ShareEntry;
import com.talrilin.db.ShareEntryDao;
import com.talrilin.activity.entry.GroupShare;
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

/**
 * The activity is the focus, item-click and item-selection listener for every grid and cell it
 * creates, so the overrides below are shared by all day rows.
 */
public class ShareTimeLine3Activity extends Activity implements View.OnFocusChangeListener,View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener{

	
	MainApp mainApp;
	LinearLayout line;
	
	GroupShare group;
	/**
	 * Holds every entry of the group, reordered newest first by share_groupby_date; onItemClick
	 * looks entries up here, so it must hold the same objects the grids show.
	 */
	List<ShareEntry> list;
	

	
	Utils utils = new Utils();
	
 /**
  * Registered in Utils.update_list from onCreate; ok() rebuilds the whole timeline from a fresh
  * query rather than patching the current one.
  */
 UpdateCallBack updateCallBack = new UpdateCallBack() {
		
		@Override
		public void ok() {
			
			List<ShareEntry> list_ = mainApp.getShareEntryDao().queryBuilder().where(ShareEntryDao.Properties.Groupid.eq(group.getId())).list();
			
			List<String> keysort = new ArrayList<String>();
			Map<String, List<ShareEntry>> map_ = new HashMap<String, List<ShareEntry>>();
			
			
			// When the fresh query is empty only the visibility flips; list, map and key_sort keep
			// their old contents.
			if(!list_.isEmpty()){
				
				aq.id(R.id.activity_share_timeline_listview).visible();
				aq.id(R.id.activity_share_timeline_line_tagtxt).gone();
				
				// groupby_date fills keysort and map_ from list_, but its sort_map_key step sorts
				// the key_sort field, which is replaced just below, so the order used here is the
				// order in which share_groupby_date first met each day.
				groupby_date(list_, keysort, map_);
				
				// list is replaced together with map because onItemClick searches list for the
				// entry of the clicked cell.
				list = list_;
				
				// Cleared in place so days that no longer have entries drop out;
				// ListAdapter.getView reads this field.
				map.clear();
				map.putAll(map_);
				
				
				if (MainApp.ISDEBUG)
				Log.i("xxc", "ShareTimeLineActivity updateCallBack JSONObject.toJSONString(keysort)==>"+JSON.toJSONString(keysort));
				
				// The days shown are the new data's, newest first, in the list that init_data fills.
				key_sort.clear();
				key_sort.addAll(keysort);
				// A new ListAdapter makes the list rebind every row, which builds fresh
				// GridAdapters from the new map.
				aq.id(R.id.activity_share_timeline_listview).adapter(new ListAdapter());
				aq.id(R.id.activity_share_timeline_listview).itemSelected(selectedListener);
				
				
			}else{
				aq.id(R.id.activity_share_timeline_listview).gone();
				aq.id(R.id.activity_share_timeline_line_tagtxt).visible();
			}
			
			
			
		}
	};
	
	 boolean isfirst = true;
	AQuery aq ;
	 ViewPager viewPager;
	 
	boolean finish_focus = false;
	
	/**
	 * Message codes: 0 only logs, 1 puts focus back on curGridView at cur_pos, 3 makes every
	 * recorded grid unfocusable and routes its focus changes to this activity.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 0:
				
				if (MainApp.ISDEBUG)
				Log.i("xxc", "ShareTimeLineActivity handler 0==>");
				
				break;
			case 1:

				if (MainApp.ISDEBUG)
				Log.i("xxc", "ShareTimeLineActivity handler 1==>");
				
				// curGridView must already be set, by onFocusChange or request_child_focus, or
				// this case throws.
				curGridView.setFocusable(true);
				curGridView.requestFocus();
				curGridView.setSelection(cur_pos);

			break;
			case 3:
				for (GridView view : gridViews) {
					// findViewById on a view returns that view itself when its own id matches, so
					// both calls act on the GridView.
					view.findViewById(R.id.lay_timeline_item_gridview).setOnFocusChangeListener(ShareTimeLine3Activity.this);
					view.findViewById(R.id.lay_timeline_item_gridview).setFocusable(false);
				}
				
				break;
			default:
				break;
			}
			
		}
	};
	
	List<List<ShareEntry>> lists = new ArrayList<List<ShareEntry>>();
	/**
	 * Day keys in display order; ListAdapter's rows follow it and request_child_focus walks it to
	 * find the next day.
	 */
	List<String> key_sort = new ArrayList<String>();
	/**
	 * Latest GridAdapter per day key, overwritten each time a row is bound; the login callback
	 * invalidates all of them.
	 */
	Map<String, GridAdapter> adapterMap = new HashMap<String, GridAdapter>();
	/**
	 * Day-number label per key, used by onFocusChange to highlight the focused day.
	 */
	Map<String, TextView> mapview = new HashMap<String, TextView>();
	/**
	 * Every grid bound so far; grids are appended on each bind, so one key can appear more than
	 * once.
	 */
	List<GridView> gridViews = new ArrayList<GridView>();
	
	int init_c = 10;
	int call_c = init_c/2;
	String call_key = null;
	
	int i=0;
	int gridid_init = 100;
	int init_step = 0;
	
	/**
	 * When the list selects a row, focus moves to the row and then into its grid, so key
	 * navigation lands in the cells.
	 */
	AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			
			if (MainApp.ISDEBUG)
			Log.i("xxc", "selectedListener tag==>"+view.findViewById(R.id.lay_timeline_item_gridview).getTag().toString());
			
			view.requestFocus();
			view.findViewById(R.id.lay_timeline_item_gridview).requestFocus();
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	GridView curGridView;
	/**
	 * Entries grouped by day key; each value holds entries taken from list, so cells refer to the
	 * same objects onItemClick searches for.
	 */
	Map<String, List<ShareEntry>> map = new HashMap<String, List<ShareEntry>>();
	/**
	 * Thumbnail width sent with each image request, giving "&thumbnail=170x" by default.
	 */
	int img_width = 170;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_timeline);
		aq = new AQuery(this);
		
		mainApp = (MainApp) getApplication();
		
		if (!Utils.update_list.contains(updateCallBack)) {
			Utils.update_list.add(updateCallBack);
		}
		
		
		init_view();
		init_data();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Utils.update_list is static, so without this removal a later update would call ok() on
		// the destroyed activity.
		Utils.update_list.remove(updateCallBack);
	}
	


	// 0: first row when all items fit in one row, 1: first row of several, 2: last row, -1: elsewhere
	public int pos2localtion(int pos,int count,int row_max){
	// Worked cases with row_max 4: pos 2 of 3 gives 0; pos 2 of 8 gives 1; pos 6 of 8 gives 2, as
	// the last full row spans 4..7; pos 9 of 10 gives 2, as the partial last row spans 8..9; pos 5
	// of 10 gives -1.
	int location = 0;
	// The first-row tests come first, so a first-row position never reports 2, even when it is
	// also in the last row.
	if(pos>=0&&pos<=row_max-1&&count<=row_max){
		location = 0;
	}else if(pos>=0&&pos<=row_max-1&&count>row_max){
		location = 1;
	}else if(count>row_max&&count%row_max==0){
		// With an exact multiple the last row starts at (count/row_max - 1)*row_max.
		int to = count/row_max;
		int from = (to-1)*row_max;
		int max = count-1;

		if(pos>=from&&pos<=max){
			location = 2;
		}else{
			location = -1;
		}

	}else if(count>row_max&&count%row_max!=0){
		// Otherwise the partial last row starts at the largest multiple of row_max not above
		// count.
		int from = count/row_max;
		from = from*row_max;
		int max = count-1;
		if(pos>=from&&pos<=max){
			location = 2;
		}else{
			location = -1;
		}
	}else{
		location = -1;
	}
	return location;
}
	public void request_child_focus(String tag){
		// Moves focus to the grid of the day after tag. An unknown tag gives indexOf -1, which
		// picks the first day; the last day has no successor and nothing happens.
		int index = key_sort.indexOf(tag);
		if(index<key_sort.size()-1){
			String tag_1 = key_sort.get(index+1);
			
			if (MainApp.ISDEBUG)
			Log.i("xxc", "ShareTimeLineActivity request_child_focus,tag==>"+tag_1);
			
			GridView v = null;
			// The last matching grid wins, which matters because gridViews can hold several grids
			// for one key.
			for (GridView view : gridViews) {
				if (view.getTag().toString().equals(tag_1)) {
					v = view;
				}
			}
			
			if (v!=null) {
				curGridView = v;
				
				
				curGridView.setFocusable(true);
				curGridView.requestFocus();
				// Selection 0 puts the cursor on the first cell of the next day.
				curGridView.setSelection(0);
			}
		}
	}
	
	public View get_parms_view(View view){
		View parms_view = view;
		// Returns the last child of line whose tag equals the view's tag, or the view itself if
		// none matches; the view and every child of line need a non-null tag.
		String tag = view.getTag().toString();
		
		for (int i = 0; i < line.getChildCount(); i++) {
			View v = line.getChildAt(i);
			if (v.getTag().toString().equals(tag)) {
				parms_view = v;
			}
		}
		return parms_view;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (isfirst && !gridViews.isEmpty()) {
			isfirst = false;
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		}
	}
	
	public void init_view(){
		
		// line is the container that action_insert_timeline adds day rows to and that
		// get_parms_view searches.
		line = (LinearLayout) aq.id(R.id.activity_share_timeline_line).getView();
		
	}
	
	public void init_data(){
		
		// The intent must carry a GroupShare under "group"; its id selects the entries.
		group = (GroupShare) getIntent().getSerializableExtra("group");
		
		list = mainApp.getShareEntryDao().queryBuilder().where(ShareEntryDao.Properties.Groupid.eq(group.getId())).list();
		
		if(list.isEmpty()){
			aq.id(R.id.activity_share_timeline_listview).gone();
			aq.id(R.id.activity_share_timeline_line_tagtxt).visible();
		}else{
			aq.id(R.id.activity_share_timeline_listview).visible();
			aq.id(R.id.activity_share_timeline_line_tagtxt).gone();
			
			// Here the fields themselves are filled, so sort_map_key orders the same key_sort the
			// adapter reads: days by calendar date, newest first.
			groupby_date(list, key_sort, map);
			
			aq.id(R.id.activity_share_timeline_listview).adapter(new ListAdapter());
			aq.id(R.id.activity_share_timeline_listview).itemSelected(selectedListener);//选择该元素 获得 焦点
		}
		
	}
	
	
	public void insert_timeline2(String key,int index,int id){
		action_insert_timeline(key, index,id);
	}
	
	public void insert_timeline(String key,int id){
		// -1 tells action_insert_timeline to append at the end of line.
		action_insert_timeline(key,-1,id);
	}
	
	public void action_insert_timeline(String key,int index,int id){
		
		// key is split on "-"; the row shows parts 0 and 1 joined by a dot as the date and part 2
		// as the day, so a key needs at least three parts.
		String[] arr = key.split("-");
		View convertView = getLayoutInflater().inflate(R.layout.lay_timeline_item, null);
		AQuery viewaq = new AQuery(convertView);
		
		// map must already hold key, or the new GridAdapter gets a null list.
		GridAdapter adapter = new GridAdapter(map.get(key));
		adapterMap.put(key, adapter);
		
		viewaq.id(R.id.lay_timeline_item_gridview).adapter(adapter);
		viewaq.id(R.id.lay_timeline_item_gridview).itemClicked(this);
		viewaq.id(R.id.lay_timeline_item_gridview).getGridView().setOnFocusChangeListener(this);
		viewaq.id(R.id.lay_timeline_item_gridview).itemSelected(this);//选择该元素 获得 焦点
		viewaq.id(R.id.lay_timeline_item_gridview).tag(key);
		viewaq.id(R.id.lay_timeline_item_date).text(arr[0]+"."+arr[1]);
		viewaq.id(R.id.lay_timeline_item_day).text(arr[2]);
		convertView.setTag(key);
		
		// Only positive ids are applied; 0 or less keeps the inflated view's id.
		if (id>0) {
			convertView.setId(id);
		}
		
		convertView.setOnFocusChangeListener(this);
		
		
		mapview.put(key, viewaq.id(R.id.lay_timeline_item_day).getTextView());
		
		gridViews.add(viewaq.id(R.id.lay_timeline_item_gridview).getGridView());
		// -1 appends and 0 or more inserts at that position; any other negative value builds and
		// records the row without adding it to line.
		if (index==-1) {
			line.addView(convertView);
		}else if(index>=0){
			line.addView(convertView,index);
		}
		
	}
	
		
		public void groupby_date(List<ShareEntry> l,List<String> keysort,Map<String, List<ShareEntry>> map){
			
			// The sort works on the key_sort field, not on keysort, so a caller passing another
			// list gets it in share_groupby_date's order.
			share_groupby_date(l, keysort, map);
			
			sort_map_key();
			
		}
		
		public void share_groupby_date(List<ShareEntry> list,List<String> keysort,Map<String, List<ShareEntry>> map){
			
			
			// Only the key list is cleared; map keeps any earlier groups, and an entry already in
			// its day's list is skipped by equals.
			keysort.clear();
			
			// Sorts the caller's list in place by getDate's natural order, then reverses it, so
			// entries, and through them first-seen days, come newest first.
			Collections.sort(list, new Comparator<ShareEntry>() {

				@Override
				public int compare(ShareEntry lhs, ShareEntry rhs) {
					return lhs.getDate().compareTo(rhs.getDate());
				}
			});
			
			
			Collections.reverse(list);
			
			
			for (ShareEntry shareEntry : list) {
				
				// getDate is parsed as a long before formatting, so it must hold a number; the
				// formatted day is both the map key and the row label.
				String date = Utils.format_date(Long.valueOf(shareEntry.getDate()));
				
				if (!keysort.contains(date)) {
					keysort.add(date);
				}
				
				if(!map.containsKey(date)){
					List<ShareEntry> l = new ArrayList<ShareEntry>();
					l.add(shareEntry);
					map.put(date, l);
				}else{
					if (!map.get(date).contains(shareEntry)) {
						map.get(date).add(shareEntry);
					}
				}
				
			}
			
		}
		
		public void sort_map_key(){
			
			// Keys are compared by their date2timemillis strings in ascending order, then reversed
			// to newest first.
			Collections.sort(key_sort, new Comparator<String>() {

				@Override
				public int compare(String lhs, String rhs) {
					return date2timemillis(lhs.split("-")).compareTo(date2timemillis(rhs.split("-")));
				}
			});
			
			Collections.reverse(key_sort);
			System.out.println(key_sort);
		}
		
		public String date2timemillis(String[] arr){
			// Only year, month and day are set, with month made zero-based by the -1 as Calendar
			// expects; the other fields keep the current time.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, Integer.valueOf(arr[0]));
			calendar.set(Calendar.MONTH, Integer.valueOf(arr[1]) - 1);
			calendar.set(Calendar.DATE, Integer.valueOf(arr[2]));
			return String.valueOf(calendar.getTimeInMillis());
		}




		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// The clicked entry is located in the full list by equals, and its index there, not
			// the cell position, is sent, so the viewer gets the whole group.
			if (list.contains(parent.getItemAtPosition(position))) {
				Intent intent = new Intent(this,SharePhotoViewActivity.class);
				intent.putExtra("pos", list.indexOf(parent.getItemAtPosition(position)));
				intent.putExtra("list", (Serializable)list);
				startActivity(intent);
			}
			
			
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			
		}
		
		public int getHeightByPos(int pos,int column,int size){
			// Height of the rows up to and including pos. With column 4, pos 5 gives num 6, one
			// full row plus a remainder, so c is 2 and the result is 2*size.
			int num = pos+1;
			int i = num%column;
			int c = num/column;
			if(i>0){
				c = c+1;
			}
			return c*size;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			if (MainApp.ISDEBUG)
			Log.i("xxc", "ShareTimeLineActivity onNothingSelected  ");
		}


		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// For a day grid the tag is its date key, set in ListAdapter.getView or
			// action_insert_timeline.
			String key = null;
			if (null!=v.getTag()) {
				key = v.getTag().toString();
			}
			
			// Day grids match by id or by being a CustomGridView; their key must be in mapview or
			// the label update throws.
			if(v.getId()==R.id.lay_timeline_item_gridview||v instanceof CustomGridView){//时间线
				
				curGridView = (GridView) v;
				
				GridAdapter adapter = (GridAdapter) ((GridView) v).getAdapter();
				
				
				if(hasFocus){
					mapview.get(key).setBackgroundResource(R.drawable.click);
					mapview.get(key).setTextColor(getResources().getColor(android.R.color.black));
				}
				
				if(!hasFocus){
					mapview.get(key).setBackgroundResource(R.drawable.unclick);
					mapview.get(key).setTextColor(getResources().getColor(android.R.color.white));
				}
				
				// The flag selects the cell background in GridAdapter.getView, so
				// notifyDataSetChanged redraws the cells with the selector only while the grid has
				// focus.
				adapter.setHavefocus(hasFocus);
				adapter.notifyDataSetChanged();
			}
			
			// Cells also report here because GridAdapter.getView gives them this listener; for
			// them it only logs.
			if(v.getId()==R.id.entry_timeline_gridview_item){
				
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "ShareTimeLineActivity entry_timeline_gridview_item  ");
				}
				
			}
			
			if(v.getId()==R.id.activity_share_timeline_scrollview){//滚动视图
				
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "ShareTimeLineActivity activity_share_timeline_scrollview  ===>"+hasFocus);
				}
				
			}
			
			if (MainApp.ISDEBUG) {
				Log.i("xxc", "ShareTimeLineActivity onFocusChange key=>"+key);
				Log.i("xxc", "ShareTimeLineActivity onFocusChange hasFocus=>"+hasFocus);
			}
			
			
		}
		
		String select_key = null;
		int cur_pos = 0;
		int cloumn_num = 4;
		
		/**
		 * Adapter for one day's grid: list is that day's entries from map, and havefocus, true at
		 * first, selects the cell background.
		 */
		class GridAdapter extends BaseAdapter{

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

			boolean havefocus = true;
			List<ShareEntry> list;
			public GridAdapter(List<ShareEntry> list){
				this.list = list;
			}
			
			
			@Override
			public int getCount() {
				// list comes from map.get(key); a key missing from map leaves it null and this
				// call throws.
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
			public View getView(int index, View convertView, ViewGroup parent) {
				
				if(convertView == null){
					convertView = getLayoutInflater().inflate(R.layout.entry_timeline_gridview_item, null);
					
				}
				
				AQuery itemQuery = new AQuery(convertView);
				ShareEntry entry = (ShareEntry) getItem(index);
				
				
				
				// The badge is hidden first so a recycled cell does not keep a badge from an
				// earlier entry.
				itemQuery.id(R.id.entry_timeline_gridview_item_tagview).invisible();
				
				//设置背景
				if(isHavefocus()){
					itemQuery.id(R.id.entry_timeline_gridview_item).getView().setBackgroundResource(R.drawable.grid_selector2);
				}else{
					itemQuery.id(R.id.entry_timeline_gridview_item).getView().setBackgroundResource(R.color.transparent);
				}
				
				
				// Entries without a name get only the background. The name is tested against
				// Utils.pic_format and Utils.video_format, and when both match, both branches run.
				if(null!=entry&&null!=entry.getName()){
					boolean ispic = Utils.is_arr_contain(Utils.pic_format, entry.getName());
					boolean isvideo = Utils.is_arr_contain(Utils.video_format, entry.getName());
					
					if(ispic){
						
						// The thumbnail URL is url2 plus the width, e.g. "&thumbnail=170x";
						// callBack is handed to showImageView with the request.
						String url = entry.getUrl2()+"&thumbnail="+img_width+"x";
						utils.showImageView( mainApp.getPreferences(), url, itemQuery, R.id.entry_gridview_imageview, 0,callBack);
						
					}
					
					if(isvideo){
						itemQuery.id(R.id.entry_timeline_gridview_item_tagview).visible();
						itemQuery.id(R.id.entry_timeline_gridview_item_tagview).image(R.drawable.video);
					}
					
					if(!ispic&&!isvideo){
						itemQuery.id(R.id.entry_timeline_gridview_item_tagview).visible();
						itemQuery.id(R.id.entry_timeline_gridview_item_tagview).image(R.drawable.qita);
					}
					
				}
				
				
				convertView.setOnFocusChangeListener(ShareTimeLine3Activity.this);
				
				return convertView;
			}
			
		}
		
		/**
		 * Guards the login callback so its refresh runs once per activity.
		 */
		boolean iscallback = false;
		LoginCallBack callBack = new LoginCallBack() {
			
			@Override
			public void ok() {
				if (!iscallback) {
					iscallback = true;
					// The callback removes itself from Utils.logincb_list before refreshing.
					Utils.logincb_list.remove(callBack);
					
					if (MainApp.ISDEBUG) {
						Log.i("xxc", "ShareTimeLineActivity LoginCallBack==>");
					}

					// Invalidating every stored adapter makes each grid rebuild its cells, which
					// calls showImageView again for the pictures.
					for (String  key: adapterMap.keySet()) {
						
						adapterMap.get(key).notifyDataSetInvalidated();
						
					}
					
				}
			}
			
			@Override
			public void error() {
				
			}
		};

		class ListAdapter extends BaseAdapter{

			boolean havefocus= true;
			
			public boolean isHavefocus() {
				return havefocus;
			}

			public void setHavefocus(boolean havefocus) {
				this.havefocus = havefocus;
			}

			public ListAdapter(){
				
			}
			
			@Override
			public int getCount() {
				// The count follows key_sort, so key_sort and map must both be updated before the
				// list rebinds.
				return key_sort.size();
			}

			@Override
			public Object getItem(int pos) {
				return key_sort.get(pos);
			}

			@Override
			public long getItemId(int pos) {
				return pos;
			}

			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				
				if (convertView ==null) {
					convertView = getLayoutInflater().inflate(R.layout.lay_timeline_item, null);
				}
				
				String key = key_sort.get(pos);
				
				String[] arr = key.split("-");
				
				AQuery viewaq = new AQuery(convertView);
				
				// Each bind builds a new GridAdapter and replaces the day's entry in adapterMap,
				// so the login refresh reaches only the latest adapter per key.
				GridAdapter adapter = new GridAdapter(map.get(key));
				adapterMap.put(key, adapter);
				
				viewaq.id(R.id.lay_timeline_item_gridview).adapter(adapter);
				viewaq.id(R.id.lay_timeline_item_gridview).itemClicked(ShareTimeLine3Activity.this);
				viewaq.id(R.id.lay_timeline_item_gridview).getGridView().setOnFocusChangeListener(ShareTimeLine3Activity.this);
				viewaq.id(R.id.lay_timeline_item_gridview).itemSelected(ShareTimeLine3Activity.this);//选择该元素 获得 焦点
				viewaq.id(R.id.lay_timeline_item_gridview).tag(key);
				viewaq.id(R.id.lay_timeline_item_date).text(arr[0]+"."+arr[1]);
				viewaq.id(R.id.lay_timeline_item_day).text(arr[2]);
				// Row and grid both carry the key, which onFocusChange and request_child_focus use
				// to find the day.
				convertView.setTag(key);
				
				// mapview keeps the label of the row most recently bound for the key.
				mapview.put(key, viewaq.id(R.id.lay_timeline_item_day).getTextView());
				
				// The grid is appended on every bind, including when a recycled row is bound
				// again.
				gridViews.add(viewaq.id(R.id.lay_timeline_item_gridview).getGridView());
				
				
				
				
				return convertView;
			}
			
		}
		
		
		
	}
