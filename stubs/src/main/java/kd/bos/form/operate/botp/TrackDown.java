// Stand-in for the platform class kd.bos.form.operate.botp.TrackDown: the track-down operation: selected bill ids and a caption, shown in the track form.
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;

public class TrackDown extends FormOperate {
    public static final String TRACK_FORM = "botp_trackdown";

    public TrackDown() {
        super("trackdown");
    }

    /** On a list, the selected rows' primary keys; on a bill, its own id. */
    protected HashSet<Long> getSelectedBillIds() {
        HashSet<Long> ids = new HashSet<>();
        for (ListSelectedRow r : getListSelectedData()) {
            ids.add(((Number) r.getPrimaryKeyValue()).longValue());
        }
        Object id = getView().getModel().getValue("id");
        if (ids.isEmpty() && id instanceof Number) {
            ids.add(((Number) id).longValue());
        }
        return ids;
    }

    /** "name(number)" of the source bill; a missing number reads null. */
    protected String buildTrackFormCaption() {
        IDataModel model = getView().getModel();
        LocaleString name = model.getDataEntityType().getDisplayName();
        return (name == null ? null : name.getLocaleValue()) + "(" + model.getValue("billno") + ")";
    }

    /** Shows the track form with custom parameters "billIds" (sorted) and "caption". */
    @Override
    public void invokeOperation() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(TRACK_FORM);
        p.setCustomParam("billIds", new ArrayList<>(new TreeSet<>(getSelectedBillIds())));
        p.setCustomParam("caption", buildTrackFormCaption());
        getView().showForm(p);
    }
}
