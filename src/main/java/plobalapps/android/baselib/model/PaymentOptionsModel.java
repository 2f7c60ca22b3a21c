/*
 * Holds a payment option's id, name and label; with no setters or constructor here, the fields
 * stay null unless deserialization fills them.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/** A payment option the shop offers. */
public class PaymentOptionsModel implements Serializable {
    private String id;
    private String name;
    private String label;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}
