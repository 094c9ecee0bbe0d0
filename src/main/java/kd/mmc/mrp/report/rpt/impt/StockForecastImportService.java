/*
 * Loads the plan's stored entries into a map keyed by material and supply org numbers, resolves
 * base data numbers to ids for rows that carry no stored entry id, and writes the parsed rows back
 * with batched SQL rather than by saving the entity. The sheet handle shared with the base import
 * holds the parsed rows, the column list and the error messages. The required columns must be set
 * on that handle before parsing starts. New entries and their sub-entries take their ids in turn
 * from one block generated before any row is written.
 */
package kd.mmc.mrp.report.rpt.impt;

import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.rpt.entity.BaseDataEntity;
import kd.mmc.mrp.rpt.entity.StockForeCastEntity;

/**
 * Imports supply plan rows into the plan {@code planId} of {@code mrp_rpt_decuments_datas}: rows
 * matching a stored entry (material and supply org) update its remark and values, the others are
 * inserted as new entries with one sub-entry per quantity column.
 */
public class StockForecastImportService extends ForcastImportService<StockForeCastEntity> {

    private static final String ENTITY_NAME = "mrp_rpt_decuments_datas";
    private static final String ENTRY_TABLE = "t_mrp_rpt_decuments_datas_entryentity";
    private static final String SUB_TABLE = "t_mrp_rpt_decuments_datas_subentryentity";
    /**
     * Columns the sheet handle checks as required; they are set again on each handleExcel call,
     * before the base parse.
     */
    private static final Set<String> MUST_INPUT_COLUMNS = Sets.newHashSet("material", "supplyorg");
    /**
     * Total column. It appears in the sheet but is never stored as a sub-entry, so it is left out
     * of the quantity columns.
     */
    private static final String SUMQTY = "sumqty";

    /**
     * Used only to name the plan in the error raised when the plan cannot be loaded.
     */
    private final String planNo;
    /**
     * Id of the plan header. It filters the load and becomes fid of every inserted entry.
     */
    private final long planId;

    public StockForecastImportService(AbstractFormPlugin formPlugin,
            ForecastSheetHandle<StockForeCastEntity> handler, String planNo, long planId) {
        super(formPlugin, handler);
        this.planNo = planNo;
        this.planId = planId;
    }

    @Override
    public void handleExcel(InputStream inputStream) throws Exception {
        // This must come before super.handleExcel, which reads the sheet through this same handle.
        getSheetHandler().setMustInputColumns(MUST_INPUT_COLUMNS);
        super.handleExcel(inputStream);
    }

    @Override
    public Map<StockForeCastEntity, StockForeCastEntity> seletReportData() {
        // Only the entry id and three base data references are loaded. Material and org give both
        // id and number, because StockForeCastEntity equality uses the numbers.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                "id,entryentity.id,entryentity.material,entryentity.supplyorg,entryentity.operator",
                new QFilter("id", "=", planId).toArray());
        if (plan == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s:未生成预测数据，不允许引入。",
                    "StockForecastImportService_0", "mmc-mrp-report"), planNo));
        }
        // The map is keyed by the row itself, and equality uses only the material and org numbers,
        // so a parsed row finds the stored row of the same pair. If two stored entries share a
        // pair, they keep one key and the later entry becomes the value.
        Map<StockForeCastEntity, StockForeCastEntity> dbDatas = new HashMap<>(16);
        for (DynamicObject entry : plan.getDynamicObjectCollection("entryentity")) {
            StockForeCastEntity data = new StockForeCastEntity();
            data.setId(entry.getLong("id"));
            DynamicObject material = entry.getDynamicObject("material");
            // A missing material leaves the number null. Because equals treats two null numbers as
            // equal, such entries match each other and any parsed row whose material number is
            // null.
            if (material != null) {
                data.setMaterialId(material.getLong("id"));
                data.setMaterialNo(material.getString("number"));
            }
            DynamicObject org = entry.getDynamicObject("supplyorg");
            if (org != null) {
                data.setOrgId(org.getLong("id"));
                data.setOrgNo(org.getString("number"));
            }
            DynamicObject operator = entry.getDynamicObject("operator");
            if (operator != null) {
                data.setOperatorId(operator.getLong("id"));
            }
            dbDatas.put(data, data);
        }
        return dbDatas;
    }

    @Override
    public void checkBaseData(StockForeCastEntity data, Map<String, Map<String, BaseDataEntity>> baseDatas) {
        // Matched rows keep the stored entry's ids.
        if (data.getId() != null && data.getId() != 0L) {
            return;
        }
        String materialNo = data.getMaterialNo();
        // A blank number raises no error here and leaves the id unset.
        if (StringUtils.isNotEmpty(materialNo)) {
            BaseDataEntity material = find(baseDatas, "bd_material", materialNo);
            if (material == null) {
                // The row still goes on to the org check, so one row can collect both messages.
                getSheetHandler().fillErrorMsg(data.getRow(), 1, String.format(ResManager.loadKDString(
                        "物料编码\"%s\"不存在或为不可用、非已审核状态。", "StockForecastImportService_1", "mmc-mrp-report"), materialNo));
            } else {
                // The id is cast to Long, so a record whose id has another type throws
                // ClassCastException.
                data.setMaterialId((Long) material.getId());
            }
        }
        String orgNo = data.getOrgNo();
        if (StringUtils.isNotEmpty(orgNo)) {
            BaseDataEntity org = find(baseDatas, "bos_org", orgNo);
            if (org == null) {
                getSheetHandler().fillErrorMsg(data.getRow(), 1, String.format(ResManager.loadKDString(
                        "供应组织编码\"%s\"不存在或为不可用、非已审核状态。", "StockForecastImportService_2", "mmc-mrp-report"), orgNo));
            } else {
                data.setOrgId((Long) org.getId());
            }
        }
    }

    /**
     * A missing lookup map or entity key is treated the same as an unknown number: the method
     * returns null.
     */
    private static BaseDataEntity find(Map<String, Map<String, BaseDataEntity>> baseDatas, String entity, String number) {
        Map<String, BaseDataEntity> records = baseDatas == null ? null : baseDatas.get(entity);
        return records == null ? null : records.get(number);
    }

    @Override
    public void saveOrUpdateData() {
        List<StockForeCastEntity> datas = getSheetHandler().getDatas();
        List<AbstractReportColumn> columns = getSheetHandler().getCloumns();
        // Quantity columns follow the fixed ones; the handle keeps their values in this order.
        List<ReportColumn> qtyColumns = new ArrayList<>();
        // values.get(i) is read below for qtyColumns.get(i). A row's dynamic values must therefore
        // follow the kept columns in the same order, with no sumqty value among them.
        for (int i = getSheetHandler().getFixCloumnsEndIndex() + 1; i < columns.size(); i++) {
            ReportColumn column = (ReportColumn) columns.get(i);
            if (!SUMQTY.equals(column.getFieldKey())) {
                qtyColumns.add(column);
            }
        }
        // Route of the entity's own database, so the raw SQL reaches the tables the entity is
        // stored in.
        DBRoute dbRoute = new DBRoute(EntityMetadataCache.getDataEntityType(ENTITY_NAME).getDBRouteKey());
        long userId = RequestContext.get().getCurrUserId();
        // One user and one timestamp stamp every entry updated or inserted by this import.
        Date time = new Date();

        List<Object[]> updateEntrys = new ArrayList<>();
        List<Object[]> updateSubEntrys = new ArrayList<>();
        List<Object[]> addEntrys = new ArrayList<>();
        List<Object[]> addSubEntrys = new ArrayList<>();
        // Rows with a null or zero id are new. Counting them first sizes the id block.
        int addSize = 0;
        for (StockForeCastEntity item : datas) {
            if (item.getId() == null || item.getId() == 0L) {
                addSize++;
            }
        }
        // Each new row needs one entry id plus one detail id per quantity column. For example, 3
        // new rows with 4 quantity columns draw 3 × 5 = 15 ids, used as entry, details 0 to 3,
        // next entry, and so on.
        long[] ids = ID.genLongIds(addSize * (qtyColumns.size() + 1));
        int idIndex = 0;
        for (StockForeCastEntity item : datas) {
            List<BigDecimal> values = item.getDynamicData();
            if (item.getId() != null && item.getId() != 0L) {
                // Parameter order follows the entry update statement: modifier, modify time,
                // remark, entry id.
                updateEntrys.add(new Object[] {userId, time, item.getRemark(), item.getId()});
                for (int i = 0; i < qtyColumns.size(); i++) {
                    // Sub-entries are matched by entry id and field key. A key with no stored
                    // sub-entry updates nothing and is not inserted.
                    updateSubEntrys.add(new Object[] {values.get(i), item.getId(), qtyColumns.get(i).getFieldKey()});
                }
            } else {
                long entryId = ids[idIndex++];
                // Column order of the entry insert. A null operator is written as 0, and every new
                // entry gets release status "A".
                addEntrys.add(new Object[] {planId, entryId, item.getMaterialId(), item.getOrgId(),
                        item.getOperatorId() == null ? 0L : item.getOperatorId(), "A", userId, time, item.getRemark()});
                for (int i = 0; i < qtyColumns.size(); i++) {
                    ReportColumn column = qtyColumns.get(i);
                    // fsequence is the column's position among the quantity columns, and the
                    // caption is stored in the current locale.
                    addSubEntrys.add(new Object[] {entryId, ids[idIndex++], column.getFieldKey(),
                            column.getCaption().getLocaleValue(), values.get(i), i});
                }
            }
        }
        // Updates run before inserts, and all four statements use the same route.
        executeSql("update " + ENTRY_TABLE + " set fmodifierfield = ?, fentry_modifytime = ?, fremark = ? where fentryid = ?",
                updateEntrys, dbRoute);
        executeSql("update " + SUB_TABLE + " set ffieldvalue = ? where fentryid = ? and ffieldkey = ?", updateSubEntrys, dbRoute);
        executeSql("insert into " + ENTRY_TABLE + " (fid, fentryid, fmaterial, fsupplyorg, foperator, freleasestatus,"
                + " fmodifierfield, fentry_modifytime, fremark) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", addEntrys, dbRoute);
        executeSql("insert into " + SUB_TABLE + " (fentryid, fdetailid, ffieldkey, ffieldcaption, ffieldvalue, fsequence)"
                + " values (?, ?, ?, ?, ?, ?)", addSubEntrys, dbRoute);
        // Reports how many entries were inserted and how many were updated.
        setCompleted(addSize, updateEntrys.size());
    }
}
