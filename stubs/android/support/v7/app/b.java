// Stand-in name: the obfuscated android.support.v7.app.b is AlertDialog; b.a is its Builder with the
// obfuscated setters (c(int) setIcon, a(int) setTitle, b(int)/b(CharSequence) setMessage,
// a/b/c(int, listener) setPositive/Negative/NeutralButton, a(boolean) setCancelable, b() create,
// c() show).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public final class b {
    private b() {}

    public static class a extends AlertDialog.Builder {
        public a(Context context) {
            super(context);
        }

        public a c(int iconId) {
            setIcon(iconId);
            return this;
        }

        public a a(int titleId) {
            setTitle(titleId);
            return this;
        }

        public a b(int messageId) {
            setMessage(messageId);
            return this;
        }

        public a b(CharSequence message) {
            setMessage(message);
            return this;
        }

        public a a(int textId, DialogInterface.OnClickListener listener) {
            setPositiveButton(textId, listener);
            return this;
        }

        public a b(int textId, DialogInterface.OnClickListener listener) {
            setNegativeButton(textId, listener);
            return this;
        }

        public a c(int textId, DialogInterface.OnClickListener listener) {
            setNeutralButton(textId, listener);
            return this;
        }

        public a a(boolean cancelable) {
            setCancelable(cancelable);
            return this;
        }

        public AlertDialog b() {
            return create();
        }

        public AlertDialog c() {
            return show();
        }
    }
}
