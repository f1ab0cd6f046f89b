/*
 * Tests the location flow against AppHost.serve's local HTTP server, started fresh before each
 * test and stopped after it. Each test starts the app through AppHost.start, which clears the
 * static preferences and waits for the "Please wait..." dialog to close. The tests check what a
 * fetch of /api/ saves, what a broken listing or a dead server toasts, when the location menu
 * refuses to open, and that picking a row both saves the location and connects with its profile.
 */
package com.ixrotra.vpncallingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.n;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Fetching the locations, choosing one from the dialog and picking a row. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    /**
     * Bound to port 0, so the OS picks a free port and AppHost.url reads it back from the server's
     * address.
     */
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        server = AppHost.serve();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void fetchAppliesARandomLocationWithItsThumbnail() throws Exception {
        MainActivity activity = AppHost.start(AppHost.url(server, "/api/")).get();
        String name = PrefsHelper.getString("NAME", null);
        // Either of the two served locations may be chosen, so both are accepted; the assertion
        // message shows the name actually saved.
        assertTrue(name, name.equals("Paris") || name.equals("Oslo"));
        assertEquals("user-" + name, PrefsHelper.getString("USERNAME", null));
        assertEquals(AppHost.url(server, "/" + name + ".ovpn"), PrefsHelper.getString("CERTIFICATE_URL", null));
        assertEquals(AppHost.url(server, "/thumb.png"), PrefsHelper.getString("THUMB_URL", null));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        ImageView thumbnail = activity.findViewById(R.id.menu_icon_temp);
        // The thumbnail arrives after startup, so the test idles until the menu icon is that same
        // Drawable; assertSame then checks identity, not equality.
        AppHost.idleUntil(() -> thumbnail.getDrawable() != null && menu.getItem(0).getIcon() == thumbnail.getDrawable());
        assertSame(thumbnail.getDrawable(), menu.getItem(0).getIcon());
    }

    @Test
    public void fetchErrorsToastAndTheMenuFetchesAgain() throws Exception {
        MainActivity activity = AppHost.start(AppHost.url(server, "/broken/")).get();
        // The /broken/ entry has id and name but no username field, so org.json's "No value for
        // username" is the expected error text.
        assertEquals("Error: No value for username", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.location_name_menu);
        // The menu click is expected to toast "Server calling" at once, then an error toast after
        // idling, because /broken/ still lacks the username.
        assertEquals("Server calling", ShadowToast.getTextOfLatestToast());
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Error"));

        // With the server stopped, a fresh start against /api/ cannot connect, which the app is
        // expected to report as a connection problem.
        server.stop(0);
        AppHost.start(AppHost.url(server, "/api/"));
        assertEquals("Server Connection Problem", ShadowToast.getTextOfLatestToast());
        // Neither failed fetch saved a location, so NAME is still unset.
        assertEquals(null, PrefsHelper.getString("NAME", null));
    }

    @Test
    public void locationMenuListsEveryLocationUnlessConnectedOrOffline() throws Exception {
        MainActivity activity = AppHost.start(AppHost.url(server, "/api/")).get();
        shadowOf(activity).clickMenuItem(R.id.location_name_menu);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // One row per served connection, in listing order, so index 1 is Oslo.
        assertEquals(2, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.location_name);
        assertEquals("Oslo", row.getText().toString());
        // Closing the dialog here keeps it out of the way of the refusal checks that follow.
        ShadowDialog.getLatestDialog().dismiss();

        // Sets the flag that n.a() returns; with it set, the menu is expected to refuse with
        // "Disconnect First".
        n.setActive(true);
        shadowOf(activity).clickMenuItem(R.id.location_name_menu);
        assertEquals("Disconnect First", ShadowToast.getTextOfLatestToast());
        // The active flag is still set here, so expecting the offline toast shows the connectivity
        // check taking precedence over the active check.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.location_name_menu);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingARowSavesItAndConnectsWithItsProfile() throws Exception {
        MainActivity activity = AppHost.start(AppHost.url(server, "/api/")).get();
        shadowOf(activity).clickMenuItem(R.id.location_name_menu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list_view);
        // populateItems builds the row views so that performItemClick has a view at position 1.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        assertFalse(dialog.isShowing());
        assertEquals("Oslo", PrefsHelper.getString("NAME", null));
        CircularProgressButton button = activity.findViewById(R.id.btn_circle);
        // Connecting finishes asynchronously; progress 100 marks it connected.
        AppHost.idleUntil(() -> button.getProgress() == 100);
        assertEquals(100, button.getProgress());
        assertTrue(n.a());
        // de.blinkt.openvpn.a.a appends "connecting to <remote> as <username>" to openvpn.log, so
        // Oslo's profile host and the user-Oslo username must both appear there.
        String log = new String(Files.readAllBytes(new File(activity.getCacheDir(), "openvpn.log").toPath()));
        assertTrue(log, log.contains("oslo.vpn.test as user-Oslo"));
    }
}
