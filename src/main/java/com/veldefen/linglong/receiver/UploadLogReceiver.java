/*
 * On the upload-log action, runs UserLogManager.uploadLogs on the TaskExecutor. If the
 * KEY_IS_INIT_BASEUSERLOG preference is not yet true, it first calls PortalApi.request() and the
 * background task polls that flag before uploading.
 */
package com.veldefen.linglong.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldefen.linglong.api.PortalApi;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.TaskExecutor;
import com.veldefen.linglong.utils.UserLogManager;

public class UploadLogReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.veldefen.linglong.UploadLog_ACTION")){
			boolean isInitUserLog = PrefsStore.getBoolean("KEY_IS_INIT_BASEUSERLOG", false);
			if(isInitUserLog){
				TaskExecutor.getInstance().execute(new Runnable() {
					
					@Override
					public void run() {
						UserLogManager.getInstance().uploadLogs();
					}
				});
			}
			else{
				// PortalApi.request() is called on the receiving thread before the polling task is
				// queued.
				PortalApi.request();
				TaskExecutor.getInstance().execute(new Runnable() {
					
					@Override
					public void run() {
						int i=0;
						// wait up to about 10 seconds for the base user log to be initialized
						while (!PrefsStore.getBoolean("KEY_IS_INIT_BASEUSERLOG", false)) {
							i++;
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (i >= 100) {
								break;
							}
						}
						// Runs after the loop whether the flag became true or the 100 polls ran
						// out; an interrupted sleep is printed and polling goes on.
						UserLogManager.getInstance().uploadLogs();
					}
				});
			}
		}
	}

}
