// Stand-in for the platform class kd.bos.form.control.events.ClickListener: told before and on a control's click.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
