package notification;

import android.app.Notification;
import android.content.Context;

/**
 * 通知构建器：调用方直接写 contentTitle / contentText / priority 与 notification 的 icon、flags，
 * build() 据此生成指定渠道上的 Notification。
 */
public class NotificationBuilder {

    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    /** 承载 icon 与 flags，build() 时写入生成的通知 */
    public final Notification notification = new Notification();

    private final Context context;
    private final String channelId;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** 过长文本截断到 5K 字符 */
    public static CharSequence limitLength(CharSequence text) {
        if (text == null || text.length() <= MAX_TEXT_LENGTH) {
            return text;
        }
        return text.subSequence(0, MAX_TEXT_LENGTH);
    }

    public void setFlag(int mask, boolean value) {
        if (value) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    public Notification build() {
        Notification built = new Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setPriority(priority)
            .build();
        built.flags |= notification.flags;
        return built;
    }
}
