// Stand-in name: the obfuscated org.apache.a.a.b_2 is commons-lang3's StringEscapeUtils; a() = unescapeHtml4.
package org.apache.a.a;

import org.apache.commons.lang3.StringEscapeUtils;

public final class b_2 {
    private b_2() {}

    public static String a(String input) {
        return StringEscapeUtils.unescapeHtml4(input);
    }
}
