// Stand-in name: the obfuscated com.a.a.a.h is Volley's HurlStack.
package com.a.a.a;

import com.android.volley.toolbox.HurlStack;

public class h extends HurlStack {}
