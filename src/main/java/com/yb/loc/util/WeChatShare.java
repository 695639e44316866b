/*
 * Shares an image found at a URL to WeChat. shareImage downloads and decodes it on a new thread,
 * then posts the result to the main looper. There, send builds an image message with a small JPEG
 * thumbnail and hands it to the WeChat SDK under the app id WxApiHelper supplies. A failed
 * download and a refused request each end in a toast.
 */
package com.yb.loc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tzh.mob.R;
import com.yb.loc.wxapi.WxApiHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Shares a poster image to WeChat: scene 0 is a chat, 1 is moments.
 */
public class WeChatShare {
    /**
     * Side of the square thumbnail in pixels; the poster is scaled to it without keeping its
     * aspect ratio.
     */
    private static final int THUMB_SIZE = 120;

    private Context context;

    public WeChatShare(Context context) {
        this.context = context;
    }

    /**
     * Loads the image off the main thread, then sends it from the main thread.
     */
    public void shareImage(final int scene, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Any failure to open or decode the stream leaves bitmap null, which send
                    // turns into the share-failure toast.
                    InputStream in = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                }
                // The anonymous Runnable can only capture a final variable, hence this copy.
                final Bitmap poster = bitmap;
                // Posting to the main looper keeps the toast and the SDK call on the UI thread,
                // whichever thread did the download.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        send(scene, poster);
                    }
                });
            }
        }).start();
    }

    private void send(int scene, Bitmap poster) {
        if (poster == null) {
            DialogUtils.showToast(context, context.getString(R.string.text_share_fail));
            return;
        }
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(poster));
        Bitmap thumb = Bitmap.createScaledBitmap(poster, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A JPEG at quality 80 keeps the thumbnail bytes small; the full poster travels separately
        // in the WXImageObject.
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        msg.thumbData = out.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with the current time in milliseconds, giving each share its own
        // transaction string.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        IWXAPI api = WXAPIFactory.createWXAPI(context, WxApiHelper.getInstance().getAppId());
        // sendReq returns false when the SDK does not pass the request on, and that case is shown
        // as the not-installed toast.
        if (!api.sendReq(req)) {
            DialogUtils.showToast(context, context.getString(R.string.text_wx_not_installed));
        }
    }
}
