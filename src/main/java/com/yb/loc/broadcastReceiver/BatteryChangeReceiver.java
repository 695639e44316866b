package com.yb.loc.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yb.loc.model.Member;
import com.yb.loc.session.UserSession;

/**
 * Listens for battery broadcasts and passes the level to the session, to the current member and to
 * an optional listener.
 */
public class BatteryChangeReceiver extends BroadcastReceiver {

    public interface BatteryListener {
        public void onBatteryChanged(int battery);
    }

    /**
     * There is only one listener; setting a new one replaces the old, and null turns the callback
     * off.
     */
    private BatteryListener listener;

    public void setListener(BatteryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no extras are ignored, so no partial update happens.
        if (intent != null && intent.getExtras() != null){
            // getInt returns 0 when the "level" extra is missing, so a missing value reads as 0.
            int level =intent.getExtras().getInt("level"); //获得当前电量
            UserSession.getInstance().setBattery(level);

            Member member = UserSession.getInstance().getCurrentLocation();
            // The current location may not be loaded yet; in that case only the session and the
            // listener are updated.
            if (member != null) {
                member.setBattery(level);
            }

            if (listener != null) {
                listener.onBatteryChanged(level);
            }
        }

    }
}
