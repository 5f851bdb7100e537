/*
 * Fonts offered for article text, each with a numeric id, an asset path and a family name. Both
 * lookups scan values() in declaration order and return the first match, falling back to ROBOTO
 * when nothing matches.
 */
package com.bridatra.palabre.ui.views;

public enum FontFamily {
    ROBOTO(0, "fonts/Roboto-Regular.ttf", "sans-serif"),
    ROBOTO_LIGHT(0x01, "fonts/Roboto-Light.ttf", "Roboto Light"),
    ROBOTO_SLAB(0x02, "fonts/RobotoSlab-Regular.ttf", "Roboto Slab"),
    ROBOTO_BOLD(0x03, "fonts/Roboto-Bold.ttf", "sans-serif-bold"),
    ROBOTO_MEDIUM(0x04, "fonts/Roboto-Medium.ttf", "sans-serif-medium"),
    ROBOTO_SLAB_BOLD(0x05, "fonts/RobotoSlab-Bold.ttf", "sans-serif-bold"),
    UBUNTU(0x06, "fonts/Ubuntu-Regular.ttf", "Ubuntu"),
    BITTER(0x07, "fonts/Bitter-Regular.ttf", "Bitter"),
    LORA(0x08, "fonts/Lora-Regular.ttf", "Lora"),
    NOTOSERIF(0x09, "fonts/NotoSerif-Regular.ttf", "Noto Serif"),
    OPENSANS(0x0A, "fonts/OpenSans-Regular.ttf", "Open Sans"),
    RALEWAY(0x0B, "fonts/Raleway-Light.ttf", "Raleway Light"),
    SLABO(0x0C, "fonts/Slabo27px-Regular.ttf", "Slabo"),
    ROBOTO_SLAB_LIGHT(0x0D, "fonts/RobotoSlab-Light.ttf", "Roboto Slab Light"),
    ROBOTO_CONDENSED_BOLD(0x0E, "fonts/RobotoCondensed-Bold.ttf", "Roboto Condensed Bold"),
    ROBOTO_CONDENSED(0x0F, "fonts/RobotoCondensed-Regular.ttf", "Roboto Condensed");

    private final int id;
    private final String fontPath;
    private String familyName;

    /**
     * The systemName argument is stored as familyName, the value that fromFamilyName compares
     * against.
     */
    FontFamily(int id, String fontPath, String systemName) {
        this.id = id;
        this.fontPath = fontPath;
        this.familyName = systemName;
    }

    /**
     * Ids run from 0 to 0x0F with no repeats, so any other id, such as 16 or -1, yields ROBOTO.
     */
    public static FontFamily fromId(int id) {
        for (FontFamily family : FontFamily.values()) {
            if (family.id == id) {
                return family;
            }
        }
        return ROBOTO;
    }

    /**
     * Matching is exact and case-sensitive. "sans-serif-bold" is shared by ROBOTO_BOLD and
     * ROBOTO_SLAB_BOLD, so that name always returns ROBOTO_BOLD. A null name equals no entry and
     * gives ROBOTO.
     */
    public static FontFamily fromFamilyName(String familyName) {
        for (FontFamily family : FontFamily.values()) {
            if (family.familyName.equals(familyName)) {
                return family;
            }
        }
        return ROBOTO;
    }

    public String getFontPath() {
        return fontPath;
    }

    public String getFamilyName() {
        return familyName;
    }
}
