package com.mivolix.android.transitcheck.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.services.TaskFactory;

import app.scheduler.TaskScheduler;
import app.util.DeviceInfo2;

import org.greenrobot.eventbus.EventBus;

public class ReceiverOnNetworkChange extends BroadcastReceiver {

    class NetworkChangeEvent {
        private NetworkChangeEvent(int reason) {}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null
                && intent.getAction() != null
                && !intent.getAction().matches(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        if (DeviceInfo2.getConnectionType() != 0) {
            Bundle data = new Bundle();
            data.putInt("START_REASON", 1);
            AppReve.getInstance().getAppSession().scheduleImmediate(
                    TaskFactory.createTask(99, data),
                    TaskScheduler.ScheduleMode.TRANSIT_CHECK);
            EventBus.getDefault().post(new NetworkChangeEvent(1));
        }
    }
}
