// Stand-in for XmlToJson (fr.arnaudguyon.xmltojsonlib.XmlToJson) with its Builder; only what the app calls:
// new XmlToJson.Builder(InputStream, encoding).build().toJson(). Elements become members named by tag; a tag repeated under one parent becomes
// an array; attributes become string members; an element with only text becomes a string, otherwise its
// text goes under "content". Whitespace-only text is skipped; CDATA counts as text.
package fr.arnaudguyon.xmltojsonlib;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class XmlToJson {
    private final JSONObject json = new JSONObject();

    public static class Builder {
        private final InputStream input;
        private final String encoding;

        /** encoding may be null: the parser then detects it from the document. */
        public Builder(InputStream input, String encoding) {
            this.input = input;
            this.encoding = encoding;
        }

        /** Reads the whole stream. */
        public XmlToJson build() {
            return new XmlToJson(input, encoding);
        }
    }

    XmlToJson(InputStream input, String encoding) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Keep prefixed names whole ("media:content", "atom:link") so they cannot clash with plain tags.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, encoding);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) put(json, parser.getName(), readElement(parser));
            }
        } catch (XmlPullParserException | IOException | JSONException e) {
            throw new IllegalStateException("XML to JSON failed: " + e, e);
        }
    }

    public JSONObject toJson() {
        return json;
    }

    /** Reads from a START_TAG to its END_TAG; returns a String or a JSONObject. */
    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject element = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            } else if (event == XmlPullParser.START_TAG) {
                put(element, parser.getName(), readElement(parser));
            } else if (event == XmlPullParser.TEXT && !parser.getText().trim().isEmpty()) {
                // (not isWhitespace(): Android's parser reports CDATA-only text as whitespace)
                text.append(parser.getText());
            }
        }
        if (element.length() == 0) return text.toString();
        if (text.length() > 0) element.put("content", text.toString());
        return element;
    }

    /** Adds a child under its tag, turning a repeated tag into an array. */
    private static void put(JSONObject parent, String name, Object value) throws JSONException {
        Object existing = parent.opt(name);
        if (existing == null) {
            parent.put(name, value);
        } else if (existing instanceof JSONArray) {
            ((JSONArray) existing).put(value);
        } else {
            parent.put(name, new JSONArray().put(existing).put(value));
        }
    }
}
