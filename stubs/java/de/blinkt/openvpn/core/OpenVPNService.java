/*
 * Stand-in for the OpenVPN engine's service (not served): binding gives its Binder, whose service's
 * management stops the VPN and reports it disconnected. No tunnel is opened.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

public class OpenVPNService extends Service {

    public static final String a_3 = "de.blinkt.openvpn.VPN_STATUS";

    public static void report(Context context, String state) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(a_3).putExtra(state, true));
    }

    public class a extends Binder {
        public OpenVPNService a() {
            return OpenVPNService.this;
        }
    }

    public class Management {
        public void a(boolean replaceConnection) {
            n.setActive(false);
            report(OpenVPNService.this, "vpnDisconnected");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new a();
    }

    public Management f() {
        return new Management();
    }
}
