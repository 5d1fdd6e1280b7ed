// Stand-in for the analytics service's purchase event (not served): holds what it is given for the log line.
package com.b.a.a;

public class r {
    private String name;
    private String type;
    private String id;
    private Boolean success;

    /** Item name. */
    public r b(String name) {
        this.name = name;
        return this;
    }

    /** Item type. */
    public r c(String type) {
        this.type = type;
        return this;
    }

    /** Item id. */
    public r a(String id) {
        this.id = id;
        return this;
    }

    /** Whether the purchase succeeded. */
    public r a(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "purchase name=" + name + " type=" + type + " id=" + id + " success=" + success;
    }
}
