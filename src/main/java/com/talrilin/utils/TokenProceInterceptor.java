package com.talrilin.utils;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds an access-token header to requests that isFilterUrl does not exclude. On a 401, one thread
 * fetches a new token while the others wait on authlock, then each retries once.
 */
public class TokenProceInterceptor implements Interceptor {
    String TAG="xxc";
    boolean request_token_ing =false;
    private Object authlock = new Object();
    TokenExpiredAction call;
    String token=null;
    public TokenProceInterceptor(TokenExpiredAction call){
        this.call=call;
    }
    @Override
        public Response intercept(Chain chain) throws IOException {

            Response response=null;
            Request newrequest=null;
            if (!call.isFilterUrl(chain.request().url().toString())){
                // Requests arriving during a refresh block until request_token_ing clears, then
                // pick up the current token.
                if(request_token_ing){
                    Log.i(TAG, "intercept: wait## url=>"+chain.request().url().toString());
                    synchronized (authlock) {
                        while (request_token_ing) {
                            try {
                                authlock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.i(TAG, "intercept: wait## retry url=>"+chain.request().url().toString());
                }
                if(call!=null){
                    token =call.getToken();
                }
                newrequest = chain.request().newBuilder()
                        .addHeader("access-token", token)
                        .build();

                response = chain.proceed(newrequest);
                if (response.code() == 401) {
                    // The 401 response is closed before the retry so its connection is released.
                    response.close();
                    // Only the first request to see a 401 refreshes. Others reaching here during a
                    // refresh take the else branch and wait.
                    if (!request_token_ing && call != null) {
                        request_token_ing = true;

                        synchronized (authlock) {
                            Log.i(TAG, "intercept: 401 login## url=>"+chain.request().url().toString());
                            token = call.getNewToken();
                            Log.i(TAG, "intercept: 401 login## token=>"+token);
                            request_token_ing = false;
                            // 唤醒所有等待新token的请求
                            authlock.notifyAll();
                        }
                        // Built from the original request rather than newrequest, so only one
                        // access-token header is sent.
                        response = chain.proceed(chain.request().newBuilder()
                                .addHeader("access-token", token)
                                .build());
                    } else {
                        Log.i(TAG, "intercept: 401 wait## url=>"+chain.request().url().toString());
                        if (request_token_ing) {
                            synchronized (authlock) {
                                while (request_token_ing) {
                                    try {
                                        authlock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }Log.i(TAG, "intercept: 401 retry ## url=>"+chain.request().url().toString());
                        // Uses the shared token field, which the refreshing thread sets before
                        // clearing the flag.
                        response = chain.proceed(chain.request().newBuilder()
                                .addHeader("access-token", token)
                                .build());
                    }
                }
            }else{
                response = chain.proceed(chain.request());
            }
            return response;
        }



    /**
     * isFilterUrl true means the request passes through unchanged: no header and no 401 handling.
     */
    public interface TokenExpiredAction{
       boolean isFilterUrl(String url);
        String getNewToken() throws IOException;
        String getToken();
    }
}
