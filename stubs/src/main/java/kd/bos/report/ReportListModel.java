// Stand-in for the platform class kd.bos.report.ReportListModel: the rows and columns a report list shows.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportListModel {
    private List<DynamicObject> rows = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();

    public int getRowCount() {
        return rows.size();
    }

    public DynamicObject getRowData(int row) {
        return rows.get(row);
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /**
     * Host: shows ds (closed after; null = no rows) with these columns. Each row is a DynamicObject of type holding
     * every DataSet field and every leaf column; a column with an entity id gets its id loaded as the object,
     * a base data property column the property of its base data column's object.
     */
    public void load(DataSet ds, List<AbstractReportColumn> columns, DynamicObjectType type) {
        // the list shows a row number column "fseq" before the report's own columns
        ReportColumn seq = new ReportColumn();
        seq.setFieldKey("fseq");
        seq.setFieldType("integer");
        seq.setCaption(new LocaleString(""));
        columns = new ArrayList<>(columns);
        columns.add(0, seq);
        List<ReportColumn> leaves = ReportList.leafColumns(columns);
        List<DynamicObject> list = new ArrayList<>();
        if (ds != null) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row r : ds) {
                DynamicObject o = new DynamicObject(type);
                for (ReportColumn c : leaves) {
                    o.set(c.getFieldKey(), null);
                }
                for (int i = 0; i < names.length; i++) {
                    o.set(names[i], r.get(i));
                }
                o.set("fseq", list.size() + 1);
                for (ReportColumn c : leaves) {
                    Object v = o.get(c.getFieldKey());
                    if (c.getEntityId() != null && v != null && !(v instanceof DynamicObject)) {
                        boolean zero = v instanceof Number && ((Number) v).longValue() == 0 || "".equals(v);
                        o.set(c.getFieldKey(), zero ? null : BusinessDataServiceHelper.loadSingle(v, c.getEntityId()));
                    }
                }
                for (ReportColumn c : leaves) {
                    if (c.getRefBasedataField() != null) {
                        Object ref = o.get(c.getRefBasedataField());
                        o.set(c.getFieldKey(), ref instanceof DynamicObject ? ((DynamicObject) ref).get(c.getDisplayProp()) : null);
                    }
                }
                list.add(o);
            }
            ds.close();
        }
        this.rows = list;
        this.columns = columns;
    }
}
