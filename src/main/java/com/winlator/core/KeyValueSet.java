/*
 * Splits the text at commas into {key, value} string pairs kept in their original order. Reads
 * return the first match, and writes change a pair's value in place or add a new pair at the end.
 * toString joins the pairs back into the same comma-separated form.
 */
package com.winlator.core;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A comma-separated list of key=value pairs (a graphics driver or DX wrapper config). Iterating
 * gives each pair as {key, value}.
 */
public class KeyValueSet implements Iterable<String[]> {
    private final ArrayList<String[]> pairs = new ArrayList<>();

    public KeyValueSet(String text) {
        // Null or empty text gives an empty set, whose toString is "".
        if (text == null || text.isEmpty()) return;
        for (String part : text.split(",")) {
            int eq = part.indexOf('=');
            // A part with no "=" is dropped. Only the first "=" splits, so "a=b=c" gives key "a"
            // and value "b=c".
            if (eq < 0) continue;
            pairs.add(new String[]{part.substring(0, eq).trim(), part.substring(eq + 1).trim()});
        }
    }

    public String get(String key) {
        return get(key, "");
    }

    public String get(String key, String defaultValue) {
        // Keys are compared case-sensitively, and the first pair wins when a key repeats.
        for (String[] p : pairs) if (p[0].equals(key)) return p[1];
        return defaultValue;
    }

    public void put(String key, Object value) {
        for (String[] p : pairs) {
            if (p[0].equals(key)) {
                // The value is changed in place, so the pair keeps its position in toString.
                p[1] = String.valueOf(value);
                return;
            }
        }
        pairs.add(new String[]{key, String.valueOf(value)});
    }

    @Override
    public Iterator<String[]> iterator() {
        return pairs.iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String[] p : pairs) {
            if (sb.length() > 0) sb.append(',');
            sb.append(p[0]).append('=').append(p[1]);
        }
        return sb.toString();
    }
}
