// Bridge, not the library: the support ExifInterface under the short name the first commit calls.
package android.support.b;

import android.support.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class a_2 extends ExifInterface {

    public a_2(String filename) throws IOException {
        super(filename);
    }

    public a_2(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    /** getAttribute */
    public String a(String tag) {
        return getAttribute(tag);
    }

    /** getAttributeInt */
    public int a(String tag, int defaultValue) {
        return getAttributeInt(tag, defaultValue);
    }
}
