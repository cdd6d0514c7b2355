package com.treebo.internetavailabilitychecker;

/**
 * Stand-in for the internet-availability-checker library's listener, which no registry here
 * serves: the one callback its users implement.
 */
public interface InternetConnectivityListener {
    void onInternetConnectivityChanged(boolean isConnected);
}
