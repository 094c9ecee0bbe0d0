// Stand-in for the platform class kd.bos.form.FormShowParameter: which form to show and with what parameters.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String serviceAppId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    /** "formId" names the form; every other entry (e.g. "pkId") becomes a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> para) {
        FormShowParameter p = new FormShowParameter();
        para.forEach((k, v) -> {
            if ("formId".equals(k)) {
                p.setFormId(v == null ? null : v.toString());
            } else {
                p.setCustomParam(k, v);
            }
        });
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
