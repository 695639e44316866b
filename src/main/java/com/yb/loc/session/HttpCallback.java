package com.yb.loc.session;

import org.xutils.common.Callback;

/**
 * What ApiClient hands each request's outcome to. onStart is called from the request's finish, so
 * it comes after onSuccess or onError; a cancellation arrives through onComplete.
 */
public interface HttpCallback {
    void onStart();

    void onSuccess(String content);

    void onError(Throwable error, boolean isOnCallback);

    void onComplete(Callback.CancelledException error);
}
