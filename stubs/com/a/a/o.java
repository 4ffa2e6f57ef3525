// Stand-in name: the obfuscated com.a.a.o is Volley's RequestQueue; this thin class hands on to it.
package com.a.a;

import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class o extends RequestQueue {
    public o(b_2 cache, Network network, int threads) {
        super(cache, network, threads);
    }

    public void a() {
        start();
    }

    public void b() {
        stop();
    }

    public <T> Request<T> a(Request<T> request) {
        return add(request);
    }
}
