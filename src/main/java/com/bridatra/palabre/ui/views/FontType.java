/*
 * Lists the bundled typefaces, each with a numeric id, an asset font path and a fallback font
 * family name. Two static lookups map a stored id or a family name back to a constant, and both
 * fall back to ROBOTO.
 */
package com.bridatra.palabre.ui.views;

public enum FontType {
    /**
     * The ids run from 0 to 13 in declaration order, so each id matches the constant's ordinal.
     */
    ROBOTO(0, "fonts/Roboto-Regular.ttf", "sans-serif"),
    ROBOTO_LIGHT(1, "fonts/Roboto-Light.ttf", "Roboto Light"),
    ROBOTO_SLAB(2, "fonts/RobotoSlab-Regular.ttf", "Roboto Slab"),
    ROBOTO_BOLD(3, "fonts/Roboto-Bold.ttf", "sans-serif-bold"),
    ROBOTO_MEDIUM(4, "fonts/Roboto-Medium.ttf", "sans-serif-medium"),
    ROBOTO_SLAB_BOLD(5, "fonts/RobotoSlab-Bold.ttf", "sans-serif-bold"),
    UBUNTU(6, "fonts/Ubuntu-Regular.ttf", "Ubuntu"),
    BITTER(7, "fonts/Bitter-Regular.ttf", "Bitter"),
    LORA(8, "fonts/Lora-Regular.ttf", "Lora"),
    NOTOSERIF(9, "fonts/NotoSerif-Regular.ttf", "Noto Serif"),
    OPENSANS(10, "fonts/OpenSans-Regular.ttf", "Open Sans"),
    RALEWAY(11, "fonts/Raleway-Light.ttf", "Raleway Light"),
    SLABO(12, "fonts/Slabo27px-Regular.ttf", "Slabo"),
    ROBOTO_SLAB_LIGHT(13, "fonts/RobotoSlab-Light.ttf", "Roboto Slab Light");

    private final int id;
    private final String assetPath;
    private String familyName;

    FontType(int id, String assetPath, String fontFamilyName) {
        this.id = id;
        this.assetPath = assetPath;
        this.familyName = fontFamilyName;
    }

    /**
     * Scans the constants in declaration order. An unknown id such as 99 returns ROBOTO rather
     * than null.
     */
    public static FontType fromId(int id) {
        for (FontType fontType : FontType.values()) {
            if (fontType.id == id) {
                return fontType;
            }
        }
        return ROBOTO;
    }

    /**
     * The first match in declaration order wins, so "sans-serif-bold" yields ROBOTO_BOLD and never
     * ROBOTO_SLAB_BOLD. A null or unknown name fails every equals and yields ROBOTO.
     */
    public static FontType fromFamilyName(String fontFamilyName) {
        for (FontType fontType : FontType.values()) {
            if (fontType.familyName.equals(fontFamilyName)) {
                return fontType;
            }
        }
        return ROBOTO;
    }

    /**
     * The path of this typeface in the assets directory
     * or null if it's only available through the font family name
     */
    public String getAssetPath() {
        return assetPath;
    }

    /**
     * The font family name to use if the asset file is not found
     * @see android.graphics.Typeface#create(String, int)
     */
    public String getFamilyName() {
        return familyName;
    }
}
