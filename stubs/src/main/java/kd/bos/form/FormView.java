// Stand-in for the platform class kd.bos.form.FormView: the form view runtime; opens a form from its metadata, runs its plug-ins, records what it shows.
package kd.bos.form;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;

/**
 * A plain form view (see kd.bos.report.ReportViewHost for how to open one). Controls: one per header field
 * (BasedataEdit for basedata/mulbasedata), one per entry, and those of the metadata's "controls" object
 * ({"key": "reportlist"|"reportfilter"|"attachmentpanel"|"progressbar"|"button"|..., or {"type": ..., "pkField": ...}}).
 */
public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private final IFormView parentView;
    private final List<AbstractFormPlugin> plugins;
    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final List<String> tips = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final List<FormShowParameter> shownForms = new CopyOnWriteArrayList<>();
    private final List<String> downloads = new CopyOnWriteArrayList<>();
    private final Set<String> hidden = new HashSet<>();
    private final Set<String> disabled = new HashSet<>();
    private volatile String loading;
    private Object returnedData;
    private boolean closed;

    public FormView(FormShowParameter showParameter, IFormView parentView, AbstractFormPlugin... plugins) {
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.plugins = Arrays.asList(plugins);
        String formId = showParameter.getFormId();
        this.model = new AbstractFormDataModel(formId) { };
        model.setChangeListener(e -> this.plugins.forEach(p -> p.propertyChanged(e)));
        model.getValues().keySet().forEach(k -> {
            String t = model.getFieldType(k);
            boolean multi = t.startsWith("mulbasedata:");
            addControl(multi || t.startsWith("basedata:") ? new BasedataEdit(k, t.substring(t.indexOf(':') + 1), multi) : new Control(k));
        });
        JsonNode meta = EntityMetadataCache.getMetadataJson(formId);
        if (meta != null) {
            meta.path("entries").fieldNames().forEachRemaining(k -> addControl(new Control(k)));
            meta.path("controls").fields().forEachRemaining(c -> {
                JsonNode v = c.getValue();
                addControl(createControl(c.getKey(), v.isTextual() ? v.asText() : v.path("type").asText(), v, meta));
            });
        }
    }

    private static Control createControl(String key, String type, JsonNode def, JsonNode meta) {
        switch (type) {
            case "reportlist":
                return new ReportList(key, meta.path("columns"), def.path("pkField").asText("id"));
            case "reportfilter":
                return new ReportFilter(key);
            case "attachmentpanel":
                return new AttachmentPanel(key);
            case "progressbar":
                return new ProgressBar(key);
            default:
                return new Control(key);
        }
    }

    protected void addControl(Control c) {
        c.setView(this);
        controls.put(c.getKey(), c);
    }

    protected boolean hasControl(String key) {
        return controls.containsKey(key);
    }

    /** Host: attaches the view to every plug-in and fires registerListener, afterCreateNewData, beforeBindData, afterBindData. */
    public FormView open() {
        plugins.forEach(p -> p.setView(this));
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        plugins.forEach(p -> p.afterCreateNewData(e));
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        return this;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Host: a user runs operation operateKey (a plain operation). */
    public boolean invokeOperation(String operateKey) {
        return invokeOperation(new FormOperate(operateKey));
    }

    /** Host: runs op: beforeDoOperation on every plug-in; unless cancelled, op's own work, then afterDoOperation. */
    public boolean invokeOperation(FormOperate op) {
        op.setView(this);
        if (op.getListSelectedData().isEmpty()) {
            op.setListSelectedData(getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        op.invokeOperation();
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, op.getOperateKey());
        plugins.forEach(p -> p.afterDoOperation(after));
        return true;
    }

    /** The rows an operation runs on; a plain form has none. */
    protected ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public synchronized void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            if (visible) {
                hidden.remove(k);
            } else {
                hidden.add(k);
            }
        }
    }

    @Override
    public synchronized void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            if (enable) {
                disabled.remove(k);
            } else {
                disabled.add(k);
            }
        }
    }

    /**
     * The body is empty, so nothing is refreshed; in the platform this call sends the control's
     * current model value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void showLoading(LocaleString text) {
        // Only the text is stored for getLoading; the platform shows a loading mask over the page
        // in the client.
        loading = text == null ? "" : text.getLocaleValue();
    }

    @Override
    public void showProgressLoading(LocaleString text, int progress) {
        loading = (text == null ? "" : text.getLocaleValue()) + " " + progress + "%";
    }

    @Override
    public void hideLoading() {
        loading = null;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Tip notifications shown so far, in order. */
    public List<String> getTips() {
        return Collections.unmodifiableList(tips);
    }

    /** Error notifications shown so far, in order. */
    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    /** Forms this view asked to show, in order. */
    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    /** URLs this view offered for download, in order. */
    public List<String> getDownloads() {
        return Collections.unmodifiableList(downloads);
    }

    public synchronized boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    public synchronized boolean isEnabled(String key) {
        return !disabled.contains(key);
    }

    /** The loading text shown now, or null. */
    public String getLoading() {
        return loading;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }
}
