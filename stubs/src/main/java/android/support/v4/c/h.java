// Bridge, not the library: FileProvider under the short name the first commit calls.
package android.support.v4.c;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class h {
    /** getUriForFile */
    public static Uri a(Context context, String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
