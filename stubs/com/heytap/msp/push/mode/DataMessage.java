// Stand-in for the OPPO (HeyTap) Push SDK's pass-through message: carries its content.
package com.heytap.msp.push.mode;

public class DataMessage {

    private final String content;

    public DataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
