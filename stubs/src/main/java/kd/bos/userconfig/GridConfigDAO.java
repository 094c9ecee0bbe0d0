// Stand-in for the platform class kd.bos.userconfig.GridConfigDAO: the current user's saved column layout of a list, read from bos_gridconfig.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GridConfigDAO {
    /** The saved columns of that list on that form, in their saved order; empty when nothing is saved. */
    public List<GridConfigurationRow> getGridConfig(String formId, String gridKey) {
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("bos_gridconfig", "seq,fieldkey,fieldname,hide",
                new QFilter[] {new QFilter("formid", "=", formId), new QFilter("gridkey", "=", gridKey),
                        new QFilter("userid", "=", RequestContext.get().getCurrUserId())}));
        rows.sort(Comparator.comparingInt(r -> r.getInt("seq")));
        List<GridConfigurationRow> result = new ArrayList<>(rows.size());
        for (DynamicObject r : rows) {
            result.add(new GridConfigurationRow(r.getString("fieldkey"), new LocaleString(r.getString("fieldname")), r.getBoolean("hide")));
        }
        return result;
    }
}
