/*
 * Speaks the content of data messages delivered through the OPPO SDK's compatible callback
 * service, using the shared alarm title.
 */
package com.miverel.app.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

/** OPPO 兼容模式透传服务。 */
public class OppoCompatibleDataMessageService extends CompatibleDataMessageCallbackService {

    private static final String TAG = "OppoCompatPushSvc";

    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        Log.i(TAG, "compat processMessage");
        // A null message returns with no vibration. A message whose content is null still goes on
        // and speaks only the title.
        if (dataMessage == null) return;
        PushSpeakHelper.speakAlarm(context, "电脑告警", dataMessage.getContent());
    }
}
