package com.milavan.silicium;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The activity Android starts: Cordova's, loading the launch page from config.xml. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
