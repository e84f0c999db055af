/*
 * Builds the API client when the activity is created, from the stored session, the device language
 * and the string resources, and then registers the channel handlers. setUp runs before
 * MethodChannelRegistry, so handlers that call ApiClient.getInstance while they are being built,
 * as VerifyAuthenticationHandler does, run after it. A restarted activity repeats all of this from
 * whatever SessionStore holds.
 */
package com.mozio.driver;

import android.os.Bundle;

import com.mozio.driver.location_permissions.LocationPermissionsRequester;

import java.util.Locale;

import okhttp3.OkHttpClient;
import unnamed.ApiClient;
import unnamed.ApiConfig;
import unnamed.ApiRouter;
import unnamed.MethodChannelRegistry;
import unnamed.SessionStore;

/**
 * Sets up the API client, then registers every handler on the Flutter channel.
 */
public class MainActivity extends LocationPermissionsRequester {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionStore session = new SessionStore(this);
        ApiRouter router = new ApiRouter();
        router.setLanguage(Locale.getDefault().getLanguage());
        ApiConfig config = new ApiConfig(getString(R.string.api_base_url), getString(R.string.api_key));
        ApiClient.setUp(new OkHttpClient(), session.getAuthentication(), router, config, session);

        new MethodChannelRegistry(getBinaryMessenger(), this).setUp();
    }
}
