package android.zip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

/**
 * Computes the CRC32 of a zip file's central directory.
 */
final class ZipChecksum {

  /**
   * Location of the central directory, as read from the End Of Central
   * Directory record.
   */
  static class EndOfCentralDirectory {

    long centralDirectorySize;
    long centralDirectoryOffset;

    EndOfCentralDirectory() { }

  }

  /**
   * Compute the CRC checksum of the zip file's central directory.
   *
   * @param file the zip file
   * @return the crc value
   */
  static long computeZipCrc(final File file) throws IOException {

    final RandomAccessFile in = new RandomAccessFile(file, "r");
    try {

      final EndOfCentralDirectory eocd = findEndOfCentralDirectory(in);

      return computeCrc(in, eocd);

    } finally {
      in.close();
    }

  }

  /**
   * Finds and returns the central directory size and offset stored in
   * the file's end of central directory record.
   */
  static EndOfCentralDirectory findEndOfCentralDirectory(final RandomAccessFile in)
    throws IOException {

    //
    // Scan backwards from the end of the file, at most 64 KiB before the
    // last possible record position. Stop as soon as the signature is found.
    //
    long limit = in.length() - 22;
    // 22 bytes is the smallest End Of Central Directory record, one with an empty comment, so a
    // shorter file cannot hold one. A 100-byte file gives limit 78.
    if (limit < 0) {
      throw new ZipException("File too short to be a zip file: "
          + in.length());
    }

    // The record ends with a comment of at most 65535 bytes, so the signature starts no more than
    // 64 KiB before limit. For the 100-byte file, startLimit is clamped to 0 and every position is
    // tried.
    long startLimit = limit - (1 << 16);
    if (startLimit < 0) {
      startLimit = 0;
    }

    // readInt reads big-endian, but zip stores the signature little-endian, so the constant is
    // byte-swapped to compare with the raw int.
    final int eocdSig = Integer.reverseBytes(0x06054b50);

    for (long index = limit; index >= startLimit; --index) {

      in.seek(index);

      final int sig = in.readInt();
      if (sig == eocdSig) {

        in.skipBytes(2); // disk
        in.skipBytes(2); // disk with directory
        in.skipBytes(2); // entries_on_disk
        in.skipBytes(2); // entries

        final EndOfCentralDirectory eocd = new EndOfCentralDirectory();
        // Size and offset are unsigned 32-bit little-endian fields. The mask keeps values of 2^31
        // and above positive instead of sign-extending them.
        eocd.centralDirectorySize = Integer.reverseBytes(in.readInt())
          & 0xffffffffL;
        eocd.centralDirectoryOffset = Integer
          .reverseBytes(in.readInt()) & 0xffffffffL;
        return eocd;
      }
    }

    throw new ZipException("End Of Central Directory signature not found");
  }

  /**
   * Compute the CRC checksum of the central directory.
   *
   * @param in the zip file
   * @param eocd the location of the central directory
   */
  static long computeCrc(final RandomAccessFile in, final EndOfCentralDirectory eocd) 
  throws IOException {

    final CRC32 crc = new CRC32();

    // bytes remaining to crc
    long remaining = eocd.centralDirectorySize;

    // seek to start of central directory
    in.seek(eocd.centralDirectoryOffset);

    final byte[] buffer = new byte[0x4000];
    // read may return fewer bytes than asked, so remaining counts down across reads. A size of 0
    // asks for 0 bytes and breaks at once. If the file ends first, -1 stops the loop and the CRC
    // covers only the bytes read.
    int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));

    while (n != -1) {
      crc.update(buffer, 0, n);
      remaining -= n;
      if (remaining == 0) {
        break;
      }
      n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
    }

    return crc.getValue();
  }

}
