// Stand-in name: the obfuscated android.support.v4.graphics.drawable.a_2 is DrawableCompat
// (g(Drawable) wrap, a(Drawable, ColorStateList) setTintList).
package android.support.v4.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public final class a_2 {
    private a_2() {}

    public static Drawable g(Drawable drawable) {
        return DrawableCompat.wrap(drawable);
    }

    public static void a(Drawable drawable, ColorStateList tint) {
        DrawableCompat.setTintList(drawable, tint);
    }
}
