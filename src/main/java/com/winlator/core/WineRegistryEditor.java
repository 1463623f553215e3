package com.winlator.core;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import app.jalmetra.ui.screen.support.WineRegistryText;

/**
 * Edits a Wine registry file (system.reg, user.reg) in its text form: `[Key\\Path] time` sections
 * of `"name"=value` lines. Changes are written back on [close], and only when something changed.
 * Key paths and value names are matched without regard to case, as Windows does. The text itself
 * is read and edited by [WineRegistryText].
 */
public class WineRegistryEditor implements Closeable {
    private static final WineRegistryText TEXT = WineRegistryText.INSTANCE;
    private final File file;
    private final String original;
    private String text;
    private boolean createKeyIfNotExist = false;

    public WineRegistryEditor(File file) throws IOException {
        this.file = file;
        this.original = file.isFile()
            ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
            : "WINE REGISTRY Version 2\n\n";
        this.text = original;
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
        WineRegistryText.Merge merge = TEXT.merge(text, key, Collections.singletonList(new WineRegistryText.Change(name, null)), System.currentTimeMillis());
        // A missing key is left alone rather than made empty.
        if (merge.getSectionExisted()) text = merge.getText();
    }

    public void removeKey(String key) {
        removeKey(key, false);
    }

    /** Removes [key]'s section and, when [recursive], those of its subkeys. */
    public void removeKey(String key, boolean recursive) {
        text = TEXT.removeSection(text, key, recursive);
    }

    @Override
    public void close() throws IOException {
        if (text.equals(original)) return;
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String rawValue(String key, String name) {
        return TEXT.read(text, key, Collections.singletonList(name)).get(name);
    }

    /** A null [name] is the key's default value (`@`). */
    private void setRaw(String key, String name, String raw) {
        WineRegistryText.Merge merge = TEXT.merge(text, key, Collections.singletonList(new WineRegistryText.Change(name != null ? name : "", raw)), System.currentTimeMillis());
        if (merge.getSectionExisted() || createKeyIfNotExist) text = merge.getText();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String unescape(String s) {
        return s.replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
