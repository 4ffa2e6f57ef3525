// Stand-in name: the obfuscated android.support.v4.app.y is the support library's NotificationCompat;
// y.b is its Builder with the obfuscated setters (a(int) setSmallIcon, b(int) setColor, c(int)
// setVisibility, a(PendingIntent) setContentIntent, a/b(CharSequence) setContentTitle/Text,
// a(Bitmap) setLargeIcon, b() build).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public final class y {
    private y() {}

    public static class b extends NotificationCompat.Builder {
        public b(Context context, String channelId) {
            super(context, channelId);
        }

        public b a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        public b b(int argb) {
            setColor(argb);
            return this;
        }

        public b c(int visibility) {
            setVisibility(visibility);
            return this;
        }

        public b a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        public b a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        public b b(CharSequence text) {
            setContentText(text);
            return this;
        }

        public b a(Bitmap icon) {
            setLargeIcon(icon);
            return this;
        }

        public Notification b() {
            return build();
        }
    }
}
