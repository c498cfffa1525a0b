/*
 * Callback with one method for login success and one for failure.
 */
package com.talrilin.utils;

public interface LoginCallBack {

    void ok();
    void error();
}
