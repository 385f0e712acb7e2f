package com.bellebex.salmos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the one verified update APK to the Android installer as
 * content://com.bellebex.salmos.updates/package.apk. Not exported: the installer reads it only
 * through the URI grant UpdateManager adds to the install intent.
 */
public class UpdateApkProvider extends ContentProvider {
    /**
     * Lives beside download.part in the same cache folder, so UpdateManager's move is a rename.
     */
    static File apk(Context context) {
        return new File(context.getCacheDir(), "salmos-updates/package.apk");
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    /**
     * Only package.apk is served, and only for reading, so no caller can overwrite the verified
     * file or reach anything else in the cache.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"/package.apk".equals(uri.getPath()))
            throw new FileNotFoundException("Arquivo não disponível.");
        if (!"r".equals(mode)) throw new SecurityException("Somente leitura.");
        return ParcelFileDescriptor.open(apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
