/*
 * Handles the widget's toggle broadcast by requesting the opposite of the cached status: a stored
 * "active", in any case, requests "offline"; anything else, including no stored value, requests
 * "active".
 */
package com.lorrilix.provider.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrilix.provider.Helper.SharedHelper;

public class WidgetActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (HelpWidgetProvider.ACTION_TOGGLE_STATUS.equals(intent.getAction())) {
            boolean isOnline = "active".equalsIgnoreCase(SharedHelper.getKey(context, "status"));
            HelpWidgetProvider.callStatusApi(context, isOnline ? "offline" : "active");
        }
    }
}
