// Stand-in name: the obfuscated com.a.a.u is Volley's VolleyError; it wraps the error Volley reports.
package com.a.a;

import com.android.volley.VolleyError;

public class u extends VolleyError {
    public u(VolleyError error) {
        super(error.toString(), error);
    }
}
