package dz.masjidi.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves update.apk from internal storage, read-only, through a content:// URI
 * so it can be handed to the package installer.
 */
public class ApkProvider extends ContentProvider {
    static final String AUTHORITY = "dz.masjidi.screen.apk";

    /** The content URI of the update APK. */
    static Uri uri() {
        return Uri.parse("content://" + AUTHORITY + "/update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any last path segment other than update.apk is refused, so no other file in the files
        // directory can be opened through this provider.
        if (!"update.apk".equals(uri.getLastPathSegment())) throw new FileNotFoundException();
        // The mode argument is ignored and the file is always opened read-only; if update.apk does
        // not exist, open throws FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(
                new File(getContext().getFilesDir(), "update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public Uri insert(Uri u, ContentValues v) {
        return null;
    }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) {
        return 0;
    }

    @Override
    public int delete(Uri u, String s, String[] a) {
        return 0;
    }
}
