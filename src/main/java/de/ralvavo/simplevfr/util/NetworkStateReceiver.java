/*
 * Reports connectivity in two ways. As a BroadcastReceiver it checks the active network on each
 * broadcast and calls networkAvailable or networkUnavailable on every registered listener. Static
 * helpers separately probe a remote host over TCP and look up an IPv4 link address. Each receiver
 * keeps its own listener list, holding each listener once.
 */
package de.ralvavo.simplevfr.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tells its listeners on every connectivity change whether a network is connected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    /** Host probed by isOnline (port 80). */
    public static final String CHECK_HOST = "connectivitycheck.gstatic.com";

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();

    public void addListener(NetworkStateReceiverListener l) {
        // The contains check keeps a listener that is added again from being called twice per
        // broadcast.
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(NetworkStateReceiverListener l) {
        listeners.remove(l);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean available = hasNetwork(context);
        // Iterating over a copy lets a listener add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (NetworkStateReceiverListener l : new ArrayList<>(listeners)) {
            if (available) l.networkAvailable();
            else l.networkUnavailable();
        }
    }

    public boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No ConnectivityManager or no active network counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Whether CHECK_HOST answers a TCP connect within timeoutMs. The probe runs on its own thread,
     * so this may be called on the UI thread; it blocks at most about timeoutMs.
     */
    public static boolean isOnline(final int timeoutMs) {
        final AtomicBoolean online = new AtomicBoolean(false);
        Thread probe = new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(CHECK_HOST, 80), timeoutMs);
                    online.set(true);
                } catch (Exception ignored) {
                    // not reachable
                }
            }
        });
        // As a daemon thread, the probe cannot keep the process alive if its connect outlasts the
        // wait.
        probe.setDaemon(true);
        probe.start();
        try {
            // The wait ends after timeoutMs even if the probe is still running, so a connect that
            // succeeds later sets online only after it has been read, and this call returns false.
            probe.join(timeoutMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, and the result read below is whatever
            // the probe has set so far.
            Thread.currentThread().interrupt();
        }
        return online.get();
    }

    /**
     * IPv4 address of the Wi-Fi network, else of the active network, or null if there is none.
     */
    public static LinkAddress getWifiIP(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                LinkAddress a = ipv4(cm.getLinkProperties(n));
                if (a != null) return a;
            }
        }
        // getActiveNetwork exists only from API 23, so older devices get null when no Wi-Fi
        // network had an IPv4 address.
        Network active = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? cm.getActiveNetwork() : null;
        return active == null ? null : ipv4(cm.getLinkProperties(active));
    }

    private static LinkAddress ipv4(LinkProperties lp) {
        if (lp != null) {
            for (LinkAddress a : lp.getLinkAddresses()) {
                // Returns the first IPv4 address in the link's order and skips IPv6 addresses.
                if (a.getAddress() instanceof Inet4Address) return a;
            }
        }
        return null;
    }
}
