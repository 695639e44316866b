package com.yb.loc.session;

import org.xutils.common.Callback;

/**
 * What ApiClient hands each request's outcome to. onFinished comes last, after onSuccess or
 * onError; a cancellation arrives through onCancelled.
 */
public interface HttpCallback {
    /**
     * Every caller here dismisses its progress dialog in this method and in the other three as
     * well.
     */
    void onFinished();

    void onSuccess(String content);

    void onError(Throwable error, boolean isOnCallback);

    void onCancelled(Callback.CancelledException error);
}
