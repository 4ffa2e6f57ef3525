// Stand-in name: the obfuscated com.google.a.c.a_2 is Gson's TypeToken; b() = getType(). It reads
// the anonymous subclass's type argument itself, since Gson only accepts direct TypeToken subclasses.
package com.google.a.c;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class a_2<T> {
    public Type b() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
