// Stand-in for the platform class kd.bos.form.operate.FormOperate: an operation run on a form, with the rows selected there.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private IFormView view;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public FormOperate() {
    }

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The operation's own work, between beforeDoOperation and afterDoOperation; a plain operation has none. */
    public void invokeOperation() {
    }
}
