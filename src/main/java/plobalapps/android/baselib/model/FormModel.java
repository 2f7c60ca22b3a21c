/*
 * A serializable holder for one form field's id, value and label; the label can be set but is not
 * read back through this class.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/** One field of a form: its id, label and value. */
public class FormModel implements Serializable {
    private String id;
    private String value;
    private String label;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
