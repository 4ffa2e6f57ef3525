// Stand-in name: android.support.v7.app.b_2 is the second obfuscated spelling of AlertDialog (see b).
package android.support.v7.app;

import android.content.Context;

public final class b_2 {
    private b_2() {}

    public static class a_2 extends b.a {
        public a_2(Context context) {
            super(context);
        }
    }
}
