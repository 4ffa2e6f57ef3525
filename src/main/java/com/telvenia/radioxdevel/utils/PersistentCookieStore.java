/*
 * Keeps HTTP cookies in memory and mirrors each one into the "cookies" preferences file so they
 * come back after a restart. add, remove and removeAll update both places. The three getters read
 * only the in-memory store, which the constructor refills from preferences.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A cookie store kept in the app's preferences: cookies live in memory and every change is
 * written out, one entry per cookie (its URI and its Set-Cookie text), so they survive a restart.
 * Expired cookies are dropped when read back.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "cookies";

    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Only the part before the first newline, the URI, is used; the rest of the key just
            // keeps entries apart.
            String[] uriAndCookie = entry.getKey().split("\n", 2);
            for (HttpCookie cookie : HttpCookie.parse(String.valueOf(entry.getValue())))
                if (!cookie.hasExpired()) store.add(URI.create(uriAndCookie[0]), cookie);
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        // One entry per URI, domain, path and name, so adding such a cookie again overwrites it;
        // for a cookie "sid" with no domain or path, the part after the newline is
        // "null;null;sid".
        return uri + "\n" + cookie.getDomain() + ";" + cookie.getPath() + ";" + cookie.getName();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // The set-cookie2 prefix makes HttpCookie.parse read it back as a version 1 cookie;
        // Max-Age is left out when the max age is negative.
        String header = "set-cookie2:" + cookie.getName() + "=\"" + cookie.getValue() + "\"" +
                (cookie.getDomain() != null ? ";Domain=" + cookie.getDomain() : "") +
                (cookie.getPath() != null ? ";Path=" + cookie.getPath() : "") +
                (cookie.getMaxAge() >= 0 ? ";Max-Age=" + cookie.getMaxAge() : "") + ";Version=1";
        preferences.edit().putString(key(uri, cookie), header).apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        preferences.edit().remove(key(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // Clears the whole preferences file, which holds nothing but these cookie entries.
        preferences.edit().clear().apply();
        return store.removeAll();
    }
}
