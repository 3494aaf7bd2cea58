package adslot;

/**
 * How a native express slot is sized: in pixels, or in percent of the screen.
 */
public enum AdSlotConfig {
    /**
     * Declaration order fixes ordinal(): Pixel is 0 and Percent is 1.
     */
    Pixel,
    Percent
}
