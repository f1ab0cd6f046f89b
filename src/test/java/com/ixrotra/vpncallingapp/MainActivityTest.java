/*
 * Tests MainActivity's screen and actions against AppHost.serve's local server, with a fresh
 * server and app started before each test and the server stopped after it. The connect button's
 * progress serves as the status: the tests read 0 as idle, 99 as connecting, 100 as connected and
 * -1 as failed. Connecting writes the active flag that n.a() returns, and disconnecting goes
 * through the bound OpenVPNService. Share, rate app and more apps are checked by the intents they
 * start, and by the fallback when no store app resolves.
 */
package com.ixrotra.vpncallingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.dd.CircularProgressButton;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.n;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, connect, disconnect, status, share, rate app and more apps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The web store link for this package: the share text must contain it, more apps opens it, and
     * rate app falls back to it.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.ixrotra.vpncallingapp";

    private HttpServer server;
    /**
     * Kept so that tests can pause, resume and recreate the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CircularProgressButton button;

    /**
     * AppHost.start returns only after the "Please wait..." dialog closes, so every test begins
     * after the location fetch has settled.
     */
    @Before
    public void start() throws Exception {
        server = AppHost.serve();
        controller = AppHost.start(AppHost.url(server, "/api/"));
        activity = controller.get();
        button = activity.findViewById(R.id.btn_circle);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void startShowsToolbarConnectButtonAndMenu() {
        // The wait dialog stays in getShownDialogs after it is dismissed; it is the first dialog
        // shown.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Please wait...", shadowOf(wait).getMessage().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        Menu menu = toolbar.getMenu();
        // Menu order matters: the location item is expected first, share second.
        assertEquals(R.id.location_name_menu, menu.getItem(0).getItemId());
        assertEquals(R.id.share, menu.getItem(1).getItemId());
        assertEquals(0, button.getProgress());
        assertEquals("Connect", button.getText().toString());
        assertNotNull(activity.findViewById(R.id.fab_options));
    }

    @Test
    public void connectDownloadsTheSavedProfileOrSaysWhy() throws Exception {
        // Under /slow/, AppHost.serve answers after a second, which leaves time to check the UI
        // thread before the download ends.
        PrefsHelper.putString("CERTIFICATE_URL", AppHost.url(server, "/slow/Paris.ovpn"));
        button.performClick();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // After 100 ms and an idle main looper, the progress must still be 0, which proves the
        // click did not block on the download.
        assertEquals("the UI thread waits for no download", 0, button.getProgress());
        AppHost.idleUntil(() -> button.getProgress() == 100);
        assertEquals(100, button.getProgress());
        assertTrue(n.a());

        // Clears the active flag so the next click connects again rather than stopping the VPN, as
        // a click while active does.
        n.setActive(false);
        // /bad.ovpn has no remote line, so de.blinkt.openvpn.a.a throws RemoteException; the app
        // is expected to toast a parsing error and set the progress to -1.
        PrefsHelper.putString("CERTIFICATE_URL", AppHost.url(server, "/bad.ovpn"));
        button.performClick();
        AppHost.idleUntil(() -> button.getProgress() == -1);
        assertEquals("Default certificate file parsing error", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, button.getProgress());

        PrefsHelper.putString("CERTIFICATE_URL", null);
        button.performClick();
        assertEquals("Select Location First", ShadowToast.getTextOfLatestToast());

        // Dropping the active network is expected to refuse the click with "No Internet
        // Connection".
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        button.performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectWhileActiveStopsTheVpnThroughTheBoundService() throws Exception {
        button.performClick();
        AppHost.idleUntil(() -> button.getProgress() == 100);
        // Registers OpenVPNService's own binder as the result of binding to it, so the app's
        // bindService reaches the real service object.
        AppHost.bindVpnService();
        button.performClick();
        // Stopping through the service's Management.a clears the active flag and broadcasts
        // vpnDisconnected, which is expected to bring the progress back to 0.
        AppHost.idleUntil(() -> button.getProgress() == 0);
        assertEquals(0, button.getProgress());
        assertFalse(n.a());
    }

    @Test
    public void engineBroadcastsAndResumeSetTheButton() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        String[] states = {"vpnConnecting", "vpnConnected", "vpnDisconnected", "vpnConnected"};
        int[] progress = {99, 100, 0, 100};
        for (int i = 0; i < states.length; i++) {
            // Each status is sent the way OpenVPNService.report sends it: action a_3 with a true
            // boolean extra named by the state; idling the main looper delivers it.
            broadcasts.sendBroadcast(new Intent(OpenVPNService.a_3).putExtra(states[i], true));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(states[i], progress[i], button.getProgress());
        }
        n.setActive(true);
        // On resume the button follows n.a(): 100 while the flag is set and, after the flag is
        // cleared further down, 0.
        controller.pause().resume();
        assertEquals(100, button.getProgress());
        // Recreating replaces the activity and its views, so the button is looked up again in the
        // new activity.
        button = controller.recreate().get().findViewById(R.id.btn_circle);
        assertEquals("recreated while connected", 100, button.getProgress());
        n.setActive(false);
        controller.pause().resume();
        assertEquals(0, button.getProgress());
    }

    @Test
    public void shareOffersTheStoreLink() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // Share starts a chooser that wraps the actual share intent, whose text must contain the
        // store link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_LINK));
    }

    @Test
    public void rateAndMoreAppsOpenTheStoreOrFallBack() {
        activity.findViewById(R.id.item_rate_app).performClick();
        assertEquals("market://details?id=com.ixrotra.vpncallingapp", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.item_more_apps).performClick();
        assertEquals(STORE_LINK, shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities set, Robolectric throws ActivityNotFoundException for any intent no
        // activity resolves, so the store links now fail.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.item_more_apps).performClick();
        // With nothing resolving, more apps is expected to toast "Not found Google Play!".
        assertEquals("Not found Google Play!", ShadowToast.getTextOfLatestToast());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK)), browser);
        activity.findViewById(R.id.item_rate_app).performClick();
        assertEquals(STORE_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
