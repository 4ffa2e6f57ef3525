// Stand-in name: the obfuscated com.a.a.a.b_2 is Volley's BasicNetwork.
package com.a.a.a;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;

public class b_2 extends BasicNetwork {
    public b_2(HttpStack stack) {
        super(stack);
    }
}
