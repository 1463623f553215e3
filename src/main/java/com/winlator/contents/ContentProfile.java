package com.winlator.contents;

import java.util.Locale;

/** One installed content package (a driver, DXVK, VKD3D, Wine, FEXCore build...). */
public class ContentProfile {
    public final String type;
    public final String verName;
    public final int verCode;
    /** What the package says of itself. */
    public String description = "";

    public ContentProfile(String type, String verName, int verCode) {
        this.type = type;
        this.verName = verName;
        this.verCode = verCode;
    }

    /** `<type>-<version>` with the type lower-cased (`dxvk-2.4`), the name containers refer to the package by. */
    public String getEntryName() {
        return type.toLowerCase(Locale.ROOT) + "-" + verName;
    }
}
