// Stand-in for the OPPO (HeyTap) Push SDK's result callback, as the app implements it.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {

    void onRegister(int code, String regId, String appPackage, String errMsg);

    void onUnRegister(int code, String appPackage, String errMsg);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onSetPushTime(int code, String errMsg);

    void onError(int code, String msg, String appPackage, String errMsg);
}
