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
    public void appCheck(Map<String, String> params, final HttpCallback callback) {
        String url = ybUrl;
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("m", "appcheck");

        // uid and t_code are sent only when present and non-empty; the others are always added,
        // even when null.
        if (params.containsKey("uid") && DateUtils.isNotEmpty(params.get("uid"))) {
            requestParams.addBodyParameter("uid", params.get("uid"));
        }

        if (params.containsKey("t_code") && DateUtils.isNotEmpty(params.get("t_code"))) {
            requestParams.addBodyParameter("t_code", params.get("t_code"));
        }

        requestParams.addBodyParameter("code", params.get("code"));
        requestParams.addBodyParameter("state", params.get("state"));
        requestParams.addBodyParameter("channel", params.get("channel"));
        requestParams.addHeader("User-Agent", params.get("ua"));

        // Every callback method below is guarded, so a null callback simply drops the result.
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    // A cancellation is reported through onCancelled, with the exception attached.
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }


    /**
     * Sends uid and channel from the map; a missing key yields a null value.
     */
    public void getKefu(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/get_kefu/";
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));
        requestParams.addBodyParameter("channel", params.get("channel"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    /**
     * Also sends the app version code read from the stored context.
     */
    public void uploadGetuiCid(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/getui_cid/";


        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));
        requestParams.addBodyParameter("cid", params.get("cid"));
        requestParams.addBodyParameter("v", String.valueOf(AppVersion.getVersionCode(context)));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    /**
     * Sends uid, os, tt and mm as given by the caller.
     */
    public void appPay(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/appPay/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));
        requestParams.addBodyParameter("os", params.get("os"));
        requestParams.addBodyParameter("tt", params.get("tt"));
        requestParams.addBodyParameter("mm", params.get("mm"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    /**
     * Sends the same four keys as appPay, to a different endpoint.
     */
    public void xcxPay(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/xcxPay/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));
        requestParams.addBodyParameter("os", params.get("os"));
        requestParams.addBodyParameter("tt", params.get("tt"));
        requestParams.addBodyParameter("mm", params.get("mm"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    /**
     * Only the phone number is sent.
     */
    public void sendCode(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/send_code/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("phone", params.get("phone"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    /**
     * sch and mac are sent only if their keys exist, even when the value is empty.
     */
    public void checkCode(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/check_code/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("phone", params.get("phone"));
        requestParams.addBodyParameter("code", params.get("code"));
        if (params.containsKey("sch")) {
            requestParams.addBodyParameter("sch", params.get("sch"));
        }
        requestParams.addBodyParameter("channel", params.get("channel"));
        requestParams.addBodyParameter("v", String.valueOf(AppVersion.getVersionCode(context)));
        if (params.containsKey("mac")) {
            requestParams.addBodyParameter("mac", params.get("mac"));
        }

        // Five seconds each; no other request here sets them.
        requestParams.setConnectTimeout(5000);
        requestParams.setReadTimeout(5000);

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    /**
     * All six keys are always sent; the caller supplies coordinates and battery as strings.
     */
    public void uploadLocation(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/loc/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));
        requestParams.addBodyParameter("phone", params.get("phone"));
        requestParams.addBodyParameter("lat", params.get("lat"));
        requestParams.addBodyParameter("lng", params.get("lng"));
        requestParams.addBodyParameter("address", params.get("address"));
        requestParams.addBodyParameter("battery", params.get("battery"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    /**
     * The four optional filters are added only when their keys are present.
     */
    public void loadLocationList(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/loclst/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));

        if (params.containsKey("auid")) {
            requestParams.addBodyParameter("auid", params.get("auid"));
        }

        if (params.containsKey("start_time")) {
            requestParams.addBodyParameter("start_time", params.get("start_time"));
        }

        if (params.containsKey("end_time")) {
            requestParams.addBodyParameter("end_time", params.get("end_time"));
        }

        if (params.containsKey("datetime")) {
            requestParams.addBodyParameter("datetime", params.get("datetime"));
        }

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    /**
     * The path is spelled "attent" on the server side; the method name does not match it.
     */
    public void attend(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/attent/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));
        requestParams.addBodyParameter("phone", params.get("phone"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    public void attentionList(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/attlst/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    public void accountList(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/acclst/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    /**
     * status is passed through as given by the caller.
     */
    public void accountAttend(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/accatt/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));
        requestParams.addBodyParameter("accid", params.get("accid"));
        requestParams.addBodyParameter("status", params.get("status"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    public void mine(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/mine/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    public void share(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/share/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    /**
     * Arrive and leave times are sent as strings, in whatever format the caller formats them.
     */
    public void appoint(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/appoint/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));
        requestParams.addBodyParameter("phone", params.get("phone"));
        requestParams.addBodyParameter("name", params.get("name"));
        requestParams.addBodyParameter("lat", params.get("lat"));
        requestParams.addBodyParameter("lng", params.get("lng"));
        requestParams.addBodyParameter("address", params.get("address"));
        requestParams.addBodyParameter("arrive", params.get("arrive"));
        requestParams.addBodyParameter("leave", params.get("leave"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }

    public void appointList(Map<String, String> params, final HttpCallback callback) {
        String url = baseUrl + "/yb/aplst/";

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("uid", params.get("uid"));

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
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
                    callback.onCancelled(cancelledException);
                }
            }
        });
    }
}
