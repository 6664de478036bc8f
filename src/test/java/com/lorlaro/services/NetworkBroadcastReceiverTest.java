/*
 * Checks that a connectivity broadcast starts ToastDialogActivity with a message naming the active
 * network's type and state, or disconnection when there is none. It also checks that
 * ToastDialogActivity toasts that message and finishes itself.
 */
package com.lorlaro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorlaro.GoodJob.activity.ToastDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkBroadcastReceiverTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** sends the connectivity broadcast with that active network, and returns the message shown */
	private String messageFor(NetworkInfo network) {
		ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(network);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper lets the receiver run before its started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
		// activity its own broadcast started.
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ToastDialogActivity.class.getName(), started.getComponent().getClassName());
		return started.getStringExtra(ToastDialogActivity.MESSAGE);
	}

	@Test
	public void connectivityChangeStartsTheMessageForTheNetworkState() {
		// Wi-Fi while connecting and Ethernet once connected each yield their own wording.
		assertEquals("Connecting to the Wi-Fi network…", messageFor(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING)));
		assertEquals("Ethernet network connected", messageFor(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED)));
		// A null active network is expected to read as disconnected.
		assertEquals("Network disconnected", messageFor(null));
	}

	@Test
	public void toastDialogShowsItsMessageAndCloses() {
		Intent intent = new Intent(mApp, ToastDialogActivity.class).putExtra(ToastDialogActivity.MESSAGE, "hello");
		// create alone is enough, since the toast and the finish both happen in onCreate.
		ToastDialogActivity activity = Robolectric.buildActivity(ToastDialogActivity.class, intent).create().get();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
