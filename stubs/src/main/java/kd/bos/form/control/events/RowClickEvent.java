// Stand-in for the platform class kd.bos.form.control.events.RowClickEvent: a click on a grid row (-1: none).
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    /**
     * This stub has no getRow(), unlike the platform class.
     */
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }
}
