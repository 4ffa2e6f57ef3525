// Stand-in name: the obfuscated org.apache.a.a.c is commons-lang3's StringUtils
// (a(String) = capitalize, a(String, String) = substringAfter).
package org.apache.a.a;

import org.apache.commons.lang3.StringUtils;

public final class c {
    private c() {}

    public static String a(String text) {
        return StringUtils.capitalize(text);
    }

    public static String a(String text, String separator) {
        return StringUtils.substringAfter(text, separator);
    }
}
