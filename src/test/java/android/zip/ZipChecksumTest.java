/*
 * Checks ZipChecksum.computeZipCrc against zips built in a temporary folder. The expected value is
 * a CRC32 over exactly the central directory, found through the end record. A ZipException is
 * expected for a file too short to hold an end record and for one with no end-record signature.
 */
package android.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipChecksumTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void crcCoversTheCentralDirectory() throws IOException {
    File zip = folder.newFile("a.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (String name : new String[] {"a.txt", "b/c.txt"}) {
        out.putNextEntry(new ZipEntry(name));
        out.write(name.getBytes("UTF-8"));
        out.closeEntry();
      }
    }
    byte[] bytes = Files.readAllBytes(zip.toPath());
    // Without a comment, the end record is the last 22 bytes: size at 12, offset at 16.
    ByteBuffer end = ByteBuffer.wrap(bytes, bytes.length - 22, 22).slice().order(ByteOrder.LITTLE_ENDIAN);
    CRC32 crc = new CRC32();
    // The central directory starts at the offset stored at 16 and runs for the size stored at 12,
    // so the CRC leaves out the entries' data.
    crc.update(bytes, end.getInt(16), end.getInt(12));
    assertEquals(crc.getValue(), ZipChecksum.computeZipCrc(zip));
  }

  @Test
  public void shortFileOrMissingSignatureIsNoZip() throws IOException {
    File tiny = folder.newFile("tiny.zip");
    // 21 bytes is one short of the 22-byte end record.
    Files.write(tiny.toPath(), new byte[21]);
    assertThrows(ZipException.class, () -> ZipChecksum.computeZipCrc(tiny));
    File plain = folder.newFile("plain.zip");
    // 100 zero bytes are long enough but hold no signature.
    Files.write(plain.toPath(), new byte[100]);
    assertThrows(ZipException.class, () -> ZipChecksum.computeZipCrc(plain));
  }
}
