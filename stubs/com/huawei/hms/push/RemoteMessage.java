// Stand-in for the Huawei Push SDK's data message: carries the message's data payload.
package com.huawei.hms.push;

public class RemoteMessage {

    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
