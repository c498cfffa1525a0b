/*
 * Implements ActionCall by keeping credentials, token, user id and per-type sync times in the
 * MainApp preferences, and by merging fetched shares into the local ShareEntry table. Additions
 * and deletions are tracked in two flags, so returnDelShareIds and returnShares together decide
 * whether an update is reported. Timer and paging values are fixed constants. Errors raised on the
 * main thread, and task completion, are shown as toasts.
 */
package com.talrilin.utils;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.talrilin.MainApp;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.activity.entry.Member;
import com.talrilin.db.ShareEntry;
import com.talrilin.db.ShareEntryDao;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class ActionCallImpl implements ActionCall{
    MainApp mainApp = null;
    SharedPreferences pref = null;
    /**
     * Set by returnShares and returnDelShareIds respectively, and both are read by returnShares.
     * is_delete therefore holds whatever the latest returnDelShareIds call left, so that call must
     * come first for one sync's deletions to count in that sync's report.
     */
    boolean is_add = false;
    boolean is_delete = false;
    
    public ActionCallImpl(MainApp mainApp){
        this.mainApp = mainApp;
        pref = mainApp.getPreferences();
    }

    @Override
    public String getUserName() {
        return pref.getString("name", null);
    }

    @Override
    public String getUserPwd() {
        return pref.getString("password", null);
    }

    @Override
    public String getToken() {
        return pref.getString("token", "none");
    }

    /**
     * The "0" default means per-user keys such as msg_tip_0 are used until returnLoginInfo stores
     * a real user id.
     */
    public String getUserid() {
        return pref.getString("userid", "0");
    }
    
    @Override
    public String getDeviceid() {
        // Falls back to the MainApp device id when no device_id preference exists; Java evaluates
        // that fallback on every call.
        return pref.getString("device_id",mainApp.get_device_id());
    }

    @Override
    public int getSecondDelay_token() {
        return 4;
    }

    @Override
    public int getSecondPeriod_token() {        
        return 2;
    }

    @Override
    public int getSecondDelay_fastsync() {
        return 15;
    }

    @Override
    public int getSecondPeriod_fastsync() {
        return 8;
    }

    @Override
    public long getAvatorLimit() {       
        return 1;
    }

    @Override
    public long getAvatorOffset() {
        return 0;
    }

    @Override
    public long getGroupLimit() {
        return 1000;
    }

    @Override
    public long getGroupOffset() {
        return 0;
    }

    @Override
    public long getMemberLimit() {
        return 1000;
    }

    @Override
    public long getMemberOffset() {
        return 0;
    }

    @Override
    public long getShareLimitFragment() {
        return 20000;
    }

    @Override
    public long httpReadTimeout() {
        return 40000;
    }

    @Override
    public void error(int code, Throwable throwable, boolean isMainThread) {
        Log.e("xxc", "error: code=>" + code);
        // Calls from other threads only log and return. On the main thread, -1, 401 and any other
        // code each map to one fixed message.
        if(!isMainThread){
            Log.e("xxc", "error: ######## isMainThread=>" + isMainThread);
            return;
        }
        switch (code) {
            case -1:           
                HttpUtils.getInstance().showToast(mainApp, "网络连接错误");
                break;
                
            case 401:
                HttpUtils.getInstance().showToast(mainApp, "请先登录");
                break;
            default: 
                HttpUtils.getInstance().showToast(mainApp, "服务器处理错误");                      
                break;
        }   
    }

    @Override
    public void returnLoginInfo(boolean AutoOrUserInput, JSONObject json) {
        // Overwrites all four stored fields; the password is read from the "pwd" key but saved
        // under "password", which getUserPwd reads.
        HttpUtils.getInstance().saveValue(pref, "name", json.getString("name"));
        HttpUtils.getInstance().saveValue(pref, "password", json.getString("pwd"));
        HttpUtils.getInstance().saveValue(pref, "userid", json.getString("userid"));
        HttpUtils.getInstance().saveValue(pref, "token", json.getString("token"));
        Log.i("xxc", "returnLoginInfo: userid=>" + json.getString("userid"));
    }

    @Override
    public void returnAvator(String fileName) {
    }

    @Override
    public void returnGroups(List<GroupShare> groups) {
    }

    @Override
    public void returnShares(List<ShareEntry> entities) {
        
        // Reset first so an empty batch reports no additions rather than a stale value.
        is_add = false;

        if(!entities.isEmpty()){
            /**将所有远端数据写入本地数据库，按数量变化判断是否有新增*/
            long add_count = mainApp.getShareEntryDao().count();
            mainApp.getShareEntryDao().insertOrReplaceInTx(entities);
            long add_count_ = mainApp.getShareEntryDao().count();
            // insertOrReplaceInTx replaces rows with existing keys without changing the count, so
            // only new ids make is_add true. For example, with 10 rows, a batch of 3 containing 2
            // new ids gives 12 > 10.
            is_add = (add_count_>add_count);
        }

        // The key checked is groupshared_responsetime-<userid>. While no time is saved (full
        // sync), nothing is reported; afterwards, additions or earlier deletions produce
        // returnHaveUpdate(true).
        if(!isSlowSyncOfType(SyncType.GROUPSHARED.name().toLowerCase())){
            returnHaveUpdate(is_add || is_delete);
        }
    }

    @Override
    public void returnDelShareIds(List<String> ids) {
        
        is_delete = false;
        /**按ID从本地数据库删除，按数量变化判断是否有删除*/
        if(ids != null && !ids.isEmpty()){
            long del_count = mainApp.getShareEntryDao().count();
            mainApp.getShareEntryDao().deleteByKeyInTx(ids);
            long del_count_ = mainApp.getShareEntryDao().count();
            is_delete = (del_count > del_count_);
        }

    }

    @Override
    public void returnHaveUpdate(boolean have) {
    }


    @Override
    public void returnMemberUnJoinOk(boolean ok) {
    }

    @Override
    public void returnMemberJoinOk(boolean ok) {
    }
    
    @Override
    public void returnMembers(List<Member> members) {
    }

    @Override
    public void returnHaveVersionUpdate(boolean bUpdate,boolean bForce, String size,String versionName, String content, String url) {
    }

    @Override
    public String getLocalVersion() {
        PackageManager pm = mainApp.getApplicationContext().getPackageManager();
        PackageInfo packInfo;

        // Returns null if the package lookup fails or yields no info.
        try {
            packInfo = pm.getPackageInfo(mainApp.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        String versionName = null;

        if (packInfo != null) {
            versionName = packInfo.versionName;
        }

        return versionName;
    }

    @Override
    public boolean haveSettingAutoUpdate() {
        return mainApp.getPreferences().getBoolean("msg_tip_"+getUserid(), true);
    }

    @Override
    public void returnSyncResponseTime(String synctype, String responsetime) {     
        // Writes the key that getFastSyncTimeFrom and isSlowSyncOfType read; for example, type
        // groupshared and userid 42 give groupshared_responsetime-42.
        HttpUtils.getInstance().saveValue(pref, synctype+"_responsetime-"+getUserid(), responsetime);
    }

    @Override
    public String getFastSyncTimeFrom(String sync_type) {
        // Returns "0" when no time has been saved for this type and user.
        return pref.getString(sync_type+"_responsetime-"+getUserid(), "0");
    }

    @Override
    public boolean isSlowSyncOfType(String synctype) {
        // 尚未保存过该类型的同步时间时，需要全量同步
        return pref.getString(synctype+"_responsetime-"+getUserid(), null) == null;
    }

    @Override
    public boolean isFilterUrl(String url) {
      
        boolean isfilter = false;
        HttpUrl httpurl = HttpUrl.parse(url);
        List<String> paths = httpurl.encodedPathSegments();
        
        String action = httpurl.queryParameter("action");
        
       if ("login".equals(action)) {
            isfilter = true;
        } else if (!paths.isEmpty() && paths.get(0).equals("tdc4TvServet")) {
            isfilter = true;
        }

        return isfilter;
    }

    @Override
    public String getUploadMeta(String filename) {
        return null;
    }

    @Override
    public void returnProgress(long bytes, long contentLength, boolean done) {
    }

    @Override
    public void taskFinish() {

        HttpUtils.getInstance().showToast(mainApp, "任务完成");
    }

    @Override
    public void ok() {
    }

    @Override
    public List<SyncType> initSyncType() {
       // Each call builds a fresh one-element list, so callers may change it without affecting
       // later calls.
       List<SyncType> types = new ArrayList<>();
       types.add(SyncType.GROUPSHARED);

        return types;
    }

    @Override
    public List<SyncType> getRefreshType() {
        List<SyncType> types = new ArrayList<>();
        types.add(SyncType.GROUPSHARED);

        return types;
    }

    @Override
    public void returnVideoUrl(JSONObject json) {
    }

    @Override
    public void returnGroupEnable(JSONObject json) {
    }

    @Override
    public boolean isExist(ShareEntry entity) {
        // Counts rows whose Id equals the entity's id; true when at least one matches.
        return mainApp.getShareEntryDao().queryBuilder()
                .where(ShareEntryDao.Properties.Id.eq(entity.getId()))
                .count() != 0;
    }
}
