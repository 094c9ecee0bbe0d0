// Stand-in for the platform class kd.bos.form.control.events.ProgressEvent: one tick of a progress bar (source: the bar).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    public ProgressEvent(Object source) {
        super(source);
    }
}
