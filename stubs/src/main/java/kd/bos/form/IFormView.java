// Stand-in for the platform class kd.bos.form.IFormView: an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    /** The control of that key, or null. */
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void download(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void showLoading(LocaleString text);

    void showProgressLoading(LocaleString text, int progress);

    void hideLoading();

    void returnDataToParent(Object data);

    void close();
}
