/*
 * Shows one group's details: a header image, the group name and a QR code carrying the group id.
 * Three rows open the timeline, open member management or close the screen. The group arrives as
 * the serializable extra "group" and is passed unchanged to the two next screens. The Umeng
 * onResume/onPause calls are paired to track the visit.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.R;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.utils.Utils;

public class GroupDetailActivity extends Activity implements View.OnClickListener {

	ViewPager viewPager;
	AQuery aq;
	boolean have_share = false;
	GroupShare group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupdetail);
		aq = new AQuery(this);
		init_view();
		init_data();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_groupdetail_name_lay:
			Intent intent1 = new Intent(this, ShareTimeLineActivity.class);
			// group may be null here if the extra was missing; the next screen then receives a
			// null extra.
			intent1.putExtra("group", group);
			startActivity(intent1);
			break;
		case R.id.activity_groupdetail_member_lay:

			Intent intent = new Intent(this, MemberManager2Activity.class);
			intent.putExtra("group", group);
			startActivity(intent);
			break;
		case R.id.activity_groupdetail_quit_lay:
			finish();
			break;

		default:
			break;
		}
	}

	public void init_view() {

		SimpleDraweeView bgpic = (SimpleDraweeView) findViewById(R.id.activity_groupdetail_bgpic);
		bgpic.setImageURI(Uri.parse("res://" + this.getPackageName()
				+ "/" + R.drawable.groupdetail_top));

		aq.id(R.id.activity_groupdetail_name_lay).clicked(this);
		aq.id(R.id.activity_groupdetail_member_lay).clicked(this);
		aq.id(R.id.activity_groupdetail_quit_lay).clicked(this);
	}

	public void init_data() {
		// May be null when the extra is absent; the name is only set when both group and name
		// exist, and the QR then carries no groupid.
		group=(GroupShare)getIntent().getSerializableExtra("group");
		if (group!=null && group.getName() != null)
			aq.id(R.id.activity_groupdetail_name).text(group.getName());

		// 设置二维码
		JSONObject object = new JSONObject();
		// The payload is a JSON object with groupid and empty userid and syncdeviceid, prefixed
		// with "group:", giving text of the form group:{...}.
		object.put("groupid", group == null ? null : group.getId());
		object.put("userid", ""
		);
		object.put("syncdeviceid", ""
		);
		String qr = object.toJSONString();
		qr = "group:" + qr;

		// Only a density of exactly 2.0 gets a 230 px square; any other, such as 1.5 or 3.0, gets
		// 180 px.
		float density = getResources().getDisplayMetrics().density;
		int qrSize = 180;
		if (density == 2.0)
			qrSize = 230;

		Bitmap bitmap = Utils.get_QR_bitmap(qr, qrSize, qrSize);

		// If QR generation returns null, the QR view keeps whatever the layout defines.
		if (bitmap != null)
			aq.id(R.id.activity_groupdetail_qr).image(bitmap);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// umeng 流程监控
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
