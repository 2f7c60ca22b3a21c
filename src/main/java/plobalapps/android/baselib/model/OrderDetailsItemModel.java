/*
 * Holds one line of an order summary as a serializable bean with an id, a label, an amount and a
 * flag for whether the line adds to or takes from the total.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/** A row of the order summary; add is false for a deduction. */
public class OrderDetailsItemModel implements Serializable {
    private String id;
    private String name;
    private float amount;
    /**
     * Defaults to false when setAdd is never called, so a row built without it reads as a
     * deduction.
     */
    private boolean add;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getAmount() {
        return amount;
    }

    public boolean isAdd() {
        return add;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }
}
