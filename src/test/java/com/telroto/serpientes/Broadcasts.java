/*
 * Test helper that registers with LocalBroadcastManager for chosen events under a prefix and
 * records every Intent it receives. Tests then read those events in order, or wait for one while
 * the main looper runs. It also clears the LocalBroadcastManager singleton between tests, reports
 * the network up or down, and starts whichever service the code under test asked to start. events
 * and await share the received list and the awaited index, so one instance follows one test's
 * broadcasts.
 */
package com.telroto.serpientes;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records the local broadcasts whose actions start with a prefix, such as "...AudioCache.broadcast.",
 * and plays the parts of Android that the tests need.
 */
class Broadcasts extends BroadcastReceiver {
    /**
     * Intents in arrival order; index i here matches index i of events().
     */
    final List<Intent> received = new ArrayList<>();
    private final String prefix;
    /**
     * Number of recorded events already passed by await, so a second await for the same event
     * waits for a newer broadcast instead of returning the first one again.
     */
    private int awaited;

    Broadcasts(Context context, String prefix, String... events) {
        this.prefix = prefix;
        IntentFilter filter = new IntentFilter();

        for (String event : events) {
            filter.addAction(prefix + event);
        }

        // A filter must hold every category an Intent carries for it to match, so adding the
        // default category lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The events received so far, in order, once the main looper has run what it holds. */
    List<String> events() {
        // LocalBroadcastManager delivers through the main looper, so idling it first hands over
        // every pending broadcast before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> events = new ArrayList<>();

        for (Intent intent : received) {
            // Strips the prefix, so ".../AudioCache.broadcast.DELETED" reads "DELETED".
            events.add(intent.getAction().substring(prefix.length()));
        }

        return events;
    }

    /** Waits, running the main looper, for the next broadcast of this event after the last one awaited. */
    Intent await(String event) throws InterruptedException {
        // Polls every 10 ms for up to ten seconds, giving work on other threads time to broadcast
        // before the test fails.
        long end = System.currentTimeMillis() + 10000;

        while (System.currentTimeMillis() < end) {
            List<String> events = events();

            // Scans only from awaited onward; after an "ERROR" found at index 0, awaited becomes 1
            // and the next await("ERROR") needs a later one.
            for (int index = awaited; index < events.size(); index++) {
                if (events.get(index).equals(event)) {
                    awaited = index + 1;

                    return received.get(index);
                }
            }

            Thread.sleep(10);
        }

        // The message lists every event seen, to show what arrived instead.
        throw new AssertionError("No " + event + " broadcast after " + awaited + " in " + events());
    }

    /**
     * LocalBroadcastManager keeps one instance for the process, and Robolectric runs the tests of
     * a class in one: without this, services of earlier tests would still receive.
     */
    static void reset() throws ReflectiveOperationException {
        // Clearing the field that holds the singleton makes the next getInstance build a fresh
        // manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");

        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Takes the network up or down as Android reports it, through CONNECTIVITY_CHANGE. */
    @SuppressWarnings("deprecation")
    static void setNetwork(Context context, boolean connected) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The shadow reports a connected Wi-Fi network when up and no active network at all when
        // down.
        shadowOf(connectivityManager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        // The connectivity change goes out as a global broadcast, and idling the main looper
        // delivers it to registered receivers before returning.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and starts the service that was started next, from the Intent it was started with. */
    static <T extends Service> T startNext(Class<T> serviceClass) {
        // Takes the next Intent passed to startService on the application, fails if there is none
        // or it names another class, then runs create and onStartCommand with flags 0 and start id
        // 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        assertNotNull("nothing started", started);
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());

        return Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();
    }
}
