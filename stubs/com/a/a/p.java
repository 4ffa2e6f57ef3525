// Stand-in names: the obfuscated com.a.a.p is Volley's Response; its listeners b_2/b (Listener) and
// a_2/a (ErrorListener) appear under two spellings each and hand on to Volley's interfaces.
package com.a.a;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class p {
    private p() {}

    public abstract static class b_2<T> implements Response.Listener<T> {
        public abstract void a(T response);

        @Override
        public void onResponse(T response) {
            a(response);
        }
    }

    public abstract static class b<T> extends b_2<T> {}

    public abstract static class a_2 implements Response.ErrorListener {
        public abstract void a(u error);

        @Override
        public void onErrorResponse(VolleyError error) {
            a(new u(error));
        }
    }

    public abstract static class a extends a_2 {}
}
