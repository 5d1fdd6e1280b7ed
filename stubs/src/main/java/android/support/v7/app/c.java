// Bridge, not the library: AppCompatActivity under the short name the first commit calls.
package android.support.v7.app;

import android.support.v4.app.FragmentManager;
import android.support.v4.b.w;

public class c extends AppCompatActivity {

    /** The support fragment manager; its a() begins a transaction. */
    public Manager e() {
        return new Manager(getSupportFragmentManager());
    }

    public static class Manager {
        private final FragmentManager manager;

        Manager(FragmentManager manager) {
            this.manager = manager;
        }

        public w a() {
            return new w(manager.beginTransaction());
        }
    }
}
