/*
 * Writes main.<version>.com.galreto.ll7.obb into the given folder, one uncompressed zip entry per
 * map entry, replacing an older file of that name. ZipOutputStream requires a stored entry's size
 * and CRC before putNextEntry, hence the CRC32 per entry.
 */
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the app's main OBB file into its OBB folder: a zip of stored entries. */
public class ObbFile {
    public static void write(File obbDir, int version, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obbDir, "main." + version + ".com.galreto.ll7.obb")))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                CRC32 crc = new CRC32();
                crc.update(e.getValue());
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(e.getValue().length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(e.getValue());
            }
        }
    }
}
