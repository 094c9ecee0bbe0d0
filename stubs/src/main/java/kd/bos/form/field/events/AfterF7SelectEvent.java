// Stand-in for the platform class kd.bos.form.field.events.AfterF7SelectEvent: the rows picked in a base data picker.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection rows;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }

    /** The first picked row, or null. */
    public ListSelectedRow getListSelectedRow() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
