/*
 * Parses the stored text by splitting it at unquoted spaces and keeping each NAME=value pair in a
 * LinkedHashMap. It writes the pairs back either in that same text form or as an array for a
 * process environment. Putting a name that already exists replaces its value but keeps its first
 * position.
 */
package com.winlator.core.envvars;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Environment variables in the container's stored form: space-separated NAME=value pairs, a value
 * with spaces quoted. Keeps insertion order, so a round trip keeps the text stable.
 */
public class EnvVars implements Iterable<String> {
    private final LinkedHashMap<String, String> vars = new LinkedHashMap<>();

    public EnvVars() {}

    public EnvVars(String text) {
        putAll(text);
    }

    public void putAll(String text) {
        if (text == null) return;
        for (String pair : split(text)) {
            int eq = pair.indexOf('=');
            // A part with no "=" or with an empty name (eq 0) is skipped. For example, 'A="x y"
            // B=1' splits into 'A="x y"' and 'B=1', and unquote turns the first value into x y.
            if (eq > 0) put(pair.substring(0, eq), unquote(pair.substring(eq + 1)));
        }
    }

    public void putAll(EnvVars other) {
        // The other set's values replace those with the same names, and its new names are added at
        // the end.
        vars.putAll(other.vars);
    }

    public void put(String name, Object value) {
        vars.put(name, String.valueOf(value));
    }

    public String get(String name) {
        String v = vars.get(name);
        // A missing name and an empty value both give "", so use has to tell them apart.
        return v != null ? v : "";
    }

    public boolean has(String name) {
        return vars.containsKey(name);
    }

    public void remove(String name) {
        vars.remove(name);
    }

    public boolean isEmpty() {
        return vars.isEmpty();
    }

    @Override
    public Iterator<String> iterator() {
        // The iterator gives the names only, in insertion order; use get to read each value.
        return vars.keySet().iterator();
    }

    /** NAME=value entries, as a process environment takes them. */
    public String[] toStringArray() {
        String[] out = new String[vars.size()];
        int i = 0;
        for (Map.Entry<String, String> e : vars.entrySet()) out[i++] = e.getKey() + "=" + e.getValue();
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : vars.entrySet()) {
            if (sb.length() > 0) sb.append(' ');
            String v = e.getValue();
            sb.append(e.getKey()).append('=');
            // A value with spaces has to be quoted so that split keeps it in one piece when the
            // text is read back. An empty value is quoted as "".
            if (v.contains(" ") || v.isEmpty()) sb.append('"').append(v).append('"');
            else sb.append(v);
        }
        return sb.toString();
    }

    /** Splits at spaces outside double quotes. */
    private static Iterable<String> split(String text) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            // The quote is toggled and then still kept in the part; unquote strips only the outer
            // pair.
            if (c == '"') quoted = !quoted;
            if (c == ' ' && !quoted) {
                // A run of spaces yields no empty parts.
                if (cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    private static String unquote(String v) {
        // Requiring length 2 or more keeps a lone '"' from being cut down to nothing.
        return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }
}
