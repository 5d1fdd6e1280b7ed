// Bridge, not the library: the fragment transaction under the short name GalleryActivity calls.
package android.support.v4.b;

import android.support.v4.app.FragmentTransaction;

public class w {
    private final FragmentTransaction transaction;

    public w(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** replace */
    public w a(int containerViewId, m fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    /** addToBackStack */
    public w a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** commit */
    public int a() {
        return transaction.commit();
    }
}
