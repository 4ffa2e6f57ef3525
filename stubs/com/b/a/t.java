// Stand-in names: the obfuscated com.b.a.t is Picasso 2.5.2 (a(Context) = with, a(String) = load),
// t.d its LoadedFrom; the chain hands on to the served Picasso.
package com.b.a;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class t {
    public enum d { MEMORY, DISK, NETWORK }

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    public x a(String path) {
        return new x(picasso.load(path));
    }
}
