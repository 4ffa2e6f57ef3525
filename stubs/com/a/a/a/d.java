// Stand-in name: the obfuscated com.a.a.a.d is Volley's DiskBasedCache.
package com.a.a.a;

import com.a.a.b_2;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class d extends DiskBasedCache implements b_2 {
    public d(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }
}
