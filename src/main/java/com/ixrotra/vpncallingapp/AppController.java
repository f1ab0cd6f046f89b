package com.ixrotra.vpncallingapp;

import android.app.Application;

import com.a.a.a.k;
import com.a.a.l;
import com.a.a.m;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private m requestQueue;

    private static AppController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public m getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = k.a(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(l<T> req) {
        // tag the request with the class tag
        req.a((Object) TAG);

        getRequestQueue().a(req);
    }

}
