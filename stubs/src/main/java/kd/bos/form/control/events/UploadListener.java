// Stand-in for the platform class kd.bos.form.control.events.UploadListener: told when a file is uploaded to a panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface UploadListener {
    default void upload(EventObject evt) {
    }
}
