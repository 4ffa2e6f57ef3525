// Stand-in name for Picasso's RequestCreator as the obfuscated chains call it: a() fit,
// a(int) placeholder, b(int) and a(Drawable) error, a(ImageView) and a(ac) into.
package com.b.a;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

public class x {
    private final RequestCreator creator;

    x(RequestCreator creator) {
        this.creator = creator;
    }

    public x a() {
        creator.fit();
        return this;
    }

    public x a(int placeholderResId) {
        creator.placeholder(placeholderResId);
        return this;
    }

    public x b(int errorResId) {
        creator.error(errorResId);
        return this;
    }

    public x a(Drawable errorDrawable) {
        creator.error(errorDrawable);
        return this;
    }

    public void a(ImageView target) {
        creator.into(target);
    }

    public void a(ac target) {
        creator.into(target);
    }
}
