package util;

/**
 * The array is public and mutable, so a change to it alters every matchesMagic check.
 */
public class MagicConstants {
  /**
   * Magic bytes expected at the very end of the file, right after the comment length.
   */
  public static final byte[] MAGIC_BYTES = new byte[]{
      0x76, 0x69, 0x76, 0x6f, 0x68, 0x6f, 0x6e, 0x67
  };
}
