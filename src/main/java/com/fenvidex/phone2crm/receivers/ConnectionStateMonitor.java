/*
 * Network callback for internet availability: its request matches cellular or Wi-Fi networks.
 * enable registers the callback with ConnectivityManager, and onAvailable is where a reachable
 * network is reported.
 */
package com.fenvidex.phone2crm.receivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

//проверка интернета
class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback{

    final NetworkRequest networkRequest;

    public ConnectionStateMonitor() {
        this.networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
    }

    public void enable(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE );
        connectivityManager.registerNetworkCallback( networkRequest, this );
    }

    @Override
    public void onAvailable(final Network network) {
        //есть интернет
    }
}
