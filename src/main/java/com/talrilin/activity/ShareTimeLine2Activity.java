/*
 * Shows the share entries of one group, taken from the "group" intent extra and read through the
 * ShareEntry DAO, as a timeline of date rows in descending date order, each row holding lines of
 * up to four cells. init_data groups the entries by formatted date, builds one row per date and
 * focuses the newest entry's cell; focus on a cell highlights its row's day label, and a click
 * opens SharePhotoViewActivity at that entry. The rows and four shared structures are kept in
 * step: key_sort for row order, map for each date's entries, mapview for each row's day label and
 * maptag for each cell's TagItem. While the activity lives, updateCallBack sits in
 * Utils.update_list; its ok() requeries, drops, refills or inserts rows and then posts handler
 * message 3 to restore focus.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.androidquery.AQuery;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.db.ShareEntry;
import com.talrilin.db.ShareEntryDao;
import com.talrilin.activity.entry.GroupShare;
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

public class ShareTimeLine2Activity extends Activity implements View.OnFocusChangeListener, View.OnClickListener {

	AQuery aq;
	MainApp mainApp;
	Utils utils = new Utils();
	/**
	 * Last cell that gained focus, set only in onFocusChange.
	 */
	View curview;
	/**
	 * click_entry is the entry behind the last clicked cell; curEntry is the newest entry after
	 * init_data and the focused cell's entry after an update.
	 */
	ShareEntry click_entry,curEntry;
	
	LinearLayout line;
	ViewPager viewPager;
	
	GroupShare group;
	/**
	 * Entries of the group in descending date order; action_click sends it whole and looks up
	 * positions in it, and handler case 3 falls back to its first entry.
	 */
	List<ShareEntry> list;
	
	/**
	 * Cell that handler case 3 refocuses; init_data sets it to the newest entry's cell.
	 */
	View call_curView;
	
	/**
	 * Registered in onCreate and removed in onDestroy. ok() brings the rows in line with the
	 * current DAO contents without recreating rows whose date is still present.
	 */
	UpdateCallBack updateCallBack = new UpdateCallBack() {
		@Override
		public void ok() {
			// Snapshot of the focused cell, taken before its row may be removed or refilled below;
			// handler case 3 reads it after the rebuild.
			// It is null while no cell has had focus, as in a group that was empty.
			call_curView = curview;
			
			if (curview != null) {
				// Records the focused cell's entry; its column position is only logged.
				curEntry = ((TagItem)curview.getTag()).getEntry();
				
				int curpos = ((TagItem)curview.getTag()).getPos();
				if (MainApp.ISDEBUG)
					Log.i("xxc", "ShareTimeLineActivity updateCallBack curpos==>" + curpos);
			}
			
			// Kept in a local so list and map still describe the shown rows if the group turns out
			// empty.
			List<ShareEntry> list_ = mainApp.getShareEntryDao().queryBuilder()
					.where(ShareEntryDao.Properties.Groupid.eq(group.getId()))
					.list();
			if (MainApp.ISDEBUG)
				Log.i("xxc", "ShareTimeLineActivity updateCallBack group.getId()==>" + group.getId()+", list_.size()=>"+list_.size());
			if(!list_.isEmpty()){
				aq.id(R.id.activity_share_timeline_scrollview).visible();
				aq.id(R.id.activity_share_timeline_line_tagtxt).gone();
			}
			else{
				// An empty group hides the rows and shows the placeholder text, but leaves the old
				// rows, list and map untouched and posts no focus message.
				aq.id(R.id.activity_share_timeline_scrollview).gone();
				aq.id(R.id.activity_share_timeline_line_tagtxt).visible();
				return ;
			}
			
			List<String> keysort = new ArrayList<String>();
			Map<String,List<ShareEntry>> map_ = new HashMap<String,List<ShareEntry>>();
			// Sorts list_ in place and fills keysort in first-seen order and map_ with each date's
			// entries; it also re-sorts the key_sort field, which still lists the rows now shown.
			groupby_date(list_, keysort, map_);

			// list is replaced and map refilled before any row is redrawn, because
			// action_insert_line_item reads its entries from map.
			list = list_;
			map.clear();
			map.putAll(map_);
			
			if (MainApp.ISDEBUG)
				Log.i("xxc", "ShareTimeLineActivity updateCallBack JSONObject.toJSONString(keysort)==>" + JSON.toJSONString(keysort));
			
			// Rows whose date no longer exists are dropped from the layout, key_sort and mapview.
			// Surviving rows are refilled from the new map, which puts their cells back in maptag.
			maptag.clear();
			for (int i=0;i<line.getChildCount();i++) {
				View view = line.getChildAt(i);
				// Row tags are the date keys set in action_insert_timeline.
				if(!keysort.contains(view.getTag().toString())){
					line.removeView(view);
					key_sort.remove(view.getTag().toString());
					mapview.remove(view.getTag().toString());
					// the next child has shifted into this index
					i--;
				}
				else{
					// Refilling rebuilds every line of the row, so a changed entry count is
					// redrawn: six entries become a line of four and a line of two.
					action_insert_line_item(new AQuery(view), view.getTag().toString());
				}
			}
			
			// Dates not yet shown get a new row at their place in the new order, newest first, and
			// key_sort takes them at the same place. A new row is given no view id.
			for(String key:keysort){
				if(!key_sort.contains(key)){
					init_step++;
		            int id = gridid_init + init_step;
		            insert_timeline2(key, keysort.indexOf(key), -1);
		            key_sort.add(keysort.indexOf(key), key);
				}
			}
			// Queued on the Handler, so focus is restored only after ok() returns and the row
			// changes above are in place.
			handler.sendEmptyMessage(3);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_timeline2);
		aq = new AQuery(this);
		mainApp = (MainApp) getApplication();
		// Pairs with the removal in onDestroy; without it the static list would still hold this
		// callback after the activity is destroyed.
		Utils.update_list.add(updateCallBack);
		
		// Found once here; handler cases 0 and 2 scroll and focus it.
		scrollView = (ScrollView) aq.id(R.id.activity_share_timeline_scrollview).getView();
		init_view();
		// init_view has to run first, since init_data adds rows to line.
		init_data();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.update_list.remove(updateCallBack);
	}
	
	/**
	 * Rebuilds mapview from the rows currently in line, keyed by each row's tag, so every shown
	 * date maps to its own day label and removed dates drop out.
	 */
	public void resume_line_textview(){
		mapview.clear();
		for (int i=0;i<line.getChildCount();i++) {
			View view = line.getChildAt(i);
			String key = view.getTag().toString();
			TextView textView = (TextView) view.findViewById(R.id.lay_timeline_item_day);
			mapview.put(key, textView);
		}
	}
	
	boolean isfirst = true;
	
	/**
	 * Created with the activity on the main thread, so its cases run there and may touch views.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:{
				if (MainApp.ISDEBUG)
					Log.i("xxc", "ShareTimeLineActivity handler 0==>");
				// Case 0 moves focus to the scroll view and posts message 1 after 200 ms.
				scrollView.requestFocus();
				scrollView.computeScroll();
				handler.sendEmptyMessageDelayed(1, 200);
				break;
			}
			case 2:{
				// Case 2 scrolls to the top, gives focus to the first grid in gridViews with its
				// first item selected, then sets finish_focus.
				scrollView.smoothScrollTo(0, 0);
				if(gridViews.get(0)!=null){
					gridViews.get(0).requestFocus();
					gridViews.get(0).setFocusable(true);
					gridViews.get(0).setSelection(0);
					finish_focus = true;
				}
				break;
			}
			case 3:{
				// Case 3 first clears the highlight from every day label, so only the row chosen
				// below ends up marked.
				for (String key : mapview.keySet()) {
					mapview.get(key).setBackgroundResource(R.drawable.unclick);
					mapview.get(key).setTextColor(getResources().getColor(android.R.color.white));
				}
				if (call_curView == null) {
					break;
				}

				View v = null;
				TagItem tagItem = (TagItem) call_curView.getTag();
				
				if (MainApp.ISDEBUG)
					Log.i("xxc", "ShareTimeLineActivity handler   3  #########   tagItem.getEntry().getId()==>" + tagItem.getEntry().getId());
				
				// maptag was refilled during the rebuild, so a hit means the snapshot's entry
				// still has a cell; findViewWithTag matches by equals, which TagItem leaves as
				// identity, so it finds the cell carrying that exact TagItem.
				if(maptag.containsKey(tagItem.getEntry().getId())){
					 v = line.findViewWithTag(maptag.get(tagItem.getEntry().getId()));
				}
				else if(key_sort.contains(tagItem.getKey())){
					ShareEntry fristeEntry = map.get(tagItem.getKey()).get(0);
					v = line.findViewWithTag(maptag.get(fristeEntry.getId()));
				}
				
				if(v == null){
					v = line.findViewWithTag(maptag.get(list.get(0).getId()));
				}
				
				Object tag = v.getTag();
				if(v!=null){
					v.setFocusable(true);
					v.requestFocus();
				}
				if(tag!=null){
					if (MainApp.ISDEBUG)
						Log.i("xxc", "ShareTimeLineActivity handler 3   ((TagItem)tag).getEntry().getId()==>" + ((TagItem)tag).getEntry().getId());
				}
				if(tag!=null){
					// Highlights the row of the cell that got focus, as onFocusChange does.
					mapview.get(((TagItem)tag).getKey()).setBackgroundResource(R.drawable.click);
					mapview.get(((TagItem)tag).getKey()).setTextColor(getResources().getColor(android.R.color.black));
				}
				break;
			}

			default:
				break;
			}
		}
	};
	
	List<List<ShareEntry>> lists = new ArrayList<List<ShareEntry>>();
	/**
	 * Date keys of the shown rows, in the same order as the rows in line.
	 */
	List<String> key_sort = new ArrayList<String>();
	/**
	 * Date key to the day label of its row; onFocusChange and handler case 3 color these.
	 */
	Map<String,TextView> mapview = new HashMap<String,TextView>();
	/**
	 * Entry id to the TagItem set on that entry's cell; filled by action_insert_line_item and used
	 * to find cells with findViewWithTag.
	 */
	Map<String,TagItem> maptag = new HashMap<String,TagItem>();
	ScrollView scrollView;
	List<GridView> gridViews = new ArrayList<GridView>();
	/**
	 * Every image view filled by resume_line_data, picture or not; resume_line reloads their
	 * thumbnails.
	 */
	List<View> imgViews = new ArrayList<View>();
	int init_c = 10;
	int call_c = init_c / 2;
	String call_key = null;
	int i = 0;
	int gridid_init = 100;
	int init_step = 0;
	/**
	 * Date key to that date's entries in descending date order; rows are drawn from it.
	 */
	Map<String,List<ShareEntry>> map = new HashMap<String,List<ShareEntry>>();
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Each case reads the ShareEntry that resume_line_data put on the cell's image view; the
		// cell's own tag is its TagItem.
		switch (v.getId()) {
		case R.id.entry_timeline_linelay_item:{
			click_entry = (ShareEntry) v.findViewById(R.id.entry_linelay_imageview).getTag();
			if(click_entry!=null) action_click(click_entry);
			break;
		}
		case R.id.entry_timeline_linelay_2item:{
			click_entry = (ShareEntry) v.findViewById(R.id.entry_linelay_2imageview).getTag();
			if(click_entry!=null) action_click(click_entry);
			break;
		}
		case R.id.entry_timeline_linelay_3item:{
			click_entry = (ShareEntry) v.findViewById(R.id.entry_linelay_3imageview).getTag();
			if(click_entry!=null) action_click(click_entry);
			break;
		}
		case R.id.entry_timeline_linelay_4item:{
			click_entry = (ShareEntry) v.findViewById(R.id.entry_linelay_4imageview).getTag();
			if(click_entry!=null) action_click(click_entry);
			break;
		}

		default:
			break;
		}
	}
	
	/**
	 * Opens the viewer only for an entry found in list, passing its index as "pos" and the whole
	 * list as "list"; the cast needs the list object itself to implement Serializable.
	 */
	public void action_click(ShareEntry entry){
		if(list.contains(entry)){
			Intent intent = new Intent(this, SharePhotoViewActivity.class);
			intent.putExtra("pos", list.indexOf(entry));
			intent.putExtra("list", (Serializable)list);
			startActivity(intent);
		}
	}

	public void init_view() {
		line = (LinearLayout) aq.id(R.id.activity_share_timeline_line).getView();
	}

	public void init_data() {
		// Needs the "group" extra; without it group is null and the query below cannot run.
		group = (GroupShare) getIntent().getSerializableExtra("group");
		
		list = mainApp.getShareEntryDao().queryBuilder()
				.where(ShareEntryDao.Properties.Groupid.eq(group.getId()))
				.list();
		if (MainApp.ISDEBUG)
			Log.i("xxc", "ShareTimeLineActivity init_data group.getId()==>" + group.getId()+", list.size()=>"+list.size());
		if(!list.isEmpty()){
			aq.id(R.id.activity_share_timeline_scrollview).visible();
			aq.id(R.id.activity_share_timeline_line_tagtxt).gone();
		}
		else{
			aq.id(R.id.activity_share_timeline_scrollview).gone();
			aq.id(R.id.activity_share_timeline_line_tagtxt).visible();
			// An empty group leaves key_sort, map and line empty and nothing focused.
			return ;
		}
		// Here key_sort is passed as the keys list, so the re-sort inside groupby_date orders the
		// same list the rows are built from below.
		groupby_date(list, key_sort, map);
		curEntry = list.get(0);
		for(String key : key_sort){
			// Rows are appended in key_sort order with no view id.
			insert_timeline( key, -1);
		}

		//focus default entry
		call_curView = line.findViewWithTag(maptag.get(list.get(0).getId()));
		// The lookup relies on the rows above having filled maptag.
		call_curView.requestFocus();
	}

	/**
	 * Cells per line; listSplitByLen cuts each date's entries into chunks of this size.
	 */
	int  cloumn_num = 4;
	
	public void insert_timeline2(String key, int index, int id){
		action_insert_timeline(key, index, id);
	}
	
	public void insert_timeline(String key, int id){
		action_insert_timeline(key, -1, id);
	}
	
	/**
	 * The key is split on "-" into three parts: the first two, joined by a dot, form the date
	 * label and the third the day label. Cells are filled before the row is tagged and added.
	 * index -1 appends, a non-negative index inserts there, any other value adds nothing; id is
	 * set only when positive.
	 */
	public void action_insert_timeline(String key, int index, int id){
		String arr[] = key.split("-");
		View convertView  = getLayoutInflater().inflate(R.layout.lay_timeline_item2,
				null);
		AQuery viewaq = new AQuery(convertView);

		action_insert_line_item(viewaq, key);
		
		viewaq.id(R.id.lay_timeline_item_date).text(arr[0]+"."+arr[1]);
		viewaq.id(R.id.lay_timeline_item_day).text(arr[2]);
		convertView.setTag(key);
		if(id>0) convertView.setId(id);
		convertView.setOnFocusChangeListener(this);
		if(index==-1)
			line.addView(convertView);
		else if(index>=0)
			line.addView(convertView, index);
		TextView textView = (TextView) convertView.findViewById(R.id.lay_timeline_item_day);
		mapview.put(key, textView);
	}
	/**
	 * Clears the row's line container and rebuilds it from map.get(key), one inflated line per
	 * chunk of up to cloumn_num entries. Each used cell gets this activity as focus and click
	 * listener and a TagItem with its column 0 to 3, stored in maptag by entry id; frames of
	 * unused columns are made invisible. The key must be present in map.
	 */
	public void action_insert_line_item(AQuery viewaq,String key){
		List<List<ShareEntry>> lineList = listSplitByLen(map.get(key), cloumn_num);
		((LinearLayout)viewaq.id(R.id.lay_timeline_item_line).getView()).removeAllViews();
		for(List<ShareEntry> l : lineList){
			View linevView  = getLayoutInflater().inflate(R.layout.entry_timeline_linelay_item,
																				null);
			AQuery lineaq = new AQuery(linevView);
			if(l.size()==1){
				resume_line_data(lineaq, l.get(0), R.id.entry_linelay_imageview,R.id.entry_timeline_linelay_item_tagview );
				lineaq.id(R.id.entry_timeline_linelay_2frame).invisible();
				lineaq.id(R.id.entry_timeline_linelay_3frame).invisible();
				lineaq.id(R.id.entry_timeline_linelay_4frame).invisible();

				lineaq.id(R.id.entry_timeline_linelay_item).getView().setOnFocusChangeListener(this);
				lineaq.id(R.id.entry_timeline_linelay_item).clicked(this);
				
				TagItem tag = new TagItem(l.get(0), key, 0);
				maptag.put(tag.getEntry().getId(), tag);
				lineaq.id(R.id.entry_timeline_linelay_item).tag(tag);
			}
			if(l.size()==2){
				resume_line_data(lineaq, l.get(0), R.id.entry_linelay_imageview,R.id.entry_timeline_linelay_item_tagview );
				resume_line_data(lineaq, l.get(1), R.id.entry_linelay_2imageview,R.id.entry_timeline_linelay_item_2tagview );
				lineaq.id(R.id.entry_timeline_linelay_3frame).invisible();
				lineaq.id(R.id.entry_timeline_linelay_4frame).invisible();
				
				lineaq.id(R.id.entry_timeline_linelay_item).getView().setOnFocusChangeListener(this);
				lineaq.id(R.id.entry_timeline_linelay_item).clicked(this);
				lineaq.id(R.id.entry_timeline_linelay_2item).getView().setOnFocusChangeListener(this);
				lineaq.id(R.id.entry_timeline_linelay_2item).clicked(this);
				
				TagItem tag = new TagItem(l.get(0), key, 0);
				TagItem tag2 = new TagItem(l.get(1), key, 1);
				maptag.put(tag.getEntry().getId(), tag);
				maptag.put(tag2.getEntry().getId(), tag2);
				
				lineaq.id(R.id.entry_timeline_linelay_item).tag(tag);
				lineaq.id(R.id.entry_timeline_linelay_2item).tag(tag2);
				
			}
			if(l.size()==3){
				resume_line_data(lineaq, l.get(0), R.id.entry_linelay_imageview,R.id.entry_timeline_linelay_item_tagview );
				resume_line_data(lineaq, l.get(1), R.id.entry_linelay_2imageview,R.id.entry_timeline_linelay_item_2tagview );
				resume_line_data(lineaq, l.get(2), R.id.entry_linelay_3imageview,R.id.entry_timeline_linelay_item_3tagview );
				lineaq.id(R.id.entry_timeline_linelay_4frame).invisible();

				lineaq.id(R.id.entry_timeline_linelay_item).getView().setOnFocusChangeListener(this);
				lineaq.id(R.id.entry_timeline_linelay_item).clicked(this);
				lineaq.id(R.id.entry_timeline_linelay_2item).getView().setOnFocusChangeListener(this);
				lineaq.id(R.id.entry_timeline_linelay_2item).clicked(this);
				lineaq.id(R.id.entry_timeline_linelay_3item).getView().setOnFocusChangeListener(this);
				lineaq.id(R.id.entry_timeline_linelay_3item).clicked(this);
				
				TagItem tag = new TagItem(l.get(0), key, 0);
				TagItem tag2 = new TagItem(l.get(1), key, 1);
				TagItem tag3 = new TagItem(l.get(2), key, 2);
				maptag.put(tag.getEntry().getId(), tag);
				maptag.put(tag2.getEntry().getId(), tag2);
				maptag.put(tag3.getEntry().getId(), tag3);
				
				lineaq.id(R.id.entry_timeline_linelay_item).tag(tag);
				lineaq.id(R.id.entry_timeline_linelay_2item).tag(tag2);
				lineaq.id(R.id.entry_timeline_linelay_3item).tag(tag3);
				
			}
			if(l.size()==4){
				resume_line_data(lineaq, l.get(0), R.id.entry_linelay_imageview,R.id.entry_timeline_linelay_item_tagview );
				resume_line_data(lineaq, l.get(1), R.id.entry_linelay_2imageview,R.id.entry_timeline_linelay_item_2tagview );
				resume_line_data(lineaq, l.get(2), R.id.entry_linelay_3imageview,R.id.entry_timeline_linelay_item_3tagview );
				resume_line_data(lineaq, l.get(3), R.id.entry_linelay_4imageview,R.id.entry_timeline_linelay_item_4tagview );

				lineaq.id(R.id.entry_timeline_linelay_item).getView().setOnFocusChangeListener(this);
				lineaq.id(R.id.entry_timeline_linelay_item).clicked(this);
				lineaq.id(R.id.entry_timeline_linelay_2item).getView().setOnFocusChangeListener(this);
				lineaq.id(R.id.entry_timeline_linelay_2item).clicked(this);
				lineaq.id(R.id.entry_timeline_linelay_3item).getView().setOnFocusChangeListener(this);
				lineaq.id(R.id.entry_timeline_linelay_3item).clicked(this);
				lineaq.id(R.id.entry_timeline_linelay_4item).getView().setOnFocusChangeListener(this);
				lineaq.id(R.id.entry_timeline_linelay_4item).clicked(this);
				
				TagItem tag = new TagItem(l.get(0), key, 0);
				TagItem tag2 = new TagItem(l.get(1), key, 1);
				TagItem tag3 = new TagItem(l.get(2), key, 2);
				TagItem tag4 = new TagItem(l.get(3), key, 3);
				maptag.put(tag.getEntry().getId(), tag);
				maptag.put(tag2.getEntry().getId(), tag2);
				maptag.put(tag3.getEntry().getId(), tag3);
				maptag.put(tag4.getEntry().getId(), tag4);
				
				lineaq.id(R.id.entry_timeline_linelay_item).tag(tag);
				lineaq.id(R.id.entry_timeline_linelay_2item).tag(tag2);
				lineaq.id(R.id.entry_timeline_linelay_3item).tag(tag3);
				lineaq.id(R.id.entry_timeline_linelay_4item).tag(tag4);
				
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	                 LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins in LayoutParams are in pixels.
			params.bottomMargin = 20;
			((LinearLayout)viewaq.id(R.id.lay_timeline_item_line).getView()).addView(linevView, params);
		}
	}

	/**
	 * Hides the type icon first, then for a named entry loads a picture thumbnail, shows the video
	 * icon, or shows the other icon when the name matches neither format list. The image view is
	 * tagged with the entry for onClick and added to imgViews whether or not it is a picture.
	 */
	public void resume_line_data(AQuery aq2,ShareEntry entry,int img_id,int tag_id) {
		aq2.id(tag_id).invisible();
		if(entry!=null && entry.getName()!=null){
			boolean ispic = Utils.is_arr_contain(Utils.pic_format, entry.getName());
			boolean isvideo = Utils.is_arr_contain(Utils.video_format, entry.getName());
			if(ispic){
				// With img_width 170 the URL gets "&thumbnail=170x" appended.
				String url = entry.getUrl2() + "&thumbnail=" + img_width+"x";
				utils.showImageView(mainApp.getPreferences(), url, aq2, img_id, 0,callBack);
			}
			aq2.id(img_id).tag(entry);
			imgViews.add(aq2.id(img_id).getView());
			
			if(isvideo)
			{
				aq2.id(tag_id).visible();
				aq2.id(tag_id).image(R.drawable.video);
			}

			if(!ispic && !isvideo){
				aq2.id(tag_id).visible();
				aq2.id(tag_id).image(R.drawable.qita);
			}
		}
	}

	/**
	 * Reloads the thumbnail of one image view from the ShareEntry in its tag; non-picture entries
	 * and untagged views are left alone.
	 */
	public void resume_img(View v){
		ShareEntry entry = (ShareEntry) v.getTag();
		if(entry!=null && entry.getName()!=null){
			boolean ispic = Utils.is_arr_contain(Utils.pic_format, entry.getName());
			if(ispic){
				String url = entry.getUrl2() + "&thumbnail=" + img_width+"x";
				utils.showImageView(mainApp.getPreferences(), url, new AQuery(v), v.getId(), 0,callBack);
			}
		}
	}
	
	/**
	 * Cuts l into consecutive chunks of len; the chunks are subList views into l, not copies. For
	 * 10 entries and len 4: s=2, r=2, giving [0,4), [4,8) and [8,10); for 8 entries only the two
	 * full chunks. A list no longer than len, even an empty one, comes back as one chunk holding l
	 * itself.
	 */
	public <T> List<List<T>> listSplitByLen(List<T> l,int len) {
		List<List<T>> list2 = new ArrayList<List<T>>();
		int s = l.size() / len;
		int r = l.size() % len;
		if (l.size() > len) {
			for (int i = 0; i < s; i++) {
				list2.add(l.subList(i * len, (i + 1) * len));
			}
			if(r!=0) list2.add(l.subList(l.size()-r, l.size()));
		}
		else{
			list2.add(l);
		}
		return list2;
	}
	
	/**
	 * Groups l into keysort and map_, then re-sorts the key_sort field, not keysort, by calendar
	 * date, latest first.
	 */
	public void groupby_date(List<ShareEntry> l,List<String> keysort,Map<String,List<ShareEntry>> map_)
	{
		share_groupby_date(l, keysort, map_);
		sort_map_key();
	}
	/**
	 * Sorts list in place by getDate's compareTo, then reverses it so larger dates lead. keysort
	 * is cleared and gets each formatted date once, in first-seen order; map_ is not cleared, and
	 * an entry already in its date's list, by equals, is not added again. Entries on days A, A, B
	 * give keysort [A, B], map_ A with two entries and B with one.
	 */
	public void share_groupby_date(List<ShareEntry> list,List<String> keysort,Map<String,List<ShareEntry>> map_){
		keysort.clear();
		Comparator<ShareEntry> comparator = new Comparator<ShareEntry>() {
			@Override
			public int compare(ShareEntry lhs, ShareEntry rhs) {
				return lhs.getDate().compareTo(
						rhs.getDate());
			}
		};
		Collections.sort(list, comparator);
		Collections.reverse(list);
		
		for(ShareEntry shareEntry : list){
			// The date is parsed as a long, so a non-numeric value throws NumberFormatException.
			String date = Utils.format_date(Long.valueOf(shareEntry.getDate()));
			if(!keysort.contains(date)) keysort.add(date);
			if(map_.containsKey(date)){
				if(!map_.get(date).contains(shareEntry))
					map_.get(date).add(shareEntry);
			}
			else{
				List<ShareEntry> l = new ArrayList<ShareEntry>();
				l.add(shareEntry);
				map_.put(date,l);
			}
		}
	}
	
	/**
	 * Compares keys by the millisecond strings from date2timemillis, reverses so the latest date
	 * comes first, and prints the result to standard output.
	 */
	public void sort_map_key(){
		Comparator<String> comparator = new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return date2timemillis(lhs.split("-")).compareTo(date2timemillis(rhs.split("-")));
			}
		};
		Collections.sort(key_sort, comparator);
		Collections.reverse(key_sort);
		System.out.println(key_sort);
	}
	
	/**
	 * The key's month counts from one and Calendar.MONTH from zero, so one is taken off. The time
	 * of day comes from the current moment.
	 */
	public String date2timemillis(String arr[]){
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.valueOf(arr[0]));
		calendar.set(Calendar.MONTH, Integer.valueOf(arr[1]) - 1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(arr[2]));
		return String.valueOf(calendar.getTimeInMillis());
	}

	/**
	 * Requests every recorded thumbnail again; resume_img skips image views of non-picture
	 * entries.
	 */
	public void resume_line(){
		for (View v : imgViews) {
			resume_img(v);
		}
	}
	
	int img_width = 170;
	/**
	 * Set once the login callback has run, so resume_line runs at most once per activity.
	 */
	boolean iscallback=false;
	
	/**
	 * Passed to each showImageView call; its first ok() removes it from Utils.logincb_list and
	 * reloads all thumbnails, and later calls do nothing.
	 */
	LoginCallBack callBack = new LoginCallBack() {
		@Override
		public void ok() {
			if(!iscallback){
				iscallback = true;
				Utils.logincb_list.remove(this);
				if(MainApp.ISDEBUG) Log.i("xxc", "ShareTimeLineActivity LoginCallBack==>");
				resume_line();
			}
		}
		@Override
		public void error() {
		}
	};

	/**
	 * Tag on each cell view: the entry shown, the row's date key and the column in its line, 0 to
	 * 3; onFocusChange and handler case 3 read it.
	 */
	class TagItem implements Serializable{
		public TagItem(ShareEntry entry, String key, int pos) {
			this.entry = entry;
			this.key = key;
			this.pos = pos;
		}
		public TagItem() {
		}
		public ShareEntry getEntry() {
			return entry;
		}
		public void setEntry(ShareEntry entry) {
			this.entry = entry;
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public int getPos() {
			return pos;
		}
		public void setPos(int pos) {
			this.pos = pos;
		}
		ShareEntry entry;
		String key;
		int pos;
	}
	String select_key = null;
	int cur_pos = 0;
	
	/**
	 * Height of the lines needed to reach item pos when column items fit a line: pos 5, column 4,
	 * size 100 gives i=6, r=2, c=1, then c=2, so 200; pos 3 fills exactly one line, so 100.
	 */
	public int getHeightByPos(int pos,int column,int size){
		int i = pos + 1;
		int r = i % column;
		int c = i / column;
		if(r>0) c++;
		return c*size;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		String key = null;
		if(v.getTag()!=null) key = ((TagItem)v.getTag()).getKey();
		if(key!=null){
			if(hasFocus){
				curview = v;
				mapview.get(key).setBackgroundResource(R.drawable.click);
				mapview.get(key).setTextColor(getResources().getColor(android.R.color.black));
			}
			if(!hasFocus){
				mapview.get(key).setBackgroundResource(R.drawable.unclick);
				mapview.get(key).setTextColor(getResources().getColor(android.R.color.white));
			}
		}
		
		if(v.getId()==R.id.entry_timeline_linelay_item && MainApp.ISDEBUG) Log.i("xxc", "ShareTimeLineActivity entry_timeline_linelay_item  ");
		if(v.getId()==R.id.entry_timeline_linelay_2item && MainApp.ISDEBUG) Log.i("xxc", "ShareTimeLineActivity entry_timeline_linelay_2item  ===>");
		if(v.getId()==R.id.entry_timeline_linelay_3item && MainApp.ISDEBUG) Log.i("xxc", "ShareTimeLineActivity entry_timeline_linelay_3item  ");
		if(v.getId()==R.id.entry_timeline_linelay_4item && MainApp.ISDEBUG) Log.i("xxc", "ShareTimeLineActivity entry_timeline_linelay_4item  ===>");
		
		if(MainApp.ISDEBUG) Log.i("xxc", "ShareTimeLineActivity onFocusChange key=>" + key);
		if(MainApp.ISDEBUG) Log.i("xxc", "ShareTimeLineActivity onFocusChange hasFocus=>" + hasFocus);
	}

	/**
	 * Set by handler case 2 once the first grid has focus.
	 */
	boolean finish_focus = false;
}
