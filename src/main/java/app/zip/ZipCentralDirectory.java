package app.zip;

import app.info.SigningBlockInfo;
import util.Pair;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Only static members, so it is never instantiated.
 */
public abstract class ZipCentralDirectory {

    /**
     * Not an IOException, so callers can tell a malformed archive from a failed read.
     */
    public static class ZipFormatException extends Exception {
        public ZipFormatException(String message) {
            super(message);
        }
    }

    /**
     * Returns the EOCD record as a little-endian buffer with its offset in the file.
     */
    public static Pair<ByteBuffer, Long> locateEocd(RandomAccessFile f) throws IOException, ZipFormatException {
        Pair<ByteBuffer, Long> eocd = ZipEocdReader.findEocd(f);
        if (eocd == null) {
            throw new ZipFormatException("ZIP End of Central Directory record not found");
        }
        return eocd;
    }

    public static Pair<ByteBuffer, Long> read(RandomAccessFile f) throws IOException, ZipFormatException {
        return locateEocd(f);
    }

    /**
     * The central directory ends where the EOCD record starts, so its start is the EOCD offset
     * less its size.
     */
    public static long computeCentralDirOffset(ByteBuffer eocd, long eocdOffset) {
        return eocdOffset - ZipEocdReader.getCentralDirSize(eocd);
    }

    /**
     * Reads the APK Signing Block that ends right before the central directory and keeps the value
     * stored under id, as UTF-8 text; value stays null when no pair has that id.
     */
    public static SigningBlockInfo parseEntries(RandomAccessFile f, long centralDirOffset, int id) throws IOException, ZipFormatException {
        // Block layout: [8-byte size][id-value pairs][8-byte size]["APK Sig Block 42"]
        if (centralDirOffset < 32) {
            throw new ZipFormatException("APK too small for APK Signing Block");
        }
        ByteBuffer footer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        // The footer is the last 24 bytes before the central directory: the trailing size, then
        // the 16-byte magic.
        f.seek(centralDirOffset - 24);
        f.readFully(footer.array());
        // Footer bytes 8 to 23 are compared, read little-endian, with two fixed 8-byte values.
        if (footer.getLong(8) != 0x20676953204b5041L || footer.getLong(16) != 0x3234206b636f6c42L) {
            throw new ZipFormatException("No APK Signing Block before ZIP Central Directory");
        }
        long blockSize = footer.getLong(0);
        // The size counts everything after the leading size field, hence the extra 8. A size of
        // 4096 ending at 100000 starts at 95896.
        long blockStart = centralDirOffset - blockSize - 8;
        // Keeps the size within an int for the allocation below and large enough to hold the
        // footer.
        if (blockSize < 24 || blockStart < 0 || blockSize > Integer.MAX_VALUE) {
            throw new ZipFormatException("APK Signing Block size out of range: " + blockSize);
        }
        ByteBuffer block = ByteBuffer.allocate((int) blockSize + 8).order(ByteOrder.LITTLE_ENDIAN);
        f.seek(blockStart);
        f.readFully(block.array());
        // The leading size must equal the trailing one.
        if (block.getLong(0) != blockSize) {
            throw new ZipFormatException("APK Signing Block sizes in header and footer do not match");
        }

        SigningBlockInfo apkInfo = new SigningBlockInfo();
        block.position(8);
        // The limit leaves out the footer, so only the id-value pairs are walked.
        block.limit(block.capacity() - 24);
        while (block.remaining() >= 8) {
            long pairSize = block.getLong();
            // Each pair's length covers a 4-byte id plus its value. Below 4 it cannot hold the id.
            if (pairSize < 4 || pairSize > block.remaining()) {
                throw new ZipFormatException("APK Signing Block entry size out of range: " + pairSize);
            }
            int next = block.position() + (int) pairSize;
            if (block.getInt() == id) {
                byte[] value = new byte[(int) pairSize - 4];
                block.get(value);
                // A later pair with the same id overwrites an earlier one.
                apkInfo.value = new String(value, "UTF-8");
            }
            // Jumps by the pair length whether or not the value was read.
            block.position(next);
        }
        return apkInfo;
    }
}
