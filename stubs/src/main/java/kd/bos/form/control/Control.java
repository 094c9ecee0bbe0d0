// Stand-in for the platform class kd.bos.form.control.Control: a control of an open form, known by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Host: a user's click. beforeClick goes to every listener, then click unless one cancelled; returns whether it clicked. */
    public boolean click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : clickListeners) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        EventObject e = new EventObject(this);
        for (ClickListener l : clickListeners) {
            l.click(e);
        }
        return true;
    }
}
