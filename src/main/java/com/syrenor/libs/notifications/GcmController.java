/*
 * Drives push registration in two stages: getting a token from Google, then registering that token
 * with the Apollo server. requestRegistration checks prerequisites in the saved NotificationState
 * and schedules a one-off GcmNetworkManager task tagged for the next missing stage.
 * GcmNetworkManagerService runs that task and calls registerOnGoogle or registerOnApollo; a
 * successful Google stage then schedules the Apollo stage. The shared instance keeps the
 * application context and the NotificationState loaded once at construction, which every method
 * reads and saves.
 */
package com.syrenor.libs.notifications;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.syrenor.libs.core.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.iid.InstanceID;

class GcmController
{
	/**
	 * Only the application context is stored, so the static instance does not hold on to an
	 * activity.
	 */
	@SuppressLint("StaticFieldLeak")
	static GcmController instance;
	static final String TAG_REG_GOOGLE = "GCM:registerOnGoogle";
	static final String TAG_REG_APOLLO = "GCM:registerOnApollo";

	private final Context context;
	private final InstanceID instanceID;
	private final NotificationState state;


	private GcmController(Context context)
	{
		this.context = context.getApplicationContext();
		this.instanceID = InstanceID.getInstance(context);
		this.state = NotificationState.load(context);
	}


	// init methods
	// ---------------------------------------------------------------------------------------------

	// starts push notifications registration
	void requestRegistration()
	{
		NotificationConfig config = state.getConfig();
		int playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		// The checks run in order and the first failing one wins, so a missing user ID is only
		// reported once Play Services and the project number are present.
		if (playServices != ConnectionResult.SUCCESS) {
			Logger.warn(this, "Cannot activate push messages: Google Play Services unavailable");
		}
		else if (TextUtils.isEmpty(config.getGcmProjectNumber())) {
			Logger.warn(this, "Cannot activate push messages: no project number specified");
		}
		else if (TextUtils.isEmpty(state.getUserId())) {
			Logger.warn(this, "Cannot activate push messages: no user ID specified");
		}
		else if (TextUtils.isEmpty(config.getGcmAppName())) {
			Logger.warn(this, "Cannot activate push messages: no app name specified");
		}
		else if (state.isRegistered()) {
			Logger.warn(this, "No need to register");
		}
		else if (!state.isRegisteredOnGoogle()) {
			requestRegistrationOnGoogle();
		}
		else if (!state.isRegisteredOnApollo()) {
			requestRegistrationOnApollo();
		}
	}


	// clears saved registration and registers device again
	void requestRegistrationRenewal()
	{
		Logger.log(this, "Renewing registration");
		// The cleared token and zero Apollo timestamp are saved before requestRegistration runs,
		// so its checks read the reset state.
		state.setGcmToken(null);
		state.setRegisteredOnApollo(0L);
		state.save();
		requestRegistration();
	}


	// schedules GcmNetworkManagerService to registration on Google
	private void requestRegistrationOnGoogle()
	{
		Logger.log(this, "Scheduling registration on Google");

		GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
		// Cancelling every pending task of the service first keeps a single registration task
		// queued, so scheduling this stage drops a pending Apollo task and vice versa. The task
		// may run within 0 to 3 seconds once a network is connected.
		networkManager.cancelAllTasks(GcmNetworkManagerService.class);
		networkManager.schedule(new OneoffTask.Builder()
			.setService(GcmNetworkManagerService.class)
			.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
			.setExecutionWindow(0, 3L)
			.setTag(TAG_REG_GOOGLE)
			.build());
	}


	// schedules GcmNetworkManagerService to registration on Apollo server
	private void requestRegistrationOnApollo()
	{
		Logger.log(this, "Scheduling registration on Apollo");

		GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
		networkManager.cancelAllTasks(GcmNetworkManagerService.class);
		// setUpdateCurrent replaces an already scheduled task with the same tag instead of adding
		// another.
		networkManager.schedule(new OneoffTask.Builder()
			.setService(GcmNetworkManagerService.class)
			.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
			.setExecutionWindow(0, 3L)
			.setTag(TAG_REG_APOLLO)
			.setUpdateCurrent(true)
			.build());
	}


	// tasks methods
	// ---------------------------------------------------------------------------------------------

	// registers device on Google
	@WorkerThread
	boolean registerOnGoogle()
	{
		Logger.log(this, "Registering on Google");
		try
		{
			String senderId = state.getConfig().getGcmProjectNumber();
			// getToken blocks on the network, hence the worker thread; any failure returns false
			// so the service asks for a reschedule.
			String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			state.setGcmToken(token);
			state.save();
		}
		catch (Exception e)
		{
			Logger.warn(this, "Couldn't register on GCM server", e);
			return false;
		}

		Logger.log(this, "Successfully registered on GCM server");
		// The Apollo stage is scheduled only after the token is saved, because registerOnApollo
		// reads the token back from state.
		requestRegistrationOnApollo();
		return true;
	}


	// registers device on Apollo server
	@WorkerThread
	boolean registerOnApollo()
	{
		Logger.log(this, "Registering on Apollo");
		if (NotificationApi.registerTokenSync(state.getGcmToken(), state.getUserId(), state.getOptOuts(), state
			.getConfig().getGcmAppName(), context, state.isDebug()))
		{
			Logger.log(this, "Successfully registered on Apollo server");
			// The registration time is stored as the record that the Apollo stage is done.
			state.setRegisteredOnApollo(System.currentTimeMillis());
			state.save();
			return true;
		}
		else
		{
			Logger.warn(this, "Couldn't register on Apollo server");
			return false;
		}
	}


	// static methods
	// ---------------------------------------------------------------------------------------------

	static synchronized GcmController getInstance(Context context)
	{
		// Synchronized so that concurrent first calls from the app and the task service create one
		// instance; the context of any later call is ignored.
		if (instance == null)
		{
			instance = new GcmController(context);
		}

		return instance;
	}
}
