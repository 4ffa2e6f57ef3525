// Stand-in name: the obfuscated com.b.a.ac is Picasso's Target (a(Bitmap, d) onBitmapLoaded,
// a(Drawable) onBitmapFailed, b(Drawable) onPrepareLoad). Picasso holds Targets weakly, so the
// object the app keeps is the Target itself.
package com.b.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public abstract class ac implements Target {
    public abstract void a(Bitmap bitmap, t.d from);

    public abstract void a(Drawable errorDrawable);

    public abstract void b(Drawable placeholderDrawable);

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        a(bitmap, t.d.valueOf(from.name()));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        a(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        b(placeHolderDrawable);
    }
}
