/*
 * Main screen of a VPN client. onCreate fetches a JSON list of connections, fills the locations
 * list and, when n.a() is false, applies a random entry, which stores its fields in PrefsHelper.
 * The connect button and the location dialog read CERTIFICATE_URL and USERNAME back, download the
 * profile on a background thread, and loadCertificate hands its text to de.blinkt.openvpn.a.a on
 * the UI thread. Local broadcasts matching OpenVPNService.a_3 move the button between connecting,
 * connected and disconnected, and the static connected flag lets onResume restore it. initViews
 * must run before fetchLocations, which needs the list, preferences and dialog.
 */
package com.ixrotra.vpncallingapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dd.CircularProgressButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.n;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the options button and the circular connect button, and
 * onClick dispatches on the view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set only through a service binding and null until onServiceConnected runs, so each use
     * checks it first.
     */
    protected OpenVPNService vpnService;
    private ArrayList<VpnLocation> locations;
    private ProgressDialog progressDialog;
    private ImageView menuIcon;
    private CircularProgressButton connectButton, statusButton;
    private Menu optionsMenu;
    //Server of Vpn Info
    private final String serverUrl="https://vpn.example/api/";
    /**
     * Static, so it outlives this activity instance within the process. Every set*State method
     * writes it and onResume reads it.
     */
    private static boolean connected =false;

    public void initViews() {
        connectButton = (CircularProgressButton) findViewById(R.id.btn_circle);
        findViewById(R.id.fab_options).setOnClickListener(this);
        findViewById(R.id.btn_circle).setOnClickListener(this);
        // Both fields look up the same btn_circle view, so the clickability set through
        // statusButton applies to the button whose progress the state methods change.
        statusButton = (CircularProgressButton) findViewById(R.id.btn_circle);

        menuIcon = (ImageView) findViewById(R.id.menu_icon_temp);
        // Starts empty, and the dialog's adapter later shares this same list object.
        locations = new ArrayList<>();
        // Must come before any PrefsHelper read, because PrefsHelper.getString uses its stored
        // preferences object directly.
        PrefsHelper.initPrefs(getApplicationContext());
        progressDialog = new ProgressDialog(this);
    }

    private SharedPreferences prefs;
    private BroadcastReceiver statusReceiver;
    /**
     * Defaults to true when the vpn_2017 preferences have no is_first entry.
     */
    private boolean isFirstRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }


        // Any other package name makes onCreate throw, so the activity does not start under a
        // different application id.
        if(!"com.ixrotra.vpncallingapp".equals(getPackageName())) {
            throw new RuntimeException();
        }

        // A separate file from the one PrefsHelper uses, which is named after the package.
        prefs = getSharedPreferences("vpn_2017",
                MODE_PRIVATE);
        isFirstRun = prefs.getBoolean("is_first", true);

        // Receives the app cache directory before the receiver is registered or any profile is
        // loaded.
        n.a(getApplicationContext().getCacheDir());

        // Each extra is checked on its own, so an intent with several true flags applies
        // connecting, then connected, then disconnected, and the last one applied wins.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver = new BroadcastReceiver() {
                                              @Override
                                              public void onReceive(final Context context, final Intent intent) {
                                                  if (intent.getBooleanExtra("vpnConnecting", false)) {
                                                      setConnectingState();
                                                      // Clicks stay blocked while connecting until a
                                                      // connected or disconnected broadcast re-enables
                                                      // them.
                                                      statusButton.setClickable(false);
                                                  }


                                                  if (intent.getBooleanExtra("vpnConnected", false)) {
                                                      setConnectedState();
                                                      statusButton.setClickable(true);
                                                  }
                                                  if (intent.getBooleanExtra("vpnDisconnected", false)) {
                                                      setDisconnectedState();
                                                      statusButton.setClickable(true);
                                                  }
                                              }
                                          },
                new IntentFilter(OpenVPNService.a_3));

        // Configured before fetchLocations shows it. Because it cannot be cancelled, only the
        // response or error callback hides it.
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        fetchLocations();

        // From this point on, all operations, including network access, are allowed on this
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }


    /**
     * Shows the blocking dialog and queues a GET on the shared queue. The URL is the stored
     * SERVER_URL preference if present, otherwise serverUrl.
     */
    private void fetchLocations() {
        showProgress();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, PrefsHelper.getString("SERVER_URL", serverUrl), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing connections key or a missing field in any entry throws
                            // JSONException, which is caught below. Entries parsed before the
                            // failure stay in the list.
                            JSONArray jsonArray = response.getJSONArray("connections");
                            // Cleared first so that a repeated fetch replaces the entries instead
                            // of appending to them.
                            locations.clear();
                            for(int i=0; i<jsonArray.length(); i++)
                            {
                                JSONObject temp = jsonArray.getJSONObject(i);
                                VpnLocation location = new VpnLocation();
                                location.setId(temp.getInt("id"));
                                location.setName(temp.getString("name"));
                                location.setUsername(temp.getString("username"));
                                location.setCertificateUrl(temp.getString("certificate_url"));
                                location.setThumbUrl(temp.getString("thumb_url"));
                                locations.add(location);
                            }
                            // Picks one entry uniformly: with 3 entries, nextInt(3) returns 0, 1
                            // or 2. An empty array skips this and leaves the stored location
                            // unchanged.
                            if(jsonArray.length()>0) {
                                Random rand = new Random();
                                int randInt = rand.nextInt(jsonArray.length());
                                VpnLocation currentLocation = locations.get(randInt);
                                // apply user location if any connections isn't established
                                if (!n.a())
                                    applyLocation(currentLocation);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        // Reached both after a successful parse and after a caught parse failure,
                        // so the dialog always closes.
                        hideProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Server Connection Problem", Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });

        // The request is tagged with AppController.TAG and runs on Volley's worker threads, while
        // both listeners are delivered on the main thread.
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    private void showProgress() {
        // The guards let show and hide be called repeatedly without showing or dismissing twice.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The connected look is restored only when n.a() is true and the last state set in this
        // process was connected; otherwise the button resets to idle.
        if( n.a() && connected)
            setConnectedState();
        else
            setDisconnectedState();
    }


    /**
     * Dialog to select locations
     */
    private void showLocationDialog() {
        final Dialog dialog = new Dialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.dialoge_layout, null);
        ListView listView = (ListView) contentView.findViewById(R.id.list_view);
        // The adapter shares the activity's list, so the dialog shows whatever the last fetch
        // stored, which may be nothing.
        LocationAdapter adapter = new LocationAdapter(this, locations);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The selection is rebuilt from the tapped row's text views rather than looked up
                // by position, so its id stays 0.
                TextView locationName = (TextView) view.findViewById(R.id.location_name);
                TextView usernameView = (TextView) view.findViewById(R.id.username);
                TextView certificateUrl = (TextView) view.findViewById(R.id.certificate_link);
                TextView thumbUrl = (TextView) view.findViewById(R.id.thumb_url_link);

                VpnLocation location = new VpnLocation();
                location.setUsername(usernameView.getText().toString());
                location.setName(locationName.getText().toString());
                location.setCertificateUrl(certificateUrl.getText().toString());
                location.setThumbUrl(thumbUrl.getText().toString());

                // Committed before the download starts, so the two reads just below return this
                // selection.
                applyLocation(location);
                dialog.dismiss();

                final String url = PrefsHelper.getString("CERTIFICATE_URL", null);
                final String username = PrefsHelper.getString("USERNAME", null);

                if (url != null) {
                    final VpnLocation userPreffernce = new VpnLocation();
                    userPreffernce.setCertificateUrl(url);
                    userPreffernce.setUsername(username);
                    // the certificate url must point to a valid ovpn file
                    new Thread() {
                        public void run() {
                            synchronized (this) {
                                String urlToUse = userPreffernce.getCertificateUrl();
                                try {
                                    InputStream inStream = new URL(urlToUse).openStream();
                                    loadCertificate(inStream, userPreffernce.getUsername());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Any failure to open the URL, including a malformed one,
                                    // since MalformedURLException is an IOException, ends in the
                                    // error state.
                                    showDownloadError();
                                }
                            }

                        }
                    }.start();
                }
            }

        });
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Applies selected location and saves it to SharedPreferences
     */
    public void applyLocation(VpnLocation location) {
        PrefsHelper.putString("NAME", location.getName());
        PrefsHelper.putString("USERNAME", location.getUsername());
        PrefsHelper.putString("CERTIFICATE_URL", location.getCertificateUrl());
        PrefsHelper.putString("THUMB_URL", location.getThumbUrl());

        // The thumbnail loads into the menuIcon view first, and its drawable is copied to the
        // first menu item only on success. A failed load leaves the menu icon as it was.
        Picasso.get()
                .load(location.getThumbUrl())
                .into(this.menuIcon, new Callback() {
                    @Override
                    public void onSuccess() {
                        Drawable drawable = menuIcon .getDrawable();
                        // Relies on onCreateOptionsMenu having stored the menu before this
                        // callback runs.
                        optionsMenu.getItem(0).setIcon(drawable);
                    }

                    @Override
                    public void onError(Exception exception) {

                    }
                });

    }


    /**
     * Reads the profile on the calling (background) thread, then hands it to the engine on the UI thread
     */
    private void loadCertificate(InputStream ovpnIs, final String username) {
        // Each line is appended with a trailing newline, so lines a and b become a, newline, b,
        // newline, and CRLF endings end up as plain newlines.
        String ovpnContent = "";
        String line;
        // Try-with-resources closes the reader and, through it, the stream passed in, whether
        // reading succeeds or fails.
        try (InputStreamReader inputStreamReader = new InputStreamReader(ovpnIs);
             //BufferedReader is for faster and buffered reading
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            while ((line = reader.readLine()) != null) {
                ovpnContent += line;
                ovpnContent += "\n";
            }
        } catch (IOException e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, "An error occurred. Please contact the developer",
                            Toast.LENGTH_LONG).show();
                }
            });
            // Returns here so that a partly read profile is never passed on.
            return;
        }

        // Copied to a final local so the anonymous Runnable can capture it.
        final String config = ovpnContent;
        runOnUiThread(new Runnable() {
            public void run() {
                // A RemoteException from the call shows a parse message and the error state
                // instead of connecting.
                try {
                    // pass the configuration file as string and the username
                    de.blinkt.openvpn.a.a(MainActivity.this, config, username, "");
                    // show the connecting state
                    setConnectingState();

                } catch (RemoteException e) {
                    Toast.makeText(MainActivity.this, "Default certificate file parsing error",
                            Toast.LENGTH_LONG).show();
                    setErrorState();
                }
            }
        });
    }

    /**
     * Shows on the UI thread that the profile could not be downloaded
     */
    private void showDownloadError() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, "Server Connection Problem", Toast.LENGTH_SHORT).show();
                setErrorState();
            }
        });
    }

    /**
     * Each state method sets the button's progress and the connected flag together. Here a
     * progress of 99 with indeterminate mode on marks connecting, and only setConnectedState sets
     * the flag to true.
     */
    public void setConnectingState() {
        connectButton.setIndeterminateProgressMode(true);
        connectButton.setProgress(99);
        connected= false;
    }

    public void setDisconnectedState() {
        connectButton.setIndeterminateProgressMode(true);
        connectButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
        connected= false;
    }

    public void setConnectedState() {
        connectButton.setIndeterminateProgressMode(true);
        connectButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
        connected= true;
    }

    public void setErrorState() {
        // The error state is the only one that turns indeterminate mode off.
        connectButton.setIndeterminateProgressMode(false);
        connectButton.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
        connected= false;
    }

    /**
     * onClick replaces this default before calling bindService, and onDestroy unbinds whichever
     * connection the field holds at that time.
     */
    private ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the bound service to hand back an OpenVPNService.a binder.
            OpenVPNService.a binder = (OpenVPNService.a) service;
            vpnService = binder.a();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }
    };


    @Override
    protected void onDestroy() {
        // Balances the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        // A non-null vpnService is taken as the sign that there is a binding to undo.
        if (vpnService != null)
            unbindService(vpnConnection);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.location_name_menu: // locations selection menu icon
                if(isNetworkAvailable()) {
                    // An empty stored certificate URL means no location has been applied, so the
                    // list is fetched again. Because the fetch is asynchronous, the dialog below
                    // still opens with the current list.
                    String url = PrefsHelper.getString("CERTIFICATE_URL", "");
                    if ("".equals(url)) {
                        fetchLocations();
                        Toast.makeText(this, "Server calling", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog opens only when n.a() is false. Otherwise the user is told to
                    // disconnect first.
                    if (!n.a()) {
                        showLocationDialog();
                    } else {
                        Toast.makeText(this, "Disconnect First", Toast.LENGTH_SHORT).show();
                    }

                }
                else{
                    Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.share:
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Vpn Call");
                    String shareMessage= "\nUse this vpn app for social calls\n\n";
                    shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + getPackageName() +"\n\n";
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(Intent.createChooser(shareIntent, "choose one"));
                } catch(Exception e) {
                    Toast.makeText(this, "Something wents wrong please try again later", Toast.LENGTH_SHORT).show();
                }
                break;

        }
        // Always reached, because both cases break rather than returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored for applyLocation's thumbnail callback, which sets the icon of item 0.
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.top_menu, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_circle:
                if (isFirstRun) { //Check whether is first run or not
                }
                // When n.a() is true the click goes through the service binding. Otherwise the
                // stored profile is downloaded and started.
                if ( n.a()) {

                    // bind the service to the activity once; the VPN stops as soon as it is bound
                    if (vpnService == null) {
                        // On the first click this only starts the bind, and the call on f()
                        // happens in onServiceConnected once binding completes. Assigning the
                        // field lets onDestroy unbind this connection.
                        vpnConnection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName className, IBinder service) {
                                OpenVPNService.a binder = (OpenVPNService.a) service;
                                vpnService = binder.a();
                                if (vpnService.f() != null)
                                    vpnService.f().a(false);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName className) {
                                vpnService = null;
                            }
                        };

                        Intent intent = new Intent(this, OpenVPNService.class);
                        intent.setAction("de.blinkt.openvpn.START_SERVICE");

                        bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE);
                    }

                    // On later clicks the service is already bound, so the call is made directly.
                    if (vpnService != null && vpnService.f() != null) {
                        vpnService.f().a(false);

                    }
                } else {
                    // Uses the same download path as the location dialog, with the stored
                    // certificate URL and username.
                    if(isNetworkAvailable()) {
                        // Stays null until a location has been applied by the fetch or the dialog.
                        String url = PrefsHelper.getString("CERTIFICATE_URL", null);
                        final String username = PrefsHelper.getString("USERNAME", null);

                        if (url != null) {
                            final VpnLocation userPreffernce = new VpnLocation();
                            userPreffernce.setCertificateUrl(url);
                            userPreffernce.setUsername(username);
                            // the certificate url must point to a valid ovpn file
                            new Thread() {
                                public void run() {
                                    synchronized (this) {
                                        String urlToUse = userPreffernce.getCertificateUrl();
                                        try {
                                            InputStream inStream = new URL(urlToUse).openStream();
                                            loadCertificate(inStream, username);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            showDownloadError();
                                        }
                                    }

                                }
                            }.start();
                        } else {
                            Toast.makeText(this, "Select Location First", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.item_rate_app:
                try {
                    // The market URI needs an app that handles it. Without one,
                    // ActivityNotFoundException falls back to the web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;

            case R.id.item_more_apps:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anf) {
                    Toast.makeText(this, "Not found Google Play!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    //check internet connections
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only checks that an active network exists and does not test whether it is connected.
        return activeNetworkInfo != null;
    }
}
