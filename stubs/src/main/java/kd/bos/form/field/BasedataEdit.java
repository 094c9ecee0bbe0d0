// Stand-in for the platform class kd.bos.form.field.BasedataEdit: the edit of a (multi-)base data field with its F7 picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final String baseEntityId;
    private final boolean multi;
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public BasedataEdit(String key, String baseEntityId, boolean multi) {
        super(key);
        this.baseEntityId = baseEntityId;
        this.multi = multi;
    }

    public String getFieldKey() {
        return getKey();
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        beforeListeners.add(l);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener l) {
        afterListeners.add(l);
    }

    /** Host: the user opens the picker. Every beforeF7Select gets a list of the base entity (formId bos_listf7); read the event after. */
    public BeforeF7SelectEvent openF7() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(baseEntityId);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p);
        for (BeforeF7SelectListener l : beforeListeners) {
            l.beforeF7Select(e);
        }
        return e;
    }

    /** Host: the user opens the picker and picks rows by id: unless cancelled, the model takes them (the first one for a single field) and afterF7Select runs. */
    public boolean selectF7(Object... pks) {
        if (openF7().isCancel()) {
            return false;
        }
        getView().getModel().setValue(getKey(), multi ? Arrays.asList(pks) : pks.length == 0 ? null : pks[0]);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        AfterF7SelectEvent e = new AfterF7SelectEvent(this, rows);
        for (AfterF7SelectListener l : afterListeners) {
            l.afterF7Select(e);
        }
        return true;
    }
}
