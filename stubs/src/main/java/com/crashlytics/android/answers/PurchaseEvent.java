// Stand-in for the analytics service's purchase event (not served): holds what it is given for the log line.
package com.crashlytics.android.answers;

public class PurchaseEvent {
    private String name;
    private String type;
    private String id;
    private Boolean success;

    /** Item name. */
    public PurchaseEvent putItemName(String name) {
        this.name = name;
        return this;
    }

    /** Item type. */
    public PurchaseEvent putItemType(String type) {
        this.type = type;
        return this;
    }

    /** Item id. */
    public PurchaseEvent putItemId(String id) {
        this.id = id;
        return this;
    }

    /** Whether the purchase succeeded. */
    public PurchaseEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "purchase name=" + name + " type=" + type + " id=" + id + " success=" + success;
    }
}
