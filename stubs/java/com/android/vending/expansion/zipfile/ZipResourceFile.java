/*
 * Stand-in for Google's APK expansion zip library, which no registry serves: the entries of one
 * or more zip files, read through commons-compress, handed out as descriptors over their bytes.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZipResourceFile {
    private final Map<String, File> entryFiles = new HashMap<String, File>();
    private final Map<String, long[]> entrySpans = new HashMap<String, long[]>();

    /** Later files replace the entries of earlier ones. Only stored entries can be played. */
    ZipResourceFile(List<File> zips) throws IOException {
        for (File zip : zips) {
            try (ZipFile zf = ZipFile.builder().setFile(zip).get()) {
                for (ZipArchiveEntry e : Collections.list(zf.getEntries())) {
                    if (e.isDirectory() || e.getMethod() != ZipArchiveEntry.STORED) continue;
                    entryFiles.put(e.getName(), zip);
                    entrySpans.put(e.getName(), new long[] {e.getDataOffset(), e.getSize()});
                }
            }
        }
    }

    /** Null when the entry is not there. */
    public AssetFileDescriptor getAssetFileDescriptor(String name) throws FileNotFoundException {
        File zip = entryFiles.get(name);
        if (zip == null) return null;
        long[] span = entrySpans.get(name);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY),
                span[0], span[1]);
    }
}
