// Stand-in for the platform class kd.bos.form.control.ProgressBar: once started, ticks onProgress until stopped (bounded), as the browser does.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    static final int MAX_TICKS = 3000;
    static final long TICK_MILLIS = 20;
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private volatile boolean running;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener l) {
        listeners.add(l);
    }

    /** Ticks every 20 ms on the calling thread until stop() (at most 3000 ticks). */
    public void start() {
        // Blocks the caller here; in the platform, start() returns at once and the browser drives
        // the ticks.
        running = true;
        for (int i = 0; running && i < MAX_TICKS; i++) {
            for (ProgresssListener l : listeners) {
                l.onProgress(new ProgressEvent(this));
            }
            if (running) {
                try {
                    Thread.sleep(TICK_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        running = false;
    }

    public void stop() {
        running = false;
    }
}
