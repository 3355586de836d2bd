/*
 * Describes one pending change: either an update carrying a value or a delete with no value.
 * Instances are built only through the two factory methods.
 */
package com.mi.drariro.kv;

public final class Operation {

    public static final int UPDATE = 0;

    public static final int DELETE = 1;

    private final Object data;


    private final int type;

    private Operation(Object data, int type) {
        this.data = data;
        this.type = type;
    }

    public static Operation createDeleteOperation() {
        // Delete operations always carry null data.
        return new Operation(null, DELETE);
    }

    public static Operation createUpdateOperation(Object data) {
        return new Operation(data, UPDATE);
    }

    public Object getData() {
        return data;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Only the type number is printed; the data value is left out.
        return "Operation{" +
                "type=" + type +
                '}';
    }
}
