// Stand-in for the platform class kd.bos.form.operate.botp.TrackDown: the track-down operation: selected bill ids, a caption and their downstream links, shown in the track form.
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TrackDown extends FormOperate {
    public static final String TRACK_FORM = "botp_trackdown";
    /** The link data: source bill id (sbillid) -> target bill (tbillentity, tbillid). */
    public static final String LINK_ENTITY = "botp_billlink";

    public TrackDown() {
        super("trackdown");
    }

    /** On a bill, its own id (the host has no list view; a report view's selection is its subclass's to read). */
    protected HashSet<Long> getSelectedBillIds() {
        HashSet<Long> ids = new HashSet<>();
        Object id = getView().getModel().getValue("id");
        if (id instanceof Number) {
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

    /**
     * Shows the track form with custom parameters "billIds" (sorted), "caption" and "targetBills": the bills linked
     * downstream from those ids in the link data (botp_billlink), target entity -> sorted ids.
     */
    @Override
    public void invokeOperation() {
        HashSet<Long> ids = getSelectedBillIds();
        Map<String, List<Long>> targets = new TreeMap<>();
        for (DynamicObject link : QueryServiceHelper.query(LINK_ENTITY, "tbillentity,tbillid",
                new QFilter[] {new QFilter("sbillid", "in", ids)}, "tbillentity,tbillid")) {
            targets.computeIfAbsent(link.getString("tbillentity"), k -> new ArrayList<>()).add(link.getLong("tbillid"));
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(TRACK_FORM);
        p.setCustomParam("billIds", new ArrayList<>(new TreeSet<>(ids)));
        p.setCustomParam("caption", buildTrackFormCaption());
        p.setCustomParam("targetBills", targets);
        getView().showForm(p);
    }
}
