/*
 * Serves asset files by URI. openAssetFile strips the leading slash from the URI path and opens
 * that asset's descriptor, turning any IOException into FileNotFoundException. Every type is
 * reported as image/jpeg, query gives null, and every write throws UnsupportedOperationException.
 */
package com.lorrador.uut190418.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only provider that lets other apps read the app's assets:
 * content://com.lorrador.uut190418.provider.FileAssetProvider/<asset path>.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true reports a successful start.
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The asset path is the URI's path without its leading slash
        String assetPath = uri.getPath().substring(1);
        try {
            // openFd needs the asset to be stored uncompressed in the package. A compressed or
            // missing asset throws, and either way the caller gets FileNotFoundException naming
            // the path.
            return getContext().getAssets().openFd(assetPath);
        } catch (IOException e) {
            throw new FileNotFoundException(assetPath);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The answer is fixed for every URI, whatever the file's real format.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows or metadata are served.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
