/*
 * Shows the members of one group, passed in the launching intent under "group", and lets the user
 * add or remove members. Loading is two chained AQuery requests: action_getgroups fetches the
 * member id list and hands it to action_getFriendChangeDetailRequest, which fills friendList with
 * FriendBean objects and their face data; format_list then binds a fresh myAdapter to the
 * ListView. Adding and removing go through a MemberDialog whose OK callback runs AddHttpPostData
 * or DelHttpPostData, and a 200 reply from either reloads the list. setPro switches between the
 * list and a progress bar around each request, while focus and selection listeners keep the
 * adapter's highlighted row in step with the list's selection.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.activity.entry.FrdFaceBean;
import com.talrilin.activity.entry.FriendBean;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.dialog.MemberDialog;
import com.talrilin.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Serves as the click listener for the add button and the item-click listener for the member list;
 * a row click starts a removal dialog unless that row is the group owner.
 */
public class MemberManagerActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	Context mContext;
	AQuery aq;
	ListView mListGroup;
	private myAdapter mAdapter;
	MainApp mainApp;
	List<View> views = new ArrayList<View>();
	private long responseTime;
	private List<GroupShare> lists = new ArrayList<GroupShare>();
	List<List<GroupShare>> gridList = new ArrayList<List<GroupShare>>();
	private ProgressBar progressBar1;
	/**
	 * The group being managed, read from the intent in initData; every request uses its id, and
	 * its userid marks the owner, who can't be removed.
	 */
	private GroupShare group;
	/**
	 * Replaced with a new list each time a detail response is parsed; the adapter built in
	 * format_list reads this list directly rather than a copy.
	 */
	private List<FriendBean> friendList;
	private TextView add_member;
	private MemberDialog memberDia;
	/**
	 * Empty FriendBean handed to the add dialog in place of a chosen member.
	 */
	private FriendBean mFr = new FriendBean();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menber_manager);
		mContext = this;
		aq = new AQuery(this);
		mainApp = ((MainApp) this.getApplication());
		// initView must run first, because the load started by initData ends in callbacks that
		// call setPro and format_list on the views looked up there.
		initView();
		initData();
	}
	
	private void initView(){
		mListGroup = aq.id(R.id.lay_membermanager_listview).getListView();
		mListGroup.setFocusable(true);
		progressBar1 = aq.id(R.id.progressBar1).getProgressBar();
		// For keyed navigation, the highlight is cleared when the list loses focus and set to the
		// selected row when it regains focus, so only a focused list shows a highlighted row.
		mListGroup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				 if (!hasFocus) {  
					 
					 mAdapter.setSelected(-1);
                     mAdapter.notifyDataSetChanged();  
                 } else { 
                	 mAdapter.setSelected(mListGroup.getSelectedItemPosition());
                     mAdapter.notifyDataSetChanged();  
                 } 
			}
		});
		
		// Moves the highlight as the selection changes, but only while the list has focus; without
		// focus the listener above keeps the index at -1.
		mListGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(mListGroup.hasFocus()){  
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
		add_member.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					add_member.setBackgroundResource(R.drawable.titel);
				}else {
					add_member.setBackgroundResource(R.drawable.titel);
				}
			}
		});
		// Clicks land in onClick, which matches on R.id.add_member.
		add_member.setOnClickListener(this);	
		
        aq.id(R.id.add_member).clicked(this);
        
	}
	/**
	 * OK in the add dialog posts the string the dialog returns as a new member of the group;
	 * cancel only logs.
	 */
	private MemberDialog.OnOkClickListener addListener = new MemberDialog.OnOkClickListener() {
		
		@Override
		public void onOkClick(String str) {
			AddHttpPostData(str);
		}
		
		@Override
		public void onCancelClick() {
			
			Log.d("tian", "MemberManagerActivity addLinstener cancel");
		}
	};
	
	
	/**
	 * OK in the removal dialog posts the returned string as the member id to drop; DelHttpPostData
	 * also compares it with the owner id to pick its failure message.
	 */
	private MemberDialog.OnOkClickListener deleteListener = new MemberDialog.OnOkClickListener() {
		
		@Override
		public void onOkClick(String str) {
			DelHttpPostData(str);
		}
		
		@Override
		public void onCancelClick() {
			Log.d("tian", "MemberManagerActivity deleteLinstener cancel");
		}
	};
	
	private void initData(){
		
		// group has to be set before action_getgroups, which builds its URL from group.getId(), so
		// the launching intent must carry this extra.
		group = (GroupShare) this.getIntent().getSerializableExtra("group");
		action_getgroups();

	}

	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.add_member:
			 // The third argument is false here and true in onItemClick; the result comes back
			 // later through addListener.
			 memberDia = new MemberDialog(mContext, R.style.Dialog,false,mFr, addListener);  
			 memberDia.show();
			 if(mAdapter != null){
				 mAdapter.notifyDataSetChanged();
		     }
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Posts a join request for one member, with the session cookie and access-token header read
	 * from the app preferences. For str "u1" and group id "g7" the body is
	 * {"data":{"id":"g7","friends":["u1"]}}.
	 */
	private void AddHttpPostData(String str){
		// The blocking execute() below runs on an io thread; the answer is handled back on the
		// main thread, which shows the toasts and the list.
		Observable.just(str).subscribeOn(Schedulers.io()).subscribe(new Action1<String>() {
			@Override
			public void call(String str) {
		try { 
		      HttpClient httpclient = new DefaultHttpClient();
		      String url = MainApp.server + "sapi/sns/group?action=join";
		      HttpPost httppost = new HttpPost(url);
		      httppost.addHeader("Cookie", "JSESSIONID="+ Utils.get_cookie(mainApp.getPreferences()));
		      httppost.addHeader("access-token", Utils.get_token(mainApp.getPreferences()));
		      
		      JSONArray friends = new JSONArray();
		      friends.add(str); 
		      JSONObject data = new JSONObject();
		      data.put("id", group.getId());
		      data.put("friends", friends);
		      JSONObject dataObg = new JSONObject();
		      dataObg.put("data", data);
		      
		     
		      httppost.setEntity(new StringEntity(dataObg.toString()));   
		      HttpResponse response = httpclient.execute(httppost);
		      // The connection manager is shut down right after execute; only the status line of
		      // the response is read after this, never its body.
		      httpclient.getConnectionManager().shutdown();
		      Observable.just(response).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<HttpResponse>() {
		    	  @Override
		    	  public void call(HttpResponse response) {
		      // Only the HTTP status decides success; any other code shows a toast asking the user
		      // to check the account name.
		      if (response.getStatusLine().getStatusCode() == 200)
		       { 
		    	   Log.d("txx httpCli============>","返回成功");
		    	   Toast.makeText(mContext, "添加成功", Toast.LENGTH_SHORT).show();
		    	   // The reload is asynchronous. The fresh list arrives later through format_list,
		    	   // which replaces mAdapter, so the notify below only redraws the current
		    	   // adapter, if the list has loaded before.
		    	   action_getgroups();
		    	   if(mAdapter != null){
		    		   mAdapter.notifyDataSetChanged();
		    	   }
		    	  
		       }
		      else
		      {   
		    	  Toast.makeText(mContext, "请检测账户名称是否正确", Toast.LENGTH_SHORT).show();
		    	 
		    	  
		       }
		    	  }
		      });
		 } 
		 catch (Exception e)
		 { 
			 // Any exception, network failures included, is only printed, so the user gets no
			 // toast in that case.
			 e.printStackTrace(); 
		 } 	        
			}
		});
	}
	
	/**
	 * Same flow as AddHttpPostData but with the unjoin action and different keys. For str "u1" and
	 * group "g7" the body is {"data":{"groupid":"g7","ids":["u1"]}}.
	 */
	private void DelHttpPostData(String str){
		Observable.just(str).subscribeOn(Schedulers.io()).subscribe(new Action1<String>() {
			@Override
			public void call(String str) {
		try { 
		      HttpClient httpclient = new DefaultHttpClient();
		      String url = MainApp.server + "sapi/sns/group?action=unjoin";
		      HttpPost httppost = new HttpPost(url);
		      httppost.addHeader("Cookie", "JSESSIONID="+ Utils.get_cookie(mainApp.getPreferences()));
		      httppost.addHeader("access-token", Utils.get_token(mainApp.getPreferences()));
		      
		      JSONArray friends = new JSONArray();
		      friends.add(str); 
		      JSONObject data = new JSONObject();
		      data.put("groupid", group.getId());
		      data.put("ids", friends);
		      JSONObject dataObg = new JSONObject();
		      dataObg.put("data", data);
		      
		     
		      httppost.setEntity(new StringEntity(dataObg.toString()));   
		      HttpResponse response = httpclient.execute(httppost);
		      httpclient.getConnectionManager().shutdown();
		      Observable.just(response).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<HttpResponse>() {
		    	  @Override
		    	  public void call(HttpResponse response) {
		      if (response.getStatusLine().getStatusCode() == 200)
		       { 
		    	   Log.d("txx httpCli============>","返回成功");
		    	   Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
		    	   action_getgroups();
		    	   mAdapter.notifyDataSetChanged();
		    	  
		       }
		      else
		      { 
		    	  // When the failed removal targeted the owner's own id, a distinct message says
		    	  // the owner can't be removed; any other failure gets a generic delete-failed
		    	  // toast.
		    	  if(group.getUserid().equals(str)) {
		    		  Toast.makeText(mContext, "群主不能删除", Toast.LENGTH_SHORT).show();
		    	  } else {
		    		  Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
		    	  }
		       }
		    	  }
		      });
		 } catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }	        
			}
		});
	} 
	/**
	 * AQuery form of removal. It posts the JSON of map, with groupid and ids at the top level, as
	 * a raw entity. After a 200 reply that passes Utils.have_data, a non-empty "success" key
	 * counts as removed. This path redraws the current adapter but does not reload the list.
	 */
	public void del_action_groups(String friendId) {
		JSONArray	friends = new JSONArray();
		   friends.add(friendId);
		   Map<String, Object> map = new HashMap<String, Object>();
		   Map<String, Object> maps = new HashMap<String, Object>();
		   String url = MainApp.server + "sapi/sns/group?action=unjoin";
		   System.out.println("url=>"+url);
		   setPro(false);
		   AjaxCallback<String> cb = new AjaxCallback<String>() {  

               @Override
               public void callback(String url, String json, AjaxStatus status) {
                       super.callback(url, json, status);
                       // setPro(true) runs before the status check, so the list comes back even
                       // when the request fails.
                       setPro(true);
                       System.out.println("status.getCode()======>"+status.getCode());
                       if(status.getCode() == 200 && json != null){
                    	   if(MainApp.ISDEBUG){Log.i("txx","del_action_groups 1");}
                    	   if(Utils.have_data(json)){
                    		   if(MainApp.ISDEBUG){Log.i("txx","del_action_groups 2");}
	        					String success = Utils.get_key_data(json, "success");
	        					// A null or empty "success" value from Utils.get_key_data counts
	        					// as failure.
	        					if(success == null || success.equals("")){
	        						
	        						Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
	        					}else{
	        						Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
	        						mAdapter.notifyDataSetChanged();
	        					}
                    	   }
                       }else{
                    	   Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
                       }
               };
            
   		};
   		
   		
        cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
        cb.header("access-token", Utils.get_token(mainApp.getPreferences()));

        map.put("groupid", group.getId());
        map.put("ids", friends);
        maps.put("data", map);
        System.out.println("JSONObject.toJSONString(map)======>"+ JSON.toJSONString(map));
        Map<String,Object> params = new HashMap<String,Object>();
   	 
   	 StringEntity entity = null;
   	 try {
			entity = new StringEntity(JSON.toJSONString(map));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
   	 
   	 JSONObject object = new JSONObject();
   	 object.put("Content-type", "text/json");
       params.put("%entity", entity);
       
       cb.params(params);
       cb.url(url).type(String.class);
       // Sends a POST whose body is the entity built above, together with the cookie and token
       // headers already set on cb.
       aq.ajax(cb.url(url).type(String.class).method(AQuery.METHOD_POST).header("Content-Type", object.toJSONString()).param(AQuery.POST_ENTITY, entity));
	}
	
	/**
	 * AQuery form of joining. It issues cb as set up below, with the URL, cookie and token headers
	 * and a String response type. On a 200 reply that passes have_data, an empty "success" key
	 * shows an add-failed toast; otherwise the members are reloaded through action_getgroups.
	 */
	public void add_action_groups(String friendId) {
		JSONArray	friends = new JSONArray();
		   friends.add(friendId);
	       JSONObject data = new JSONObject();
	       data.put("id", group.getId());
	       data.put("friends", friends);
		String	url = MainApp.server + "sapi/sns/group?action=join";
			System.err.println("url=>"+url);
			setPro(false);
			
			AjaxCallback<String> cb = new AjaxCallback<String>() {  

	               @Override
	               public void callback(String url, String json, AjaxStatus status) {
	                       super.callback(url, json, status);
	                       setPro(true);
	                       if(status.getCode() == 200 && json != null){
	                    	   if(MainApp.ISDEBUG){Log.i("txx","add_adtion_groups 1");}
	                    	   if(Utils.have_data(json)){
	                    		   if(MainApp.ISDEBUG){Log.i("txx","add_adtion_groups 2");}
		        					String success = Utils.get_key_data(json, "success");
		        					if(success == null || success.equals("")){
		        						
		        						Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT).show();
		        					}else{
		        						if(MainApp.ISDEBUG){Log.i("txx","add_adtion_groups 3");}
		        						action_getgroups();
		        						mAdapter.notifyDataSetChanged();
		        					}
	                    	   }
	                       }
	               };
	            
	   		};
	   		
	   		
	        cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
	        cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
     
	        cb.url(url).type(String.class);
	        aq.ajax(cb);

	}
	
	/**
	 * Second stage of loading: takes the member id array from action_getgroups and fetches full
	 * details. The id parameter is the URL-encoded JSON {"ids":[...]}. For ids ["a","b"] it
	 * becomes %7B%22ids%22%3A%5B%22a%22%2C%22b%22%5D%7D.
	 */
	public void action_getFriendChangeDetailRequest(final JSONArray ids){
		JSONObject  request = new JSONObject();
		try {
			request.put("ids", ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = MainApp.server + "sapi/sns/groupfriend?action=get&id="+URLEncoder.encode(request.toJSONString())+"&groupid="+group.getId();
		System.out.println("url=>"+url);
		setPro(false);
		AjaxCallback<String> cb = new AjaxCallback<String>() {
 
               @Override
               public void callback(String url, String json, AjaxStatus status) {
                       super.callback(url, json, status);
                       setPro(true);
 
                       if(status.getCode() == 200 && json != null){
                    	   if(MainApp.ISDEBUG){Log.i("txx","action_getgroups 1");}

                    	   if(Utils.have_data(json)){
                    		   if(MainApp.ISDEBUG){Log.i("txx","action_getgroups 2");}
                    		   JSONObject jsonObject = JSON.parseObject(json);
                    		   JSONObject dataObject = jsonObject.getJSONObject("data");
                    		   String mediaServerUrl = "";
                    		   // A fresh list each time, so members the server no longer returns
                    		   // disappear. If "groupfriends" is absent, the list ends up empty
                    		   // and the view shows no rows.
                    		   friendList = new ArrayList<FriendBean>();
                    		   // mediaserverurl is put in front of every face and thumbnail path.
                    		   // A missing or null value leaves the prefix empty, so paths stay as
                    		   // the server sent them.
                    		   if (dataObject.containsKey("mediaserverurl"))
                    		   {
                    		    mediaServerUrl = dataObject.getString("mediaserverurl");
                    		    mediaServerUrl = mediaServerUrl == null ? "" : mediaServerUrl;
                    		    
                    		   }
                    		   if (dataObject.containsKey("groupfriends"))
                    		   {
                    		    JSONArray friendsArray = dataObject.getJSONArray("groupfriends");
                    		    for (int i = 0; i < friendsArray.size(); i++)
                    		    {
                    		     FriendBean friend = new FriendBean();
                    		     JSONObject friendObject = friendsArray.getJSONObject(i);
                    		     String frdId = friendObject.getString("id");
                    		     String frdNickname = friendObject.getString("nickname");
                    		     String frdName = friendObject.getString("username");
                    		     String frdAliasName = friendObject.getString("aliasname");
                    		     String email =  friendObject.getString("mail");
                    		     String mobile = friendObject.getString("mobile");
                    		     String province = friendObject.getString("province");
                    		     String city = friendObject.getString("city");
                    		     friend.setFrdId(frdId);
                    		     friend.setNick(frdNickname);
                    		     friend.setFrdName(frdName);
                    		     friend.setAlias(frdAliasName);
                    		     friend.setEmail(email);
                    		     friend.setMobile(mobile);
                    		     friend.setProvince(province);
                    		     friend.setCity(city);
                    		     // Every member from this response gets the same type string.
                    		     friend.setType("wocloud_friend");
                    		     
                    		     FrdFaceBean faceBean = new FrdFaceBean();
                    		    
                    		     faceBean.setFrdId(frdId);
                    		     faceBean.setMediaServerUrl(mediaServerUrl);
                    		     if (friendObject.containsKey("face"))
                    		     {
                    		      Object object = friendObject.get("face");
                    		      // face is used only when it is a JSON object; any other value
                    		      // leaves the FrdFaceBean with only its member id and media
                    		      // server URL.
                    		      if (object instanceof JSONObject)
                    		      {
                    		       JSONObject faceObject = friendObject.getJSONObject("face");
                    		       if (faceObject != null)
                    		       {
                    		        faceObject.getString("date");
                    		        faceObject.getString("deviceid");
                    		        faceObject.getString("name");
                    		        faceObject.getString("size");
                    		        String faceId = faceObject.getString("id");
                    		        faceBean.setFaceId(faceId);
                    		        if (faceObject.containsKey("thumbnails"))
                    		        {
                    		         JSONArray thumbnailsArray = faceObject.getJSONArray("thumbnails");
                    		         for (int k = 0; k < thumbnailsArray.size(); k++)
                    		         {
                    		          JSONObject thumbnailsObject = thumbnailsArray.getJSONObject(k);
                    		          String size = thumbnailsObject.getString("size");
                    		          String url1 = thumbnailsObject.getString("url");
                    		          if (url1!= null && !url1.trim().equals(""))
                    		          {
                    		           // The size prefix picks the slot. A size starting with "40"
                    		           // fills the small thumbnail and sets type "1"; one starting
                    		           // with "100" fills the big thumbnail and sets type "2".
                    		           // With mediaServerUrl "M" and url "/t.jpg" at size
                    		           // "100x100", bigThumbnail becomes "M/t.jpg". Entries with a
                    		           // null or blank url are skipped.
                    		           if (size.startsWith("40"))
                    		           { 
                    		            faceBean.setFrdFaceType("1");
                    		            faceBean.setSmallThumbnail(mediaServerUrl + url1);
                    		           }
                    		           if (size.startsWith("100"))
                    		           {
                    		          
                    		            faceBean.setFrdFaceType("2");
                    		            faceBean.setBigThumbnail(mediaServerUrl + url1);
                    		           }
                    		          }
                    		         }
                    		        }
                    		        String uploadStatus = faceObject.getString("uploadStatus");
                    		        faceBean.setUploadStatus(uploadStatus);
                    		        String faceurl = faceObject.getString("url");
                    		        String viewrul = faceObject.getString("viewurl");
                    		        // This overwrites the type set by the thumbnails: "4" only
                    		        // when viewurl is exactly the empty string, otherwise "3". A
                    		        // missing viewurl reads as null, which is not equal to "", so
                    		        // it also gives "3".
                    		        if (!"".equals(viewrul))
                    		        {
                    		         faceBean.setFrdFaceType("3");
                    		        }
                    		        else
                    		        {
                    		         faceBean.setFrdFaceType("4");
                    		        }
                    		        faceBean.setPreviewUrl(mediaServerUrl + viewrul);
                    		        faceBean.setRawUrl(mediaServerUrl + faceurl);
                    		       }
                    		      }
                    		     }
                    		     friend.setFrdFace(faceBean);
                    		     
                    		     friendList.add(friend);
                    		     Log.d("Txx friendList", "" + friendList);
                    		     
                    		    }
                    		   }
                    		   // Reached only when have_data accepts the response; otherwise the
                    		   // earlier list and adapter stay in place.
                    		   format_list();
                    	 } 
                       }
               };
           };
    		
	        cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
	        cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
	            

           
           cb.url(url).type(String.class);
           aq.ajax(cb);
			 
	}
	
	/**
	 * Sends a face download request for id with the usual cookie and token headers; the callback
	 * only brings the list back and logs, without using the response body.
	 */
	private void dowmload_img(String id){

		String url = MainApp.server + "sapi/media/face?action=download&id="+id;

		System.out.println("url=>"+url);
		setPro(false);
		AjaxCallback<String> cb = new AjaxCallback<String>() {  

               @Override
               public void callback(String url, String json, AjaxStatus status) {
                       super.callback(url, json, status);
                       setPro(true);

                       if(status.getCode() == 200 && json != null){
                    	   if(MainApp.ISDEBUG){Log.i("txx","action_getgroups 1");}
                       }
               }
               
           };
            
        cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
        cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
           
           cb.url(url).type(String.class);
           aq.ajax(cb);
		
	}
	
	/**
	 * First stage of loading, also run after a successful add or remove. It asks for one page,
	 * limit 200 from offset 0, and passes the returned "friends" id array to
	 * action_getFriendChangeDetailRequest, which ends in format_list.
	 */
	public void action_getgroups(){
		
		String url = MainApp.server + "sapi/sns/group?action=getFriends&limit=200&offset=0&groupid="+group.getId();
		System.out.println("url=>"+url);
		setPro(false);
		AjaxCallback<String> cb = new AjaxCallback<String>() {  

               @Override
               public void callback(String url, String json, AjaxStatus status) {
                       super.callback(url, json, status);
                       // The list is shown again here before the detail request calls
                       // setPro(false), so the spinner comes back for the second stage.
                       setPro(true);

                       if(status.getCode() == 200 && json != null){
                    	   if(MainApp.ISDEBUG){Log.i("txx","action_getgroups 1");}
                    	   // If Utils.have_friends rejects the body, nothing changes and no toast
                    	   // appears; only a non-200 status or a null body shows the network-error
                    	   // toast.
                    	   if(Utils.have_friends(json)){
                    		   if(MainApp.ISDEBUG){Log.i("txx","action_getgroups 2");}
	                		  if(MainApp.ISDEBUG){Log.i("txx","action_getgroups 3");}
	                		  JSONObject  obj = JSON.parseObject(json);
	                		  
	                		  JSONArray friendIds = obj.getJSONArray("friends");
	                		  	action_getFriendChangeDetailRequest(friendIds);
	                    	   
	                    	   
	                    	  
	                    
		               }
	        		  
	                       }else{
	                    	  
	                    	   Toast.makeText(MemberManagerActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
	                       }
               }
               
           };
    		
	        cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
	        cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
	            

           
           cb.url(url).type(String.class);
           aq.ajax(cb);
	
	}
	
	/**
	 * true shows the list and hides the progress bar, false does the reverse; each request calls
	 * it with false before sending and with true first thing in its callback.
	 */
	private void setPro(boolean showList){
		if(showList){
			mListGroup.setVisibility(View.VISIBLE);
			progressBar1.setVisibility(View.GONE);
		}else{
			mListGroup.setVisibility(View.GONE);
			progressBar1.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds friendList rows. mSelectedIndex is the highlighted row, -1 for none, set from the
	 * focus and selection listeners in initView.
	 */
	class myAdapter extends BaseAdapter{
		List<FriendBean> mList;
		/**
		 * One holder field is shared across getView calls; each call reassigns it before use, so
		 * it only ever holds the holder of the row being bound.
		 */
		private ViewHolder holder = null;
		private int mSelectedIndex = -1; 
		private LayoutInflater mInflater;
		public myAdapter(List<FriendBean> list) {
			mInflater = LayoutInflater.from(mContext);
			mList = list;
		}
		public void setSelected(int index) {  
	        mSelectedIndex = index;  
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
			// when convertView is null, and otherwise the cached holder is reused.
			if (convertView == null) { 
				convertView = mInflater.inflate(
						R.layout.list_member_manager, null); 
				holder = new ViewHolder();
				holder.img = (ImageView) convertView
						.findViewById(R.id.member_icon);
				holder.tv = (TextView) convertView.findViewById(R.id.member_name);
				holder.deTv = (TextView) convertView.findViewById(R.id.del_member);
				holder.lin = (LinearLayout) convertView.findViewById(R.id.bg_lin);
            	   
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv.setText(mList.get(position).getNick());
			// The display name falls back in order: nickname, then mobile if the nickname is null
			// or empty, then email if the mobile is also null or empty. A member with nick "" and
			// mobile "m1" shows "m1".
			if(mList.get(position).getNick() == null || mList.get(position).getNick().equals("")){
				
				if(mList.get(position).getMobile() == null || mList.get(position).getMobile().equals("")){
					holder.tv.setText(mList.get(position).getEmail());
				}else{
					holder.tv.setText(mList.get(position).getMobile());
				}
				
			}
			// The owner's row shows a group-owner label in place of the remove-member text.
			if(mList.get(position).getFrdId().equals(group.getUserid()) || mList.get(position).getFrdId() == group.getUserid()){
				holder.deTv.setText("群主");
			}else{
				holder.deTv.setText("删除成员");
			}
			// The highlighted row gets the blue shape and the alternate button drawable. Other
			// rows set the background to 0, so a recycled view drops any earlier highlight.
			if(mSelectedIndex == position){
				holder.lin.setBackgroundResource(R.drawable.action_shape_blue);
				holder.deTv.setBackgroundResource(R.drawable.butnb);
			}else{
				holder.lin.setBackgroundResource(0);
				holder.deTv.setBackgroundResource(R.drawable.butna);
			}
			
			return convertView;
		
		}
		
		class ViewHolder {
			ImageView img;
			TextView tv;
			TextView deTv;
			LinearLayout lin;
        }
		
	} 
	
	/**
	 * Each call wraps the current friendList in a new adapter, so the list starts again with no
	 * highlighted row.
	 */
	public void format_list() {
		if(MainApp.ISDEBUG){Log.i("txx","format_list JSONObject.toJSONString(friendList)=>"+JSON.toJSONString(friendList));}
		
		mAdapter = new myAdapter(friendList);
		mListGroup.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition returns the adapter's FriendBean for that row.
		FriendBean member = (FriendBean) parent.getItemAtPosition(position);
		// The owner, matched by id against group.getUserid(), only gets a toast; any other member
		// opens the removal dialog wired to deleteListener.
		if(member.getFrdId().equals(group.getUserid())){
			Toast.makeText(mContext, "群主不可删除", Toast.LENGTH_SHORT).show();
		}else{
			MemberDialog mbDialog = new MemberDialog(mContext, R.style.Dialog,true,member, deleteListener);  
			mbDialog.show();
			mAdapter.notifyDataSetChanged();
		 }
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics page tracking; this call and the one in onPause must stay paired.
		MobclickAgent.onResume(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


}
