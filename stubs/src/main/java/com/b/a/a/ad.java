// Stand-in for the analytics service's share event (not served).
package com.b.a.a;

public class ad {
    @Override
    public String toString() {
        return "share";
    }
}
