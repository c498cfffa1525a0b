/*
 * Declares the Retrofit endpoints of the sync server. Most calls come in pairs with the same path
 * and query: a Call<JSONObject> for direct execution, and an Observable<Response<JSONObject>> that
 * also exposes the HTTP status. Fixed parameters such as action and responsetime sit in the
 * relative path, and Retrofit appends the @Query values after them. Methods taking @Url ignore the
 * base URL.
 */
package com.talrilin.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface Api {
    @GET("v4/groups/enable")
    Observable<Response<JSONObject>> rxquery_groupEnable();

	@GET("sapi/profile/client?action=get-update-info&responsetime=true")
	Observable<Response<JSONObject>> rxCheckVersion(@Query("component") String component);
	
	
	@GET("sapi/login?action=login&responsetime=true")
	Call<JSONObject> login(@Query("login")String name, @Query("password")String pwd, @Query("syncdeviceid") String device_id);
	
	/**
	 * Same request as login, plus a client identification header.
	 */
	@GET("sapi/login?action=login&responsetime=true")
    Observable<Response<JSONObject>> rxlogin(@Query("login")String name, @Query("password")String pwd, @Query("syncdeviceid") String device_id, @Header("x-wocloud-client")String client);
	
	@GET("sapi/sns/group?action=get&responsetime=true")
    Call<JSONObject> query_groups(@Query("limit") long limit, @Query("offset") long offset);
	
	@GET("sapi/sns/group?action=get&responsetime=true")
	Observable<Response<JSONObject>> rxquery_groups(@Query("limit") long limit, @Query("offset") long offset);
	
	@GET("sapi/media/face?action=get&responsetime=true")
    Call<JSONObject> query_avator(@Query("limit") long limit, @Query("offset") long offset);
	
	@GET("sapi/media/face?action=get&responsetime=true")
    Observable<Response<JSONObject>> rxquery_avator(@Query("limit") long limit, @Query("offset") long offset);
	
	/**
	 * The type follows a literal b, so type groupshared requests sapi/media/bgroupshared. Here
	 * offset precedes limit in the parameter list, unlike the other paged calls.
	 */
	@GET("sapi/media/b{type}?action=get&responsetime=true")
    Observable<Response<JSONObject>> rxquery_slowsync(@Path("type") String type, @Query("offset") long offset, @Query("limit") long limit);
	
	/**
	 * Asks for changes of one type since the time given in from; the groupshared variants below
	 * fix the type in the path instead.
	 */
	@GET("sapi/profile/changes?action=get&responsetime=true")
	Observable<Response<JSONObject>> rxquery_fastsync(@Query("from") String from, @Query("type") String type);
	
	@GET("sapi/sns/group?action=getFriends&responsetime=true")
	Call<JSONObject> query_group_member(@Query("limit") long limit, @Query("offset") long offset, @Query("groupid") String groupid);	
	@GET("sapi/sns/group?action=getFriends&responsetime=true")
    Observable<Response<JSONObject>> rxquery_group_member(@Query("limit") long limit, @Query("offset") long offset, @Query("groupid") String groupid);
	@GET("sapi/profile/changes?action=get&type=groupshared&responsetime=true")
	Call<JSONObject> query_groupshare_fast(@Query("from") String from);
	
	@GET("sapi/profile/changes?action=get&type=groupshared&responsetime=true")
	Observable<Response<JSONObject>> rxquery_groupshare_fast(@Query("from") String from);
	
	/**
	 * The full URL replaces the base URL; ids travel as the form field id in a POST body.
	 */
	@FormUrlEncoded
	@POST
	Observable<Response<JSONObject>> rxquery_fastsyncByIds(@Field("id") String ids,  @Url String url);	
	
	@POST("sapi/sns/group?action=join")
	Call<JSONObject> post_join_member(@Body  JSONObject json);
	
	@POST("sapi/sns/group?action=join")
	Observable<Response<JSONObject>> rxpost_join_member(@Body  JSONObject json);

	@POST("sapi/sns/group?action=unjoin")
	Call<JSONObject> post_unjoin_member(@Body  JSONObject json);
	
	@POST("sapi/sns/group?action=unjoin")
	Observable<Response<JSONObject>> rxpost_unjoin_member(@Body JSONObject json);
	
	/**
	 * The same endpoint is reached here by a POST form field and, in the next method, by a GET
	 * query parameter.
	 */
	@FormUrlEncoded
	@POST("sapi/groupshared?action=get")
	Call<JSONObject> query_groupShareByIds(@Field("id") String ids);
	
	@GET("sapi/groupshared?action=get")
	Call<JSONObject> query_groupShareByIds2(@Query("id") String ids);
	
	@FormUrlEncoded
	@POST("sapi/groupshared?action=get")
	Observable<Response<JSONObject>> rxquery_groupShareByIds(@Field("id") String ids);
	
	@GET("sapi/groupshared?action=get&responsetime=true")
	Call<JSONObject> query_groupShare_slow(@Query("limit") long limit, @Query("offset") long offset);
	
	@GET("sapi/groupshared?action=get&responsetime=true")
	Observable<Response<JSONObject>> rxquery_groupShare_slow(@Query("limit") long limit, @Query("offset") long offset);

	/**
	 * ids go in the form body, while groupid stays in the query string.
	 */
	@FormUrlEncoded
	@POST("sapi/sns/groupfriend?action=get")
	Call<JSONObject> query_group_member_detail(@Field("id")String ids, @Query("groupid") String groupid);

	@FormUrlEncoded
	@POST("sapi/sns/groupfriend?action=get")
	Observable<Response<JSONObject>> rxquery_group_member_detail(@Field("id")String ids, @Query("groupid") String groupid);

	@GET
	@Streaming
	Observable<Response<ResponseBody>> rx_download_action(@Url String url, @Header("Range")String range);

	
	@POST("sapi/upload/b{type}?action=save-metadata&responsetime=true")
	Observable<Response<JSONObject>> rx_saveMeta_action(@Path("type")String type,@Body JSONObject json);

	/**
	 * Sends headers only, with no body, to the same save action as the full upload below.
	 */
	@POST("sapi/upload/b{type}?action=save&responsetime=true")
	Observable<Response<ResponseBody>> rx_uploadRange_action(@Path("type") String type,@HeaderMap Map<String,String> headers);


	@POST("sapi/upload/b{type}?action=save&responsetime=true")
	@Streaming
	Observable<Response<ResponseBody>> rx_upload_action(@Path("type") String type,@Body RequestBody body,@HeaderMap Map<String,String> headers);
	
	/**
	 * Both take a complete URL, so the caller builds the path and query.
	 */
	@GET
	Observable<Response<JSONObject>> rxquery_file_count(@Url String url);

    @GET
    Observable<Response<JSONObject>> rxquery_videourl(@Url String url);
    
    /**
     * The blocking form sends only the tv-deviceid header; the Rx form sends any header map.
     */
    @GET("tdc4TvServet")
    Call<JSONObject> query_scanToken(@Header("tv-deviceid") String device_id);
    
    @GET("tdc4TvServet")
    Observable<Response<JSONObject>> rxquery_scanToken(@HeaderMap Map<String,String> headers);
    
}
