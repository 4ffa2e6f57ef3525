// Stand-in for XmlToJson (fr.arnaudguyon.xmltojsonlib) under its obfuscated name: a.a.a.b.a stands for
// XmlToJson.Builder (ctor (InputStream, encoding), a() = build()); the built converter is class b.
package a.a.a.b;

import java.io.InputStream;

public class a {
    private final InputStream input;
    private final String encoding;

    /** encoding may be null: the parser then detects it from the document. */
    public a(InputStream input, String encoding) {
        this.input = input;
        this.encoding = encoding;
    }

    /** build(): reads the whole stream. */
    public b a() {
        return new b(input, encoding);
    }
}
