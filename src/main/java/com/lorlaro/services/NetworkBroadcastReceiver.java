/*
 * Turns a connectivity-change broadcast into a status message and shows it by launching
 * ToastDialogActivity with the text as an extra. The receiver reads the active network from
 * ConnectivityManager and starts from the disconnected text. It then replaces that text according
 * to the network's state and type. Every connectivity broadcast leads to exactly one activity
 * launch, even when no network is active.
 */
package com.lorlaro.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorlaro.GoodJob.R;
import com.lorlaro.GoodJob.activity.ToastDialogActivity;

public class NetworkBroadcastReceiver extends BroadcastReceiver{
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and no activity is started for it.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            Intent messageIntent = new Intent(context, ToastDialogActivity.class);
            // SINGLE_TOP reuses an instance already at the top of the stack instead of stacking
            // another dialog on each change.
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A receiver's context is not an activity, and Android refuses startActivity from such
            // a context without NEW_TASK.
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // This text is kept when there is no active network or the state matches none of the
            // branches below.
            String message = context.getString(R.string.network_state_disconnected);
            
            if (connectivityManager.getActiveNetworkInfo() != null) {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null) {
                    int networkType = netInfo.getType();

                    if (netInfo.getState() == NetworkInfo.State.CONNECTING) {
                        message = context.getString(R.string.network_state_connecting);
                        // "#" in the connecting text is the placeholder for the network type
                        if (networkType == ConnectivityManager.TYPE_WIFI) {
                            // For Wi-Fi the placeholder becomes the Wi-Fi label, so the type
                            // appears inside the connecting sentence.
                            message = message.replace("#", context.getString(R.string.network_state_type_wifi));
                        }
                        else if (networkType == ConnectivityManager.TYPE_ETHERNET) {
                            message = message.replace("#", context.getString(R.string.network_state_type_eth));
                        }
                        else {
                            // For any other type, such as mobile, the placeholder is just removed.
                            message = message.replace("#", "");
                        }
                    }
                    else if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        message = context.getString(R.string.network_state_connected);
                        if (networkType == ConnectivityManager.TYPE_WIFI) {
                            // When connected, the type label is prefixed instead of substituted,
                            // and other types show the plain connected text.
                            message = context.getString(R.string.network_state_type_wifi) + message;
                        }
                        else if (networkType == ConnectivityManager.TYPE_ETHERNET) {
                            message = context.getString(R.string.network_state_type_eth) + message;
                        }
                    }
                    else if (netInfo.getState() == NetworkInfo.State.DISCONNECTING) {
                        // the default disconnected message is kept
                    }
                    else if (netInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        message = context.getString(R.string.network_state_disconnected);
                    }
                    else if (netInfo.getState() == NetworkInfo.State.SUSPENDED) {
                        // the default disconnected message is kept
                    }
                }
            }

            // ToastDialogActivity reads the text back under this MESSAGE key.
            messageIntent.putExtra(ToastDialogActivity.MESSAGE, message);
            context.startActivity(messageIntent);
        }
    }
}
