/*
 * Stand-in for Google Play services' network manager, which no registry serves: schedule starts
 * the task's service at once with the tag in the intent, as the host would when the network is up.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;
    static final String EXTRA_TAG = "tag";

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        context.startService(new Intent(context, task.service).putExtra(EXTRA_TAG, task.tag));
    }

    /**
     * Nothing waits here: schedule has already started its task.
     */
    public void cancelAllTasks(Class<? extends GcmTaskService> service) {

    }
}
