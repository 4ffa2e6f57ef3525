// Stand-in name: the obfuscated com.a.a.a.i is Volley's JsonObjectRequest; a(e) sets the retry policy.
package com.a.a.a;

import com.a.a.e;
import com.a.a.p;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class i extends JsonObjectRequest {
    public i(int method, String url, JSONObject body, p.b_2<JSONObject> listener, p.a_2 errorListener) {
        super(method, url, body, listener, errorListener);
    }

    public void a(e retryPolicy) {
        setRetryPolicy(retryPolicy);
    }
}
