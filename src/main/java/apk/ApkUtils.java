/*
 * Reads facts about an APK file: whether it has signature entries, where its ZIP end record lies,
 * and a text block appended at the very end of the ZIP comment. parseApkInfo drives the main path:
 * readCentralDirectory locates the end record and rejects ZIP64, then the file's last bytes are
 * matched against MagicConstants.MAGIC_BYTES. On a match, a little-endian length and the UTF-8
 * text before it are read. Failures are stored in the returned ApkInfo instead of being thrown.
 */
package apk;

import app.apk.ApkInfo;
import app.zip.ZipCentralDirectory;
import app.zip.ZipEocdReader;
import util.MagicConstants;
import util.Pair;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ApkUtils {

    /**
     * Returns true only when META-INF/MANIFEST.MF exists and at least one entry name ends in ".SF"
     * (case-sensitive, in any directory). It checks that the entries are present and reads no
     * signature data. Any IOException, such as a file that is not a ZIP, yields false.
     */
    public static boolean isSigned(File path){

        JarFile jarFile = null;
        boolean find=false;
        JarEntry manifestEntry=null,sfEntry=null;
        try {
            jarFile = new JarFile(path);
            manifestEntry = jarFile.getJarEntry("META-INF/MANIFEST.MF");

            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.endsWith(".SF")) {
                    sfEntry=jarFile.getJarEntry(name);
                    break;
                }
            }

            if (manifestEntry!=null&&sfEntry!=null)
                find=true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return find;
    }

    /**
     * Reads the ZIP end of central directory record together with its offset.
     * Returns null if the file does not exist; ZIP64 archives are rejected.
     */
    public static Pair<ByteBuffer, Long> readCentralDirectory(File f) throws ZipCentralDirectory.ZipFormatException, IOException {

        if (f==null||!f.exists()||!f.isFile())
            return null;

        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(f, "r");
            Pair<ByteBuffer, Long> result = ZipCentralDirectory.read(raf);
            long offset = result.getSecond();

            // Make sure this is not a ZIP64 archive
            if (ZipEocdReader.hasZip64Locator(raf, offset)) {
                throw new ZipCentralDirectory.ZipFormatException("ZIP64 APK not supported");
            }

            return result;
        }

        finally {
            // Closing in finally releases the handle whether read succeeds or throws; the format
            // exceptions still propagate to the caller.
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares byte by byte. An array of any other length, including an empty one, does not match,
     * and a null array throws NullPointerException.
     */
    public static boolean matchesMagic(byte[] lastEightBytes) {
        if (lastEightBytes.length != MagicConstants.MAGIC_BYTES.length) {
            return false;
        }
        for (int i = 0; i < MagicConstants.MAGIC_BYTES.length; i++) {
            if (lastEightBytes[i] != MagicConstants.MAGIC_BYTES[i]) {
                return false;
            }
        }
        return true;
    }

    public static ApkInfo parseApkInfo(File apkFile, String name){
    ApkInfo apkInfo = new ApkInfo();
    apkInfo.name = name;
    RandomAccessFile raf = null;
    try {

        Pair<ByteBuffer, Long> eocdPair  =readCentralDirectory(apkFile);
        if (eocdPair==null)
            return apkInfo;

        // The offset from readCentralDirectory plus 20 is where the standard ZIP end record keeps
        // its two-byte comment length.
        apkInfo.offset = eocdPair.getSecond()+20;

        ByteBuffer eocdbuff = eocdPair.getFirst();
        // Reads the ZIP comment length at byte 20 of the record buffer, in whatever byte order the
        // buffer was given.
        eocdbuff.position(20);
        short commentLength = eocdbuff.getShort();


        // The file is opened again here because readCentralDirectory closes its own handle before
        // returning.
        raf = new RandomAccessFile(apkFile, "r");
        long fileLen = raf.length();

        byte[] magicBytes = new byte[MagicConstants.MAGIC_BYTES.length];
        // Trailer layout, read from the end: the magic bytes, then a two-byte little-endian length
        // before them, then that many bytes of UTF-8 text before the length.
        raf.seek(fileLen - magicBytes.length);
        raf.readFully(magicBytes);

        if (matchesMagic(magicBytes)) {
            long sizeOffset = fileLen - magicBytes.length - 2;
            raf.seek(sizeOffset);
            // The length is a signed short, so values of 0x8000 and above come back negative and,
            // like zero, skip reading any text.
            short size = readLittleEndianShort(raf);
            if (size > 0) {
                long commentOffset = sizeOffset - size;
                raf.seek(commentOffset);
                byte[] commentBytes = new byte[size];
                raf.readFully(commentBytes);
                apkInfo.comment = new String(commentBytes, "UTF-8");

                // Example: commentLength 50 and a 30-byte comment give 50 - 30 - 2 - 8 = 10.
                apkInfo.commentStart= (short) (commentLength-size-2-magicBytes.length);

            }
        }

    } catch (ZipCentralDirectory.ZipFormatException e) {
        e.printStackTrace();
        // Exceptions are recorded on the result, so callers always get an ApkInfo with its name
        // set.
        apkInfo.exception= e;
    } catch (IOException e) {
        e.printStackTrace();
        apkInfo.exception= e;
    } finally {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    return apkInfo;
}


    /**
     * Takes the first byte as the low half and the second as the high half; masking with 0xFF
     * stops sign extension. Example: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1.
     */
    public static short readLittleEndianShort(DataInput in) throws IOException {
        byte b1 = in.readByte();
        byte b2 = in.readByte();
        return (short)((b1 & 0xFF) | ((b2 & 0xFF) << 8));
    }
}
