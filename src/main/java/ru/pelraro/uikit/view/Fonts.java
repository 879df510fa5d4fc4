/*
 * Font file base names whose declaration order is the index the font attributes use: 0 is
 * Roboto-Bold and 3 is Roboto-Light, so reordering changes which font each index selects.
 */
package ru.pelraro.uikit.view;

public enum Fonts {
    ROBOTO_BOLD_TTF("Roboto-Bold"),
    ROBOTO_REGULAR_TTF("Roboto-Regular"),
    FONT_ROBOTO_MEDIUM("Roboto-Medium"),
    ROBOTO_LIGHT_TTF("Roboto-Light");
    
    private String fontName;

    Fonts(String fontName) {
        this.fontName = fontName;
    }

    public String getFont() {
        return fontName;
    }
    
}
