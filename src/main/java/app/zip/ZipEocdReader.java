/*
 * Finds a ZIP archive's end-of-central-directory record by scanning backward from the end of the
 * file, then reads the central directory's size and offset from it. findEocd first tries a record
 * with no comment, then widens the search to the largest possible comment. The buffer it returns
 * starts at the record and is little-endian, the byte order the field readers check for.
 */
package app.zip;

import util.Pair;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ZipEocdReader {
    public static long getUnsignedInt(ByteBuffer buffer, int offset) {
        // Masking stops sign extension, e.g. a stored 0xFFFFFFFF reads as 4294967295 rather than
        // -1.
        return buffer.getInt(offset) & 0xffffffffL;
    }

    public static int getUnsignedShort(ByteBuffer buffer, int offset) {
        return buffer.getShort(offset) & 0xffff;
    }

    // The ZIP64 EOCD locator, when present, sits directly before the EOCD record.
    public static final boolean hasZip64Locator(RandomAccessFile f, long eocdOffset) throws IOException {
        // The locator is 20 bytes long, so none fits before an EOCD record under 20 bytes in.
        if ((eocdOffset - 20) < 0) {
            return false;
        }

        // Moves the file pointer, so any later reads from f must seek first.
        f.seek(eocdOffset - 20);

        return f.readInt() == 0x504b0607;
    }

    public static Pair<ByteBuffer, Long> findEocd(RandomAccessFile f) throws IOException {
        // 22 bytes is the record's size without a comment, so a shorter file cannot hold one.
        if (f.length() < 22) {
            return null; 
        }

        // Assume the EOCD has no comment at the end (very likely), and immediately attempt to read
        // and validate the EOCD structure.
        Pair<ByteBuffer, Long> eocdAndOffsetInFile = findEocdWithComment(f, 0);
        if (eocdAndOffsetInFile != null) {
            return eocdAndOffsetInFile;
        }

        // EOCD has a comment, or is not a valid EOCD.
        return findEocdWithComment(f, 65535);
    }

    public static Pair<ByteBuffer, Long> findEocdWithComment(
            RandomAccessFile f,
            int maxCommentSize
    ) throws IOException {
        // 65535 is the largest value the 16-bit comment-length field can hold.
        if ((maxCommentSize < 0) || (maxCommentSize > 65535)) {
            throw new IllegalArgumentException("maxCommentSize: " + maxCommentSize);
        }
        long fileSize = f.length();
        if (fileSize < 22) {
            return null; 
        }
        // Reads the 22-byte record plus up to maxCommentSize bytes before it, capped by file size.
        // For a 100-byte file and 65535, all 100 bytes are read from offset 0.
        ByteBuffer buffer = ByteBuffer.allocate(
                (int) Math.min(maxCommentSize, fileSize - 22)
                        + 22
        );
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        long bufferPositionInFile = fileSize - buffer.capacity();

        f.seek(bufferPositionInFile);
        f.readFully(buffer.array(), buffer.arrayOffset(), buffer.capacity());
        int eocdOffsetInBuffer = findEocdOffset(buffer);

        if (eocdOffsetInBuffer == -1) {
            return null;
        }

        ((Buffer) buffer).position(eocdOffsetInBuffer);
        // The slice starts at the record so field offsets count from zero, but a slice is
        // big-endian, so the order is set again.
        ByteBuffer eocd = buffer.slice();
        eocd.order(ByteOrder.LITTLE_ENDIAN);

        // The file offset is the buffer's start plus the record's place in it: a 1000-byte file
        // read with a 22-byte buffer finds the record at 978.
        return Pair.of(eocd, bufferPositionInFile + eocdOffsetInBuffer);
    }

    public static void checkLittleEndian(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }

    public static int findEocdOffset(ByteBuffer archive) {
        checkLittleEndian(archive);

        if (archive.capacity() < 22) {
            return -1; 
        }

        int start = archive.capacity() - 22;
        int maximumCommentLength = Math.min(start, 65535);

        // Steps back one byte per candidate comment length i. A candidate counts only if its
        // signature matches and its comment-length field equals i, so the comment ends exactly at
        // the end of the buffer; this rejects signature bytes that merely appear inside a comment.
        for (int i = 0; i <= maximumCommentLength; i++) {
            int eocdOffset = start - i;
            int eocdSignature = archive.getInt(eocdOffset);

            if (eocdSignature == 101010256) {
                // 4+2+2+2+2+4+4 puts the comment-length field 20 bytes into the record.
                int commentLength = getUnsignedShort(archive, eocdOffset + 4 + 2 + 2 + 2 + 2 + 4 + 4);

                if (commentLength == i) {
                    return eocdOffset;
                }
            }
        }

        return -1;
    }

    public static long getCentralDirOffset(ByteBuffer eocdBlock) {
        checkLittleEndian(eocdBlock);

        // Offsets count from the current position, which is 0 for a buffer from findEocd.
        int eocdOffset = eocdBlock.position();

        // The central directory offset is read 16 bytes into the record, after the size field at
        // 12.
        return getUnsignedInt(eocdBlock, eocdOffset + 4 + 2 + 2 + 2 + 2 + 4);
    }

    public static long getCentralDirSize(ByteBuffer eocdBlock) {
        checkLittleEndian(eocdBlock);

        int eocdOffset = eocdBlock.position();

        return getUnsignedInt(eocdBlock, eocdOffset + 4 + 2 + 2 + 2 + 2);
    }
}
