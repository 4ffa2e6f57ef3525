// Stand-in name: the obfuscated com.a.a.b_2 is Volley's Cache; b() is clear().
package com.a.a;

import com.android.volley.Cache;

public interface b_2 extends Cache {
    default void b() {
        clear();
    }
}
