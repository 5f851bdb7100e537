package app.common;

/**
 * The available dialog themes.
 */
public enum Theme {

    DARK,
    LIGHT
}
