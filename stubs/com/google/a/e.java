// Stand-in name: the obfuscated com.google.a.e is Gson (a(Object) = toJson, a(String, Type) = fromJson).
package com.google.a;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class e {
    private final Gson gson = new Gson();

    public String a(Object src) {
        return gson.toJson(src);
    }

    public <T> T a(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
