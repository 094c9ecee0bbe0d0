// Stand-in for the platform class kd.bos.form.control.events.ProgresssListener: told on every progress bar tick.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
