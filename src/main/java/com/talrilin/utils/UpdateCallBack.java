/*
 * Callback with a single no-argument ok method that signals success.
 */
package com.talrilin.utils;

public interface UpdateCallBack {


    void ok();
}
