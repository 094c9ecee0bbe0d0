package kd.mmc.mrp.utils;

import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the supply/demand resource data of a data config model (mrp_resource_dataconfig).
 */
public class DataSourceUtil {

    private static final String CONFIG = "mrp_resource_dataconfig";
    private static final String MATERIAL = "entryentity.material";

    private DataSourceUtil() {
    }

    /**
     * Queries the model's source bill with each mapped source field named after its resource field
     * (for example "billentry.qty" as "entryentity.qty"), limited to the materials whose master id
     * is in masterIds. Resource fields the model does not map are absent from the result.
     */
    public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIds) {
        DynamicObjectCollection maps = QueryServiceHelper.query(CONFIG,
                "billfieldtransfer.srcbill srcbill,billfieldtransfer.fieldentry.resfield resfield,billfieldtransfer.fieldentry.srcfield srcfield",
                new QFilter[]{new QFilter("id", "=", modelId)});
        String srcBill = null;
        String materialField = null;
        StringJoiner select = new StringJoiner(",");
        for (DynamicObject map : maps) {
            String bill = map.getString("srcbill");
            // The first mapping's bill becomes the model's source bill.
            if (srcBill == null) {
                srcBill = bill;
            }
            String resField = map.getString("resfield");
            String srcField = map.getString("srcfield");
            // One source bill per model: mappings of another bill or left blank are not used.
            if (!srcBill.equals(bill) || resField == null || resField.isBlank() || srcField == null || srcField.isBlank()) {
                continue;
            }
            // Aliasing each source field as its resource field lets callers read resource names
            // whatever the bill is.
            select.add(srcField + " " + resField);
            if (MATERIAL.equals(resField)) {
                // Remembered so that materials can be limited through this field's masterid.
                materialField = srcField;
            }
        }
        // A model with no usable mapping cannot be queried at all, so it fails here.
        if (srcBill == null || select.length() == 0) {
            throw new IllegalStateException("resource data config " + modelId + " maps no source bill field");
        }
        // With no mapped material field, or null masterIds, the filter array holds null instead of
        // a material condition.
        QFilter materialFilter = materialField == null || masterIds == null ? null
                : new QFilter(materialField + ".masterid", "in", masterIds);
        return QueryServiceHelper.queryDataSet(DataSourceUtil.class.getName(), srcBill, select.toString(),
                new QFilter[]{materialFilter}, null);
    }
}
