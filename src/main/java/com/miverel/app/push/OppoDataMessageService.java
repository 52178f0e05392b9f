/*
 * Handles OPPO data messages: each non-null message's content is vibrated for and spoken through
 * PushSpeakHelper under the alarm title.
 */
package com.miverel.app.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

/** OPPO 透传服务。 */
public class OppoDataMessageService extends DataMessageCallbackService {

    private static final String TAG = "OppoDataMessageService";

    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        // Logs only the content length, with 0 for a null message or null content.
        Log.i(TAG, "processMessage len=" + (dataMessage != null && dataMessage.getContent() != null
            ? dataMessage.getContent().length()
            : 0));
        // No vibration for a null message. Null content still vibrates and speaks the title.
        if (dataMessage == null) return;
        PushSpeakHelper.speakAlarm(context, "电脑告警", dataMessage.getContent());
    }
}
