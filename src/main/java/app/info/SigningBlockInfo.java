package app.info;

/**
 * ZipCentralDirectory.parseEntries fills only value; the other fields stay at their defaults.
 */
public class SigningBlockInfo {
    public String packageName;
    public long endOffset;
    public Exception error;
    /**
     * The value stored under the looked-up id in the APK Signing Block, or null.
     */
    public String value;
}
