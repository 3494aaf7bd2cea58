/*
 * Opens an APK read-only, finds its ZIP end-of-central-directory record and rejects ZIP64
 * archives. It then passes the central directory offset and a member id to parseEntries, whose
 * SigningBlockInfo it returns. Failures are stored in the result's error field instead of being
 * thrown, and the file is closed on every path.
 */
package apk;

import app.info.SigningBlockInfo;
import app.zip.ZipCentralDirectory.ZipFormatException;
import util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import static app.zip.ZipCentralDirectory.computeCentralDirOffset;
import static app.zip.ZipCentralDirectory.locateEocd;
import static app.zip.ZipCentralDirectory.parseEntries;
import static app.zip.ZipEocdReader.hasZip64Locator;

public class ApkInfoReader {

    /**
     * Delegates to the overload below with a fixed default member id.
     */
    public static SigningBlockInfo readApkInfo(File apkFile, String pkgName) {
        // default entry id
        return readApkInfo(apkFile, -2012129793, pkgName);
    }

    public static SigningBlockInfo readApkInfo(File apkFile, int member, String pkgName) {
        SigningBlockInfo apkInfo = new SigningBlockInfo();
        apkInfo.packageName = pkgName;

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(apkFile, "r");
            Pair<ByteBuffer, Long> pair = locateEocd(raf);
            ByteBuffer eocd = pair.getFirst();
            long eocdOffset = pair.getSecond();
            if (hasZip64Locator(raf, eocdOffset)) {
                throw new ZipFormatException("ZIP64 APK not supported");
            }
            long cdOffset = computeCentralDirOffset(eocd, eocdOffset);
            apkInfo = parseEntries(raf, cdOffset, member);
            // parseEntries returns a new object, so the package name set above has to be copied
            // onto it again.
            apkInfo.packageName = pkgName;
            // In the ZIP EOCD layout, byte 16 of the record holds the central directory offset, so
            // this is the file position of that field.
            apkInfo.endOffset = pair.getSecond() + 16;   //end偏移
        } catch (IOException e) {
            e.printStackTrace();
            // If the failure came before parseEntries returned, the result is the initial object,
            // with only packageName and error set.
            apkInfo.error = e;
        } catch (ZipFormatException e) {
            e.printStackTrace();
            apkInfo.error = e;
        } finally {
            if (raf != null)
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return apkInfo;
    }
}
