/*
 * On the IntentService worker thread, calls FONStatus.reset, which clears every stored status
 * value and the app's notifications.
 */
package com.torsarix.wifi;

import android.app.IntentService;
import android.content.Intent;

/**
 * Resets the hotspot status.
 */
public class ResetStatusService extends IntentService {

    public ResetStatusService() {
        super(ResetStatusService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FONStatus.reset(this);
    }
}
