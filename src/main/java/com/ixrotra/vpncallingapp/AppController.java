/*
 * Holds the process-wide Application instance and lazily creates the single Volley request queue
 * that every caller shares through getInstance(), which returns the instance set in onCreate.
 */
package com.ixrotra.vpncallingapp;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private RequestQueue requestQueue;

    private static AppController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built once from the application context rather than any caller's context, then
            // reused for every later request.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // tag the request with the class tag
        req.setTag(TAG);

        getRequestQueue().add(req);
    }

}
