// Stand-in for xUtils' entry point: x.Ext.init and x.http(), whose post(...) sends a form POST
// with HttpURLConnection on a background thread and reports back on the main thread.
package org.xutils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class x {

    private static final Http HTTP = new Http();

    private x() {
    }

    public static Http http() {
        return HTTP;
    }

    public static class Ext {

        /** Nothing to set up: the stand-in keeps no global state. */
        public static void init(Application application) {
        }
    }

    public static class Http {

        /**
         * POSTs the params as an application/x-www-form-urlencoded UTF-8 body on a new
         * thread. On the main thread the body goes to onSuccess, any failure (including a non-2xx
         * status) to onError(e, false); onFinished follows either.
         */
        public void post(final RequestParams params, final Callback.CommonCallback<String> callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String body = null;
                    Throwable error = null;
                    try {
                        body = send(params);
                    } catch (Throwable t) {
                        error = t;
                    }
                    final String result = body;
                    final Throwable failure = error;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // An exception thrown by onSuccess is not caught here, so it escapes
                            // on the main thread; xUtils instead passes it to onError with
                            // isOnCallback set to true.
                            if (failure == null) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(failure, false);
                            }
                            callback.onFinished();
                        }
                    });
                }
            }, "http-post").start();
        }

        private static String send(RequestParams params) throws IOException {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.getBodyParams().entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                String value = e.getValue() == null ? "" : e.getValue();
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            byte[] data = form.toString().getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(params.getUri()).openConnection();
            try {
                conn.setConnectTimeout(params.getConnectTimeout());
                conn.setReadTimeout(params.getReadTimeout());
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                for (Map.Entry<String, String> h : params.getHeaders().entrySet()) {
                    // A null header value (e.g. a missing user agent) leaves the default in place.
                    if (h.getValue() != null) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();

                int code = conn.getResponseCode();
                // A non-2xx status becomes a plain IOException with the code in its message, where
                // xUtils reports an HttpException that carries the code.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " from " + params.getUri());
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bytes.write(buf, 0, n);
                }
                in.close();
                return new String(bytes.toByteArray(), "UTF-8");
            } finally {
                conn.disconnect();
            }
        }
    }
}
