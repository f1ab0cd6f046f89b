/*
 * Stand-in for the OpenVPN engine's entry point (de.blinkt.openvpn is not served, and a VPN needs a
 * tun device): it checks the profile, logs what it was handed, marks the VPN active and reports
 * connecting then connected, as the engine would. No tunnel is opened.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.n;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class a {

    public static void a(Context context, String config, String username, String password) throws RemoteException {
        Matcher remote = Pattern.compile("(?m)^\\s*remote\\s+(\\S+)").matcher(config);
        if (!remote.find()) {
            throw new RemoteException("profile has no remote");
        }
        n.log("connecting to " + remote.group(1) + " as " + username);
        n.setActive(true);
        context.startService(new Intent(context, OpenVPNService.class));
        OpenVPNService.report(context, "vpnConnecting");
        OpenVPNService.report(context, "vpnConnected");
    }
}
