// Stand-in for the platform class kd.bos.form.control.events.RowClickEventListener: told when a grid row is clicked.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
