/*
 * Keeps a foreground service running for one reservation and hands every GPS fix to
 * LocationUpdatesController.sendLocation with that reservation's id. onCreate builds the provider
 * and the controller and registers the stop receiver. onStartCommand stores the id, goes into the
 * foreground and, when permission is held, subscribes the service to GPS updates. onDestroy
 * removes both subscriptions. Both ways of stopping go through stopSelf: the local stop broadcast
 * and the controller's auth failure callback.
 */
package com.mozio.driver;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import unnamed.ApiClient;
import unnamed.LocationManagerProvider;
import unnamed.LocationNotificationFactory;
import unnamed.LocationPermissionHelper;
import unnamed.LocationUpdatesController;

/**
 * Runs in the foreground while a reservation is driven and posts each GPS fix for it. It stops on
 * the local broadcast "LocationService.ACTION_STOP" and when the API rejects its authentication.
 */
public class LocationService extends Service implements LocationListener, LocationUpdatesController.AuthFailureListener {
    /**
     * startForeground needs an id other than 0.
     */
    private static final int NOTIFICATION_ID = 1;

    private LocationManagerProvider locationManagerProvider;
    private LocationUpdatesController controller;
    /**
     * Set by every start command, so a later start changes the reservation that the following
     * fixes are sent for.
     */
    private String reservationId;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManagerProvider = new LocationManagerProvider(this);
        controller = new LocationUpdatesController(ApiClient.getInstance(), this);
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("LocationService.ACTION_STOP"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        reservationId = intent.getStringExtra("reservation_id");

        // Tapping the notification opens MainActivity; recent Android versions require
        // FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        startForeground(NOTIFICATION_ID, new LocationNotificationFactory().buildNotification(this, pendingIntent, "location_updates", "Location updates"));

        // Without permission, no updates are requested: the service stays in the foreground but
        // sends nothing.
        if (new LocationPermissionHelper().hasLocationPermission(this)) {
            // A minimum time of 0 and a minimum distance of 0 ask for every fix the GPS provider
            // produces.
            locationManagerProvider.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
        // If the process is killed, Android does not restart the service with a null intent, which
        // the getStringExtra call above could not handle.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        controller.sendLocation(reservationId, location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onAuthFailure() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations from onCreate, so no fix or stop broadcast reaches a destroyed
        // service.
        locationManagerProvider.getLocationManager().removeUpdates(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
