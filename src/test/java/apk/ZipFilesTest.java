/*
 * Tests ApkUtils and ApkInfoReader against small jars built in memory and written to a temporary
 * folder. The helpers build the bytes: zip makes a jar, withComment appends a ZIP comment and
 * patches the end record's length field, trailer builds the channel trailer carried in that
 * comment, and withSigningBlock puts an APK Signing Block before the central directory and moves
 * the directory offset to match. isOpen checks through /proc/self/fd that a read leaves no
 * descriptor open.
 */
package apk;

import static org.junit.Assert.*;

import app.apk.ApkInfo;
import app.info.SigningBlockInfo;
import app.zip.ZipCentralDirectory;
import util.MagicConstants;
import util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A small jar holding the given entries, as bytes. */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private File write(byte[] data) throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** The zip with comment as its ZIP comment (the zip has none before). */
    private static byte[] withComment(byte[] zip, byte[] comment) {
        // Valid only for a zip without a comment: its end record is then the last 22 bytes, the
        // final two holding the comment length, so writing at zip.length - 2 sets it. For a
        // 100-byte zip and "hello" the result is 105 bytes with 5 at offset 98.
        ByteBuffer buf = ByteBuffer.allocate(zip.length + comment.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(zip).put(comment).putShort(zip.length - 2, (short) comment.length);
        return buf.array();
    }

    /** [prefix][channel][LE size][magic]: the trailer ApkUtils reads. */
    private static byte[] trailer(String prefix, String channel) {
        byte[] c = channel.getBytes(StandardCharsets.UTF_8);
        // Size is prefix, channel bytes, a 2-byte little-endian length and 8 bytes for
        // MAGIC_BYTES; the prefix is measured in chars, equal to its US-ASCII bytes only for
        // ASCII. With "xy" and the 7-byte UTF-8 channel "渠道A" the trailer is 2+7+2+8 = 19 bytes.
        return ByteBuffer.allocate(prefix.length() + c.length + 2 + 8).order(ByteOrder.LITTLE_ENDIAN)
                .put(prefix.getBytes(StandardCharsets.US_ASCII)).put(c).putShort((short) c.length)
                .put(MagicConstants.MAGIC_BYTES).array();
    }

    /** Whether a descriptor of this process still points at the file. */
    private static boolean isOpen(File f) throws Exception {
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor can close while the listing runs, and readSymbolicLink then
                    // throws, so that entry is skipped; toRealPath gives the file's resolved path,
                    // which is the form the descriptor links show.
                    if (Files.readSymbolicLink(fd).equals(f.toPath().toRealPath())) return true;
                } catch (IOException gone) {
                }
            }
        }
        return false;
    }

    @Test
    public void isSignedNeedsManifestAndSignatureFile() throws Exception {
        File signed = write(zip("META-INF/MANIFEST.MF", "META-INF/CERT.SF", "a.txt"));
        assertTrue(ApkUtils.isSigned(signed));
        assertFalse("the archive is closed again", isOpen(signed));
        assertFalse(ApkUtils.isSigned(write(zip("META-INF/MANIFEST.MF", "a.txt"))));
        assertFalse(ApkUtils.isSigned(write("not a jar".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void readCentralDirectoryFindsEndRecordOrRejects() throws Exception {
        byte[] zip = withComment(zip("a.txt"), "hello".getBytes(StandardCharsets.US_ASCII));
        Pair<ByteBuffer, Long> eocd = ApkUtils.readCentralDirectory(write(zip));
        // The end record starts 22 bytes plus the comment before the file end, so zip.length - 27
        // for "hello", and begins with the little-endian end-of-central-directory signature.
        assertEquals(zip.length - 22 - 5, (long) eocd.getSecond());
        assertEquals(0x06054b50, eocd.getFirst().getInt(0));

        // A missing file gives null, while an existing file without an end record throws
        // ZipFormatException.
        assertNull(ApkUtils.readCentralDirectory(new File(tmp.getRoot(), "missing.apk")));
        try {
            ApkUtils.readCentralDirectory(write(new byte[64]));
            fail();
        } catch (ZipCentralDirectory.ZipFormatException expected) {
        }
    }

    @Test
    public void parseApkInfoReadsTrailerComment() throws Exception {
        // A non-ASCII channel: commentStart must count its bytes, not its chars.
        byte[] zip = withComment(zip("a.txt"), trailer("xy", "渠道A"));
        File f = write(zip);
        ApkInfo info = ApkUtils.parseApkInfo(f, "game");
        assertNull(info.exception);
        assertEquals("game", info.name);
        assertEquals("渠道A", info.comment);
        int commentLength = zip.length - zip("a.txt").length;
        // offset is expected at the end record's comment-length field, 20 bytes into the record.
        assertEquals(zip.length - 22 - commentLength + 20, info.offset);
        assertEquals(2, info.commentStart);
    }

    @Test
    public void parseApkInfoWithoutTrailerHasNoComment() throws Exception {
        ApkInfo info = ApkUtils.parseApkInfo(write(zip("a.txt")), "game");
        assertNull(info.comment);
        assertNull(info.exception);

        info = ApkUtils.parseApkInfo(write(new byte[64]), "game");
        assertTrue(info.exception instanceof ZipCentralDirectory.ZipFormatException);
    }

    /** The zip with an APK Signing Block holding the given id-value pairs put before its central directory. */
    private static byte[] withSigningBlock(byte[] zip, int[] ids, String[] values) {
        ByteBuffer z = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // The central directory offset is read from the end record's field at offset 16, which
        // assumes the zip has no comment.
        int eocd = zip.length - 22, cd = z.getInt(eocd + 16);
        int pairs = 0;
        for (String v : values) {
            // Each pair costs an 8-byte length, a 4-byte id and the value: "sig" and "vivo_01"
            // give 15 + 19 = 34.
            pairs += 12 + v.getBytes(StandardCharsets.UTF_8).length;
        }
        ByteBuffer block = ByteBuffer.allocate(pairs + 32).order(ByteOrder.LITTLE_ENDIAN);
        // The block size excludes this first 8-byte field, so it is pairs plus the second size
        // field and the 16-byte magic, pairs + 24, while the buffer holds pairs + 32.
        block.putLong(pairs + 24);
        for (int i = 0; i < ids.length; i++) {
            byte[] v = values[i].getBytes(StandardCharsets.UTF_8);
            block.putLong(4 + v.length).putInt(ids[i]).put(v);
        }
        block.putLong(pairs + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(zip, 0, cd).put(block.array()).put(zip, cd, zip.length - cd);
        // Everything from the central directory on moves forward by the block's size, so the
        // shifted end record gets cd + block size at its field 16.
        return out.putInt(eocd + block.capacity() + 16, cd + block.capacity()).array();
    }

    @Test
    public void readApkInfoReadsSigningBlockValue() throws Exception {
        byte[] apk = withSigningBlock(zip("classes.dex"), new int[]{0x7109871a, 0x881155ff}, new String[]{"sig", "vivo_01"});
        File f = write(apk);
        SigningBlockInfo info = ApkInfoReader.readApkInfo(f, "com.seven.zdb.vivo");
        assertNull(info.error);
        assertEquals("vivo_01", info.value);
        assertEquals("com.seven.zdb.vivo", info.packageName);
        // endOffset is expected at the end record's central-directory-offset field, 16 bytes into
        // the record.
        assertEquals(apk.length - 22 + 16, info.endOffset);

        // With id 42, which no pair carries, the value is null and no error is set.
        info = ApkInfoReader.readApkInfo(f, 42, "com.seven.zdb.vivo");
        assertNull(info.error);
        assertNull(info.value);
    }

    @Test
    public void readApkInfoReportsMissingBlockAsFormatError() throws Exception {
        SigningBlockInfo info = ApkInfoReader.readApkInfo(write(zip("classes.dex")), "p");
        // A zip without a signing block is a format error, and packageName is still filled in.
        assertTrue(info.error instanceof ZipCentralDirectory.ZipFormatException);
        assertEquals("p", info.packageName);
        assertNull(info.value);

        info = ApkInfoReader.readApkInfo(new File(tmp.getRoot(), "missing.apk"), "p");
        // A missing file is reported through error as an IOException, not thrown.
        assertTrue(info.error instanceof java.io.IOException);
    }
}
