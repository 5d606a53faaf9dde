package braredex.graphics;

/**
 * Font styles used for drawing text.
 */
public enum FontStyle {
    /**
     * Passed together with a size to GraphicsAdapter.setFont.
     */
    DECORATED,
    STANDART,
    NUMBERS
}
