/*
 * Declares the contract between a caller and the app-side handler. Getters supply credentials,
 * token, device id, timer intervals and paging limits; the return* methods receive parsed results;
 * the sync methods read and record a per-type response time that decides between full and
 * incremental sync. ActionCallImpl backs it with SharedPreferences and the share entry DAO.
 */
package com.talrilin.utils;

import com.alibaba.fastjson.JSONObject;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.activity.entry.Member;
import com.talrilin.db.ShareEntry;

import java.util.List;

public interface ActionCall {
    public String getUserName();
    public String getUserPwd();
    public String getToken();
    public String getDeviceid();
    public int getSecondDelay_token();
    public int getSecondPeriod_token();
    public int getSecondDelay_fastsync();
    public int getSecondPeriod_fastsync();
    public long getAvatorLimit();
    public long getAvatorOffset();
    public long getGroupLimit();
    public long getGroupOffset();
    public long getMemberLimit();
    public long getMemberOffset();
    public long getShareLimitFragment();
    public long httpReadTimeout();
    /**
     * isMainThread tells the handler whether it may touch the UI; ActionCallImpl shows a toast
     * only when it is true and otherwise just logs.
     */
    public void error(int code, Throwable throwable, boolean isMainThread);

    public String getUploadMeta(String path);
    
    public boolean haveSettingAutoUpdate();
    public void returnLoginInfo(boolean AutoOrUserInput, JSONObject json);
    public void returnHaveUpdate(boolean have);
    public void returnHaveVersionUpdate(boolean bUpdate,boolean bForce, String size,String versionName, String content, String url);
    public void returnAvator(String fileName);
    public void returnGroups(List<GroupShare> groups);
    public void returnDelShareIds(List<String> ids);
    public void returnShares(List<ShareEntry> entities);
    public void returnMembers(List<Member> members);
    public void returnMemberJoinOk(boolean ok);
    public void returnMemberUnJoinOk(boolean ok);
    
    public void returnProgress(long bytes, long contentLength,boolean done);
    
    public void taskFinish();
    public void ok();
    
    public List<SyncType> initSyncType();
    public List<SyncType> getRefreshType();
   

    public void returnSyncResponseTime(String synctype, String responsetime);
    public String getFastSyncTimeFrom(String type);
    /**
     * Pairs with returnSyncResponseTime and getFastSyncTimeFrom; in ActionCallImpl it stays true
     * until a response time has been saved for the type.
     */
    public boolean isSlowSyncOfType(String synctype);
    public String getLocalVersion();
    public boolean isFilterUrl(String url);
    public boolean isExist(ShareEntry entity);
    
    public void returnVideoUrl(JSONObject json);
    public void returnGroupEnable(JSONObject json);
}
