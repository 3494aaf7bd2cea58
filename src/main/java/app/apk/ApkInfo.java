/*
 * A plain holder of a name, an offset, a comment and an exception.
 */
package app.apk;

public class ApkInfo {
    public String name;
    public long offset;
    public String comment;
    public short commentStart;
    public Exception exception;
}
