/*
 * Starts MainActivity under Robolectric, optionally pointed at the server URL given as a system
 * property, waits for the saved location's thumbnail to reach the toolbar, then prints the saved
 * location name, the connect button's progress and text, every menu item's title and the latest
 * toast.
 */
package com.ixrotra.vpncallingapp;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import com.dd.CircularProgressButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the Android host. `mvn -B test -Dtest=Launcher -Dserver.url=...` starts
 * MainActivity and prints what the main screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // With no -Dserver.url the property is null, and AppHost.start then writes no SERVER_URL
        // into the preferences.
        MainActivity activity = AppHost.start(System.getProperty("server.url")).get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        ImageView thumbnail = activity.findViewById(R.id.menu_icon_temp);
        // Stops waiting once no location name was saved, since no thumbnail would come, or once
        // the first menu icon is the very Drawable held by the thumbnail ImageView.
        AppHost.idleUntil(() -> PrefsHelper.getString("NAME", null) == null || menu.getItem(0).getIcon() == thumbnail.getDrawable());
        CircularProgressButton button = activity.findViewById(R.id.btn_circle);
        System.out.println("location NAME: " + PrefsHelper.getString("NAME", null));
        System.out.println("connect button: progress " + button.getProgress() + ", text \"" + button.getText() + "\"");
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu item: " + menu.getItem(i).getTitle()
                    + (i == 0 && menu.getItem(i).getIcon() == thumbnail.getDrawable() ? " (icon: thumbnail of the location)" : ""));
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
