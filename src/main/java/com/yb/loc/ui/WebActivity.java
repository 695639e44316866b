/*
 * Hosts a full-screen page viewer: onCreate inflates the layout, wires the back button and title
 * bar, and configures a WebView whose page and title come from the launching intent's "url" and
 * "title" extras. A chrome client turns page alert, confirm and prompt calls into native dialogs
 * titled with the app name. A view client keeps http and https navigation inside the view and
 * hands other schemes to the system. For VIP sessions with a host whitelist, the view client also
 * blanks out requests to hosts that are not on it. Lifecycle callbacks report events through
 * MobclickAgent and pause, resume and destroy the WebView, and the back key walks page history
 * before leaving the screen.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tzh.mob.R;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.session.UserSession;
import com.yb.loc.stats.ProgressDialogHelper;
import com.yb.loc.util.AppUtils;
import com.yb.loc.util.DateUtils;

public class WebActivity extends Activity {
    private LinearLayout leftButton;
    private TextView titleView;
    /**
     * Assigned once in setupWebView; the lifecycle methods still null-check it before use.
     */
    WebView webView;

    /**
     * Only delegates to setupWebView, which must run after setContentView because it looks up
     * views from the inflated layout.
     */
    private void initViews() {
        setupWebView();
    }

    /**
     * Handlers and settings are all applied before the URL is loaded at the end, so the first page
     * already runs under them.
     */
    private void setupWebView() {
        this.leftButton = (LinearLayout) findViewById(R.id.btn_left);
        // The title-bar button closes the screen outright, unlike the hardware back key, which
        // first walks web history in onKeyDown.
        this.leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebActivity.this.finish();
            }
        });
        this.titleView = (TextView) findViewById(R.id.title_name);
        this.webView = (WebView) findViewById(R.id.yb_webview);
        this.webView.setWebChromeClient(new WebChromeClient() {
            // The result is confirmed right after the dialog is shown, so page script resumes at
            // once instead of waiting for the tap; the OK button has no listener and only closes
            // the dialog.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(UserSession.getInstance().getAppName()).setMessage(message).setPositiveButton(WebActivity.this.getString(R.string.text_confirm), null);
                // Returning true consumes every key, including back, so with setCancelable(false)
                // the button is the only way to close the dialog.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return true;
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                result.confirm();
                return true;
            }

            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return super.onJsBeforeUnload(view, url, message, result);
            }

            // Confirm resolves the result as true and the neutral button as false; returning true
            // tells the WebView the app shows the dialog itself.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(UserSession.getInstance().getAppName()).setMessage(message).setPositiveButton(WebActivity.this.getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNeutralButton(WebActivity.this.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                // Resolves the result as cancelled if the dialog is closed by any path other than
                // its buttons, so the page script is not left waiting.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                // Consumes all keys so the back key cannot close the dialog without resolving the
                // result through a button.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return true;
                    }
                });
                builder.create().show();
                return true;
            }

            // The input is prefilled with defaultValue and confirming returns its current text;
            // for example, a default of "abc" edited to "abcd" returns "abcd", while the neutral
            // button cancels.
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(UserSession.getInstance().getAppName()).setMessage(message);
                final EditText et = new EditText(view.getContext());
                et.setSingleLine();
                et.setText(defaultValue);
                builder.setView(et).setPositiveButton(WebActivity.this.getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm(et.getText().toString());
                    }
                }).setNeutralButton(WebActivity.this.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return true;
                    }
                });
                builder.create().show();
                return true;
            }

            // newProgress runs from 0 to 100 while the window progress scale runs from 0 to 10000,
            // hence the factor; for example, 45 becomes 4500 and 100 becomes 10000.
            public void onProgressChanged(WebView view, int newProgress) {
                WebActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
                super.onProgressChanged(view, newProgress);
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && WebViewClient.ERROR_HOST_LOOKUP != errorCode && WebViewClient.ERROR_CONNECT == errorCode) {
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && WebViewClient.ERROR_HOST_LOOKUP != error.getErrorCode() && WebViewClient.ERROR_CONNECT == error.getErrorCode()) {
                }
            }

            // The request-based override only converts the request to its URL string, so both API
            // paths share one filtering rule.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            // Checks run in order: non-VIP sessions, an empty whitelist, or a matching host all
            // fall through to the default fetch. A VIP session with a non-empty whitelist and an
            // unmatched URL gets a response with null type, encoding and body, so that resource
            // arrives empty instead of being fetched.
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!UserSession.getInstance().isVip()) {
                    return super.shouldInterceptRequest(view, url);
                }
                if (UserSession.getInstance().isWhiteHostsEmpty()) {
                    return super.shouldInterceptRequest(view, url);
                }
                if (UserSession.getInstance().matchesWhiteHost(url)) {
                    return super.shouldInterceptRequest(view, url);
                }
                return new WebResourceResponse(null, null, null);
            }

            // Delegates to the string form so both API levels apply the same scheme routing.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        WebActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Closes the progress dialog from ProgressDialogHelper each time a page load finishes.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ProgressDialogHelper.dismissProgress();
            }
        });
        // The WebView saves nothing itself; the download URL is handed to whichever app handles a
        // VIEW intent for it.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                WebActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        this.webView.requestFocus();
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE fetches each resource from the network, while DOM storage, the app cache
        // and databases below still let pages keep their own data.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSavePassword(false);
        webSettings.setDomStorageEnabled(true);
        // 8388608 bytes is 8 × 1024 × 1024, an 8 MiB cap on the app cache stored in the
        // application cache directory set below.
        webSettings.setAppCacheMaxSize(8388608);
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getApplication().getCacheDir().getAbsolutePath());
        webSettings.setDatabaseEnabled(true);
        webSettings.setBlockNetworkImage(false);
        // The mixed-content setting exists only from Lollipop; ALWAYS_ALLOW lets https pages load
        // http sub-resources, and the platform constant is passed to the SDK's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Lets media start without a user tap, guarded by the API level this code checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Remote content debugging is switched on only when AppUtils reports a debug build and the
        // static call exists, from KitKat.
        if (AppUtils.isDebugMode(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Use a software layer on these device products
        String device = Build.PRODUCT;
        // Build.PRODUCT must equal one listed code exactly, case included; the loop stops at the
        // first match because one layer change is enough.
        for (String checkDevice : new String[]{"starqltesq", "star2qltesq", "starqlteue", "star2qlteue"}) {
            if (checkDevice.equals(device)) {
                this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
            }
        }
        // Drops any bridge objects registered under these names so page script cannot call them;
        // removing a name that is not registered has no effect.
        this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        this.webView.removeJavascriptInterface("accessibility");
        this.webView.removeJavascriptInterface("accessibilityTraversal");
        // Both extras are optional: a missing or empty title keeps the layout's text, and a
        // missing url leaves the view blank. This runs only from onCreate, so an intent delivered
        // later does not reload the page.
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            String url = intent.getStringExtra("url");
            if (DateUtils.isNotEmpty(title)) {
                this.titleView.setText(title);
            }
            if (DateUtils.isNotEmpty(url)) {
                this.webView.loadUrl(url);
            }
        }
    }

    private void checkIntent() {
        getIntent();
    }

    @SuppressLint({"NewApi"})
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestWindowFeature must come before setContentView or the platform throws, and initViews
     * comes last because it needs the inflated views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_webview);
        initViews();
    }

    /**
     * Frees the WebView's resources once the screen is gone; the view must not be used after this
     * call.
     */
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onEvent(this, "onDestroy");
        if (this.webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.webView.destroy();
        }
    }

    /**
     * Back with page history goes back one page and consumes the key. Any other key, a missing
     * view, or an empty history gets the default handling, which for back closes the screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    /**
     * Stores the new intent so later getIntent calls return it; its extras are not used to reload
     * the page.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Pauses the WebView together with the activity on the API levels where the call exists.
     */
    protected void onPause() {
        super.onPause();
        MobclickAgent.onEvent(this, "onPause");
        if (this.webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.webView.onPause();
        }
    }

    /**
     * After resuming the WebView, posts checkIntent on the view's message queue with a 1 ms delay,
     * so it runs after the current resume pass.
     */
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");
        if (this.webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.webView.onResume();
            }
            this.webView.postDelayed(new Runnable() {
                public void run() {
                    WebActivity.this.checkIntent();
                }
            }, 1);
        }
    }

    protected void onStop() {
        super.onStop();
        MobclickAgent.onEvent(this, "onStop");
    }
}
