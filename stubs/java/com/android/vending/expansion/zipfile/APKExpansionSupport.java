/*
 * Stand-in for Google's APK expansion zip library, which no registry serves: opens the app's
 * main and patch OBB files from its OBB folder as one ZipResourceFile.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * Versions of 0 or less are not looked for; null when none of the asked files exists. Patch
     * entries take the place of main entries of the same name.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        List<File> files = new ArrayList<File>();
        String pkg = ctx.getPackageName();
        if (mainVersion > 0) files.add(new File(ctx.getObbDir(), "main." + mainVersion + "." + pkg + ".obb"));
        if (patchVersion > 0) files.add(new File(ctx.getObbDir(), "patch." + patchVersion + "." + pkg + ".obb"));
        files.removeIf(f -> !f.isFile());
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
