package com.talrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrilin.activity.GroupDetailActivity;
import com.talrilin.activity.MemberManager2Activity;
import com.talrilin.activity.MemberManagerActivity;
import com.talrilin.activity.entry.GroupShare;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

@RunWith(StandInRunner.class)
public class MembersTest {
	static final String BOB = "20000831544", CAROL = "20000831545";

	/**
	 * Alice's login hands home its groups; the named one goes to the group screen as home's click sends
	 * it (home is not opened: its first layout throws in onFocusChange, before it fills its focus marks),
	 * then the members action opens the members screen.
	 */
	static MemberManager2Activity membersOf(String groupName) {
		Flow.login(Flow.NAME, Flow.PASSWORD);
		GroupShare group = null;
		for (List<GroupShare> page : (List<List<GroupShare>>) Flow.nextStarted().getSerializableExtra("groups")) {
			for (GroupShare g : page) if (groupName.equals(g.getName())) group = g;
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity.class).putExtra("group", group);
		GroupDetailActivity detail = Flow.open(GroupDetailActivity.class, intent);
		detail.findViewById(R.id.activity_groupdetail_member_lay).performClick();
		return Flow.open(MemberManager2Activity.class, Flow.nextStarted());
	}

	/** Each row as "name|label", once the list is shown with n rows. */
	static String rows(Activity screen, int n) {
		ListView list = screen.findViewById(R.id.lay_membermanager_listview);
		Flow.until(n + " member rows", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() == n);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.member_name)).getText())
					.append('|').append(((TextView) row.findViewById(R.id.del_member)).getText());
		}
		return sb.toString();
	}

	static void clickRow(Activity screen, int position) {
		ListView list = screen.findViewById(R.id.lay_membermanager_listview);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static Dialog addDialog(Activity screen, String account) {
		screen.findViewById(R.id.add_member).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input_number)).setText(account);
		d.findViewById(R.id.btnOK).performClick();
		return d;
	}

	static void toast(String text) {
		Flow.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Job 14: Friends (Bob owns it) lists nickname, mobile and mail; Carol is deleted after the confirm. */
	@Test
	public void membersListedAndOneDeleted() {
		MemberManager2Activity screen = membersOf("Friends");
		assertEquals("13800000000|群主,Alice|删除成员,carol@mail.example|删除成员", rows(screen, 3));

		clickRow(screen, 2);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("是否删除：carol@mail.example", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
		confirm.findViewById(R.id.btnOK).performClick();
		toast("删除成功");
		assertEquals("13800000000|群主,Alice|删除成员", rows(screen, 2));
		assertFalse(CloudServer.get().isMember("175058", CAROL));
	}

	/** Job 14's branches: the owner stays, an empty account asks for one, an unknown one keeps the dialog, a known one joins. */
	@Test
	public void ownerKeptAndAddBranches() {
		MemberManager2Activity screen = membersOf("Travel");
		rows(screen, 2);
		clickRow(screen, 0);
		toast("群主不可删除");

		Dialog d = addDialog(screen, "  ");
		toast("请输入账号");
		d = addDialog(screen, "nobody");
		toast("加入失败,请检查输入");
		assertTrue(d.isShowing());
		d.findViewById(R.id.btnCancel).performClick();

		Dialog added = addDialog(screen, "carol");
		toast("加入成功");
		Flow.until("the add dialog closed", () -> !added.isShowing());
		assertTrue(rows(screen, 3).endsWith("carol@mail.example|删除成员"));
		assertTrue(CloudServer.get().isMember("175057", CAROL));
	}

	/** Alice's login, then the AQuery members screen opened by intent with the named group. */
	static MemberManagerActivity oldMembersOf(String groupName) {
		MemberManager2Activity screen = membersOf(groupName);
		return Flow.open(MemberManagerActivity.class, new Intent(screen, MemberManagerActivity.class)
				.putExtra("group", screen.getIntent().getSerializableExtra("group")));
	}

	/**
	 * Job 18: the FriendBean list of Travel; Carol added by account; Bob deleted after the confirm. Each
	 * confirm returns before its answer is shown: the request does not hold the main thread.
	 */
	@Test
	public void aqueryMembersAddAndDelete() {
		MemberManagerActivity screen = oldMembersOf("Travel");
		assertEquals("Alice|群主,13800000000|删除成员", rows(screen, 2));

		addDialog(screen, "carol");
		assertNotEquals("添加成功", ShadowToast.getTextOfLatestToast());
		toast("添加成功");
		assertEquals("Alice|群主,13800000000|删除成员,carol@mail.example|删除成员", rows(screen, 3));

		clickRow(screen, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		assertNotEquals("删除成功", ShadowToast.getTextOfLatestToast());
		toast("删除成功");
		assertEquals("Alice|群主,carol@mail.example|删除成员", rows(screen, 2));
		assertFalse(CloudServer.get().isMember("175057", BOB));
	}

	/** Job 18's branches: an unknown account is not reported added; the owner is not removable. */
	@Test
	public void aqueryUnknownAccountAndOwner() {
		MemberManagerActivity screen = oldMembersOf("Travel");
		rows(screen, 2);
		addDialog(screen, "nobody").dismiss();
		toast("请检测账户名称是否正确");
		clickRow(screen, 0);
		toast("群主不可删除");
	}
}
