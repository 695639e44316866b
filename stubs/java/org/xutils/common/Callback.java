// Stand-in for xUtils' callback types: the request callback and the cancellation exception.
package org.xutils.common;

public interface Callback {

    interface CommonCallback<T> extends Callback {

        void onSuccess(T result);

        void onError(Throwable ex, boolean isOnCallback);

        void onCancelled(CancelledException cex);

        void onFinished();
    }

    class CancelledException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public CancelledException(String detailMessage) {
            super(detailMessage);
        }
    }
}
