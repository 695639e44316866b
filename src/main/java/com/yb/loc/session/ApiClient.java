package com.yb.loc.session;

import android.content.Context;

import com.yb.loc.util.AppVersion;
import com.yb.loc.util.DateUtils;

import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * A process-wide client for the backend endpoints. Each method sends one request and forwards the
 * result to an optional HttpCallback.
 */
public class ApiClient {

    /**
     * Lazily created and not synchronised, so concurrent first calls can build two instances.
     */
    private static ApiClient instance;

    public String baseUrl = System.getProperty("api.base.url", "https://api.example");

    /**
     * Read while this field is initialised, so UserSession must already have its entry and channel
     * when the client is first built.
     */
    private String homePath = "/" + UserSession.getInstance().getAppEntry() + "/quiescent/index/index.html?ch=" + UserSession.getInstance().getChannel();

    private String ybPath = "/yb.php";
    private String artPath = "/art.php";

    /**
     * Field initialisers run in declaration order, so baseUrl and the paths must be declared above
     * these URLs. Changing baseUrl later does not update any of them.
     */
    public String homeUrl = baseUrl + homePath;
    private String ybUrl = baseUrl + ybPath;
    private String artUrl = baseUrl + artPath;

    public String userProtocolUrl = baseUrl + "/protocol/app/user.html";
    public String privacyUrl = baseUrl + "/protocol/app/privacy.html";
    public String paymentUrl = baseUrl + "/protocol/app/payment.html";


    private Context context;

    private ApiClient(Context context) {
        // The first caller's context is kept for the life of the process; later calls to
        // getInstance ignore their context argument.
        this.context = context;
    }

    /**
     * Returns the first instance ever created; the context passed after that is unused.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }

        return instance;
    }

    /**
     * The app-check request on ybUrl. Callers must supply a non-null map.
     */
    public void checkUpdate(Map<String, String> params, final HttpCallback callback) {
        String url = ybUrl;
        RequestParams ra = new RequestParams(url);
        ra.b("m", "appcheck");

        // uid and t_code are sent only when present and non-empty; the others are always added,
        // even when null.
        if (params.containsKey("uid") && DateUtils.isNotEmpty(params.get("uid"))) {
            ra.b("uid", params.get("uid"));
        }

        if (params.containsKey("t_code") && DateUtils.isNotEmpty(params.get("t_code"))) {
            ra.b("t_code", params.get("t_code"));
        }

        ra.b("code", params.get("code"));
        ra.b("state", params.get("state"));
        ra.b("channel", params.get("channel"));
        ra.a("User-Agent", params.get("ua"));

        // Every callback method below is guarded, so a null callback simply drops the result.
        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    // This runs from onFinished, so callers see onStart after the request has
                    // ended.
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    // A cancellation is reported through onComplete, with the exception attached.
                    callback.onComplete(cancelledException);
                }
            }
        });
    }


    /**
     * Sends uid and channel from the map; a missing key yields a null value.
     */
    public void getKefu(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/get_kefu/";
        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));
        ra.b("channel", params.get("channel"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    /**
     * Also sends the app version code read from the stored context.
     */
    public void uploadGetuiCid(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/getui_cid/";


        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));
        ra.b("cid", params.get("cid"));
        ra.b("v", String.valueOf(AppVersion.getVersionCode(context)));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    /**
     * Sends uid, os, tt and mm as given by the caller.
     */
    public void appPay(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/appPay/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));
        ra.b("os", params.get("os"));
        ra.b("tt", params.get("tt"));
        ra.b("mm", params.get("mm"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    /**
     * Sends the same four keys as appPay, to a different endpoint.
     */
    public void xcxPay(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/xcxPay/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));
        ra.b("os", params.get("os"));
        ra.b("tt", params.get("tt"));
        ra.b("mm", params.get("mm"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    /**
     * Only the phone number is sent.
     */
    public void sendCode(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/send_code/";

        RequestParams ra = new RequestParams(url);
        ra.b("phone", params.get("phone"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    /**
     * sch and mac are sent only if their keys exist, even when the value is empty.
     */
    public void checkCode(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/check_code/";

        RequestParams ra = new RequestParams(url);
        ra.b("phone", params.get("phone"));
        ra.b("code", params.get("code"));
        if (params.containsKey("sch")) {
            ra.b("sch", params.get("sch"));
        }
        ra.b("channel", params.get("channel"));
        ra.b("v", String.valueOf(AppVersion.getVersionCode(context)));
        if (params.containsKey("mac")) {
            ra.b("mac", params.get("mac"));
        }

        // Both values are 5000, which is 5 seconds if they are in milliseconds; no other request
        // here sets them.
        ra.a(5000);
        ra.b(5000);

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    /**
     * All six keys are always sent; the caller supplies coordinates and battery as strings.
     */
    public void uploadLocation(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/loc/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));
        ra.b("phone", params.get("phone"));
        ra.b("lat", params.get("lat"));
        ra.b("lng", params.get("lng"));
        ra.b("address", params.get("address"));
        ra.b("battery", params.get("battery"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    /**
     * The four optional filters are added only when their keys are present.
     */
    public void loadLocationList(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/loclst/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));

        if (params.containsKey("auid")) {
            ra.b("auid", params.get("auid"));
        }

        if (params.containsKey("start_time")) {
            ra.b("start_time", params.get("start_time"));
        }

        if (params.containsKey("end_time")) {
            ra.b("end_time", params.get("end_time"));
        }

        if (params.containsKey("datetime")) {
            ra.b("datetime", params.get("datetime"));
        }

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    /**
     * The path is spelled "attent" on the server side; the method name does not match it.
     */
    public void attend(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/attent/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));
        ra.b("phone", params.get("phone"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    public void attentionList(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/attlst/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    public void accountList(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/acclst/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    /**
     * status is passed through as given by the caller.
     */
    public void accountAttend(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/accatt/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));
        ra.b("accid", params.get("accid"));
        ra.b("status", params.get("status"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    public void mine(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/mine/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    public void share(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/share/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    /**
     * Arrive and leave times are sent as strings, in whatever format the caller formats them.
     */
    public void appoint(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/appoint/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));
        ra.b("phone", params.get("phone"));
        ra.b("name", params.get("name"));
        ra.b("lat", params.get("lat"));
        ra.b("lng", params.get("lng"));
        ra.b("address", params.get("address"));
        ra.b("arrive", params.get("arrive"));
        ra.b("leave", params.get("leave"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }

    public void appointList(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/aplst/";

        RequestParams ra = new RequestParams(url);
        ra.b("uid", params.get("uid"));

        x.http().a(ra, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(throwable, isOnCallback);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                if (callback != null) {
                    callback.onComplete(cancelledException);
                }
            }
        });
    }
}
