package com.winlator.core;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Edits a Wine registry file (system.reg, user.reg) in its text form: `[Key\\Path] time` sections
 * of `"name"=value` lines. Changes are written back on [close], and only when something changed.
 * Key paths are matched without regard to case, as Windows does.
 */
public class WineRegistryEditor implements Closeable {
    private final File file;
    private final List<String> lines;
    private boolean createKeyIfNotExist = false;
    private boolean modified = false;

    public WineRegistryEditor(File file) throws IOException {
        this.file = file;
        this.lines = file.isFile()
            ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            : new ArrayList<>(List.of("WINE REGISTRY Version 2", ""));
    }

    public void setCreateKeyIfNotExist(boolean create) {
        this.createKeyIfNotExist = create;
    }

    public String getStringValue(String key, String name) {
        return getStringValue(key, name, null);
    }

    public String getStringValue(String key, String name, String fallback) {
        String raw = rawValue(key, name);
        return raw != null && raw.startsWith("\"") ? unescape(raw.substring(1, raw.length() - 1)) : fallback;
    }

    public String getExpandStringValue(String key, String name) {
        String raw = rawValue(key, name);
        return raw != null && raw.startsWith("str(2):\"") ? unescape(raw.substring(8, raw.length() - 1)) : null;
    }

    public Integer getDwordValue(String key, String name) {
        return getDwordValue(key, name, null);
    }

    public Integer getDwordValue(String key, String name, Integer fallback) {
        String raw = rawValue(key, name);
        if (raw == null || !raw.startsWith("dword:")) return fallback;
        return (int) Long.parseLong(raw.substring(6), 16);
    }

    public void setStringValue(String key, String name, String value) {
        setRaw(key, name, "\"" + escape(value) + "\"");
    }

    public void setExpandStringValue(String key, String name, String value) {
        setRaw(key, name, "str(2):\"" + escape(value) + "\"");
    }

    public void setDwordValue(String key, String name, int value) {
        setRaw(key, name, String.format(Locale.ROOT, "dword:%08x", value));
    }

    public void removeValue(String key, String name) {
        int[] range = section(key);
        if (range == null) return;
        for (int i = range[0] + 1; i < range[1]; i++) {
            if (lines.get(i).startsWith(nameToken(name) + "=")) {
                lines.remove(i);
                modified = true;
                return;
            }
        }
    }

    public void removeKey(String key) {
        int[] range = section(key);
        if (range == null) return;
        lines.subList(range[0], range[1]).clear();
        modified = true;
    }

    @Override
    public void close() throws IOException {
        if (!modified) return;
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
    }

    private String rawValue(String key, String name) {
        int[] range = section(key);
        if (range == null) return null;
        String prefix = nameToken(name) + "=";
        for (int i = range[0] + 1; i < range[1]; i++) {
            String line = lines.get(i);
            if (line.startsWith(prefix)) return line.substring(prefix.length());
        }
        return null;
    }

    private void setRaw(String key, String name, String raw) {
        int[] range = section(key);
        if (range == null) {
            if (!createKeyIfNotExist) return;
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isEmpty()) lines.add("");
            lines.add("[" + escapeKey(key) + "] " + (System.currentTimeMillis() / 1000));
            lines.add("#time=0");
            range = new int[]{lines.size() - 2, lines.size()};
        }
        String line = nameToken(name) + "=" + raw;
        for (int i = range[0] + 1; i < range[1]; i++) {
            if (lines.get(i).startsWith(nameToken(name) + "=")) {
                if (!lines.get(i).equals(line)) {
                    lines.set(i, line);
                    modified = true;
                }
                return;
            }
        }
        int insertAt = range[1];
        while (insertAt > range[0] + 1 && lines.get(insertAt - 1).isEmpty()) insertAt--;
        lines.add(insertAt, line);
        modified = true;
    }

    /** The [header line, end) of [key]'s section, or null. */
    private int[] section(String key) {
        String wanted = "[" + escapeKey(key).toLowerCase(Locale.ROOT) + "]";
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).toLowerCase(Locale.ROOT).startsWith(wanted)) {
                int end = i + 1;
                while (end < lines.size() && !lines.get(end).startsWith("[")) end++;
                return new int[]{i, end};
            }
        }
        return null;
    }

    private static String nameToken(String name) {
        return name == null || name.isEmpty() ? "@" : "\"" + escape(name) + "\"";
    }

    private static String escapeKey(String key) {
        return key.replace("\\\\", "\\").replace("\\", "\\\\");
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String unescape(String s) {
        return s.replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
