/*
 * Runs the registration tasks scheduled by GcmController, choosing the stage by the task's tag.
 */
package com.syrenor.libs.notifications;

import com.syrenor.libs.core.Logger;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class GcmNetworkManagerService extends GcmTaskService
{
	@Override
	public int onRunTask(TaskParams taskParams)
	{
		Logger.log(this, "Running task: tag=%s", taskParams.getTag());

		GcmController controller = GcmController.getInstance(this);
		switch(taskParams.getTag())
		{
			case GcmController.TAG_REG_GOOGLE:
				// RESULT_RESCHEDULE on failure has GcmNetworkManager retry the stage later; an
				// unknown tag returns RESULT_FAILURE and is not retried.
				return controller.registerOnGoogle() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;
			case GcmController.TAG_REG_APOLLO:
				return controller.registerOnApollo() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;
			default:
				return GcmNetworkManager.RESULT_FAILURE;
		}
	}
}
