// Stand-in name: the obfuscated com.a.a.a.l is Volley's StringRequest; a(e) sets the retry policy.
package com.a.a.a;

import com.a.a.e;
import com.a.a.p;
import com.android.volley.toolbox.StringRequest;

public class l extends StringRequest {
    public l(int method, String url, p.b_2<String> listener, p.a_2 errorListener) {
        super(method, url, listener, errorListener);
    }

    public void a(e retryPolicy) {
        setRetryPolicy(retryPolicy);
    }
}
