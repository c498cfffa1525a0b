/*
 * OkHttp interceptor that adds an "access-token" header to requests whose URL isFilterUrl does not
 * match. On a 401 answer it gets a new token only once for all concurrent calls. The thread that
 * flips request_token_ing from false to true calls getNewToken under authlock, then clears the
 * flag and wakes the waiting threads. Threads that find the flag set wait on authlock until it
 * clears, then retry with getToken. Matched URLs pass through unchanged.
 */
package com.talrilin.utils;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenProceInterceptor implements Interceptor {
    String TAG="xxc";
    /**
     * True only while one thread is fetching a new token; compareAndSet lets only one thread start
     * that.
     */
    AtomicBoolean request_token_ing =new AtomicBoolean(false);
    /**
     * Monitor for wait and notifyAll between the refreshing thread and the threads waiting for it.
     */
    private Object authlock = new Object();
    TokenExpiredAction call;
    public TokenProceInterceptor(TokenExpiredAction call){
        this.call=call;
    }
    @Override
        public Response intercept(Chain chain) throws IOException {

            Response response=null;
            Request newrequest=null;
            String token=null;
            if (!call.isFilterUrl(chain.request().url().toString())){
                // Holds new requests during a refresh so they leave with the renewed token. The
                // loop checks the flag again after each wake-up, and an interrupt is only printed.
                if(request_token_ing.get()){
                    Log.i(TAG, "intercept: wait## url=>"+chain.request().url().toString());
                    synchronized (authlock) {
                        while (request_token_ing.get()) {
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
                // The 401 response is closed before the request is sent again, so its connection
                // is released.
                if (response.code() == 401) {
                    response.close();
                    if (call != null && request_token_ing.compareAndSet(false, true)) {

                        synchronized (authlock) {
                            Log.i(TAG, "intercept: 401 login## url=>"+chain.request().url().toString());
                            try {
                                token = call.getNewToken();
                                Log.i(TAG, "intercept: 401 login## token=>"+token);
                            } finally {
                                // Runs even if getNewToken throws, so waiting threads are released
                                // and the exception then leaves intercept.
                                request_token_ing.set(false);
                                // 唤醒所有等待新token的请求
                                authlock.notifyAll();
                            }
                        }
                        // Retries with the token that getNewToken returned.
                        response = chain.proceed(chain.request().newBuilder()
                                .addHeader("access-token", token)
                                .build());
                    } else {
                        // Waits only if the refresh is still running; if it has already finished,
                        // the retry goes out at once.
                        Log.i(TAG, "intercept: 401 wait## url=>"+chain.request().url().toString());
                        if (request_token_ing.get()) {
                            synchronized (authlock) {
                                while (request_token_ing.get()) {
                                    try {
                                        authlock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }Log.i(TAG, "intercept: 401 retry ## url=>"+chain.request().url().toString());
                        // Reads the token again, which the refreshing thread renewed before
                        // clearing the flag.
                        response = chain.proceed(chain.request().newBuilder()
                                .addHeader("access-token", call.getToken())
                                .build());
                    }
                }
            }else{
                response = chain.proceed(chain.request());
            }
            return response;
        }



    /**
     * isFilterUrl true skips the token, getToken gives the current token, and getNewToken fetches
     * a new one.
     */
    public interface TokenExpiredAction{
       boolean isFilterUrl(String url);
        String getNewToken() throws IOException;
        String getToken();
    }
}
