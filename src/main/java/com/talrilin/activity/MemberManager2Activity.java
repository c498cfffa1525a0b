/*
 * Lists the members of the group passed in the intent as "group", and lets the user add a member
 * through MemberDialog or remove a tapped member who is not the owner. init_data shows the spinner
 * and requests the members. Each member list that comes back, from that first query or after a
 * join or removal, goes through renderlistview, which copies it into friendList on the main thread
 * and lets format_list show the list and create or refresh myAdapter. Focus and selection
 * listeners keep the adapter's highlighted row in step with the list's selection.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.androidquery.AQuery;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.activity.entry.Member;
import com.talrilin.dialog.MemberDialog;
import com.talrilin.utils.ActionCallImpl;
import com.talrilin.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MemberManager2Activity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	Context mContext;
	AQuery aq;
	MainApp mainApp;
	ListView mListGroup;
	private TextView add_member;
	List<View> views = new ArrayList<View>();
	private GroupShare group;
	private List<GroupShare> lists = new ArrayList<GroupShare>();

	private myAdapter mAdapter;
	private ProgressBar progressBar1;

	private MemberDialog memberDia;

	List<List<GroupShare>> gridList = new ArrayList<List<GroupShare>>();
	/**
	 * Shared with myAdapter, which keeps this same object, so renderlistview clears and refills it
	 * rather than replacing it; a new list here would leave the adapter showing the old members.
	 */
	private List<Member> friendList = new ArrayList<Member>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menber_manager);
		mContext = this;
		aq = new AQuery(this);
		mainApp = (MainApp) getApplication();
		// The group's id keys every member request and its userid marks the owner row, so this
		// screen needs this extra.
		group = (GroupShare) getIntent().getSerializableExtra("group");
		// initView must come first: init_data calls setPro, which uses mListGroup and progressBar1
		// as set in initView.
		initView();
		init_data();
	}

	private void initView() {
		mListGroup = aq.id(R.id.lay_membermanager_listview).getListView();
		mListGroup.setFocusable(true);
		progressBar1 = aq.id(R.id.progressBar1).getProgressBar();

		mListGroup.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus sets the index to -1, which matches no row, so getView draws every
				// row plain; regaining focus highlights the list's current selection again.
				if (!hasFocus) {
					mAdapter.setSelected(-1);
					mAdapter.notifyDataSetChanged();
				} else {

					mAdapter.setSelected(mListGroup.getSelectedItemPosition());
					mAdapter.notifyDataSetChanged();
				}
			}

		});

		mListGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A selection change while the list lacks focus is ignored, so no row lights up
				// while focus is elsewhere.
				if (mListGroup.hasFocus()) {
					mAdapter.setSelected(mListGroup.getSelectedItemPosition());
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		mListGroup.setOnItemClickListener(this);

		add_member = aq.id(R.id.add_member).getTextView();
		add_member.setOnClickListener(this);
		aq.id(R.id.add_member).clicked(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_member:
			// Opened in add mode, with false and no member; its OK hands the entered id to
			// addListener, which calls joinMember with isjoin true.
			memberDia = new MemberDialog(mContext, R.style.Dialog, false, null, addListener);
			memberDia.show();
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			break;

		}
	}

	public void init_data()
	{

		// The spinner stands in for the list until format_list calls setPro(true) once members
		// arrive.
		setPro(false);
		HttpUtils.getInstance().rxqueryMembersGroup(new ActionCallImpl(mainApp) {

			@Override
			public void returnMembers(List<Member> list) {
				super.returnMembers(list);
				renderlistview(list);
			}

		}, group.getId());
	}

	// isjoin为true时加入成员，否则删除成员
	public void joinMember(List<String> params, boolean isjoin)
	{
		// One callback serves both cases: a join reports through returnMemberJoinOk, a removal
		// through returnMemberUnJoinOk, and a member list delivered through returnMembers is
		// rendered like the first query.
		HttpUtils.getInstance().rxPostJoinMember(new ActionCallImpl(mainApp) {

			@Override
			public void returnMemberJoinOk(boolean bool) {
				super.returnMemberJoinOk(bool);

				// A failed join leaves the add dialog open so the id can be corrected, while the
				// removal branch below dismisses whatever the result.
				if (bool) {
					HttpUtils.getInstance().showToast(mContext, "加入成功");
					if (memberDia != null) {
						memberDia.dismiss();
					}
				} else {
					HttpUtils.getInstance().showToast(mContext, "加入失败,请检查输入");
				}
			}

			@Override
			public void returnMemberUnJoinOk(boolean bool) {
				super.returnMemberUnJoinOk(bool);
				if (bool) {
					HttpUtils.getInstance().showToast(mContext, "删除成功");
				}
				if (memberDia != null) {
					memberDia.dismiss();
				}
			}

			@Override
			public void returnMembers(List<Member> list) {
				super.returnMembers(list);
				renderlistview(list);
			}

		}, isjoin, params, group.getId());
	}

	/**
	 * 加入群成员回调设置
	 */
	private MemberDialog.OnOkClickListener addListener = new MemberDialog.OnOkClickListener() {

		@Override
		public void onOkClick(String id) {

			// One id per request: entering "42" sends the one-element list ["42"].
			List<String> params = new ArrayList<String>();
			params.add(id);
			joinMember(params, true);// 加入群成员
		}

		@Override
		public void onCancelClick() {
			Log.d("tian", "MemberManagerActivity addLinstener cancel");
		}
	};
	/**
	 * 删除群成员回调设置
	 */
	private MemberDialog.OnOkClickListener deleteListener = new MemberDialog.OnOkClickListener() {

		@Override
		public void onOkClick(String id) {

			// Same one-id list as addListener, but with isjoin false, so the id from the member
			// dialog is removed.
			List<String> params = new ArrayList<String>();
			params.add(id);

			joinMember(params, false);
		}

		@Override
		public void onCancelClick() {
			Log.d("tian", "MemberManagerActivity deleteLinstener cancel");
		}
	};

	public void renderlistview(List<Member> list) {
		// observeOn moves the copy onto the main thread, whatever thread delivered the list,
		// because the adapter reads friendList and the views are changed there.
		Observable.just(list).observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Action1<List<Member>>() {

			@Override
			public void call(List<Member> list) {
				friendList.clear();
				friendList.addAll(list);
				format_list();
			}
		});
	}

	private void setPro(boolean showList) {
		if (showList) {
			mListGroup.setVisibility(View.VISIBLE);
			progressBar1.setVisibility(View.GONE);
		} else {
			mListGroup.setVisibility(View.GONE);
			progressBar1.setVisibility(View.VISIBLE);
		}
	}

	public void format_list() {

		if (MainApp.ISDEBUG) {
			Log.i("txx", "format_list JSONObject.toJSONString(friendList)=>" + JSON.toJSONString(friendList));
		}

		setPro(true);

		// The first result creates the adapter over friendList; later results only notify it,
		// since it already holds that list.
		if (mAdapter == null) {
			mAdapter = new myAdapter(friendList);
			mListGroup.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the Member in that row, so this cast holds.
		Member member = (Member) parent.getItemAtPosition(position);
		// The owner's row shows a toast instead of a dialog, so the owner cannot be removed from
		// this screen.
		if (member.getId().equals(group.getUserid())) {
			Toast.makeText(mContext, "群主不可删除", Toast.LENGTH_SHORT).show();
		} else {
			// 出现成员编辑对话框
			MemberDialog mbDialog = new MemberDialog(mContext, R.style.Dialog, true, member, deleteListener);
			// The dialog holds the member and deleteListener, whose OK passes an id to joinMember
			// with isjoin false.
			mbDialog.show();
			mAdapter.notifyDataSetChanged();
		}
	}

	class myAdapter extends BaseAdapter {
		List<Member> mList;
		/**
		 * Reassigned on each getView call and used only within that call.
		 */
		private ViewHolder holder = null;
		private int mSelectedIndex = -1;
		private LayoutInflater mInflater;

		public myAdapter(List<Member> list) {
			mList = list;
			mInflater = LayoutInflater.from(mContext);
		}

		// 设置选中项
		public void setSelected(int selectedIndex) {
			this.mSelectedIndex = selectedIndex;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}

		

		class ViewHolder {
			SimpleDraweeView img;
			TextView tv;
			TextView deTv;
			LinearLayout lin;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is given; a reused view brings its
			// ViewHolder back through its tag, so findViewById runs once per row view.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_member_manager, null);

				holder = new ViewHolder();
				holder.img = (SimpleDraweeView) convertView.findViewById(R.id.member_icon);
				holder.tv = (TextView) convertView.findViewById(R.id.member_name);
				holder.deTv = (TextView) convertView.findViewById(R.id.del_member);
				holder.lin = (LinearLayout) convertView.findViewById(R.id.bg_lin);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv.setText(mList.get(position).getNickname());
			// The label falls back from nickname to mobile to mail: with nickname "" and mobile
			// null, the mail is shown.
			if (mList.get(position).getNickname() == null || mList.get(position).getNickname().equals("")) {
				if (mList.get(position).getMobile() == null || mList.get(position).getMobile().equals("")) {
					holder.tv.setText(mList.get(position).getMail());
				} else {
					holder.tv.setText(mList.get(position).getMobile());
				}
			}

			// The owner row's button reads as the owner label instead of the delete label; the
			// first test compares by value, the second by reference.
			if (mList.get(position).getId().equals(group.getUserid())
					|| mList.get(position).getId() == group.getUserid()) {
				holder.deTv.setText("群主");
			} else {
				holder.deTv.setText("删除成员");
			}
			// The row at mSelectedIndex gets the blue frame and the other button background; every
			// other row resets both, which recycled views need.
			if (mSelectedIndex == position) {
				holder.lin.setBackgroundResource(R.drawable.action_shape_blue);
				holder.deTv.setBackgroundResource(R.drawable.butnb);
			} else {
				holder.lin.setBackgroundResource(0);
				holder.deTv.setBackgroundResource(R.drawable.butna);
			}
			holder.img.setImageURI(mList.get(position).getFace().getUrl());

			return convertView;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent's onResume and onPause calls pair up so the Umeng analytics library can
		// time this page.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpUtils.getInstance().releaseSubscriptions();
	}

}
