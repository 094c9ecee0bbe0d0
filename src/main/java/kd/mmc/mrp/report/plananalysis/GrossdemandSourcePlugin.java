/*
 * Handles the filter panel of the gross-demand source report. On a new page it preselects the most
 * recently started plan run that passes four status checks, and the plan run F7 picker is limited
 * by the same checks. verifyQuery rejects a query without a plan run. It then stores the plan run,
 * material, parent material and product model ids and the requirement types as a one-element JSON
 * list in the page cache under "queryCache", where GrossdemandSourceExportPlugin reads them to
 * rebuild its filters.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 毛需求来源报表的过滤条件处理，查询条件缓存到页面缓存中供引出使用
 */
public class GrossdemandSourcePlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    private static final String FILTER_OPERATION = "caculatelogs";
    /**
     * Same key the export plugin reads; verifyQuery writes the literal string with this value.
     */
    public static final String QUERYCACHE = "queryCache";


    @Override
    public void afterCreateNewData(EventObject e) {
        // Run type A, calculation status A, clear status other than 'B' (a char, unlike the other
        // string values), and not a simulation run.
        QFilter[] filters = new QFilter[]{
                new QFilter("runtype", "=", "A"),
                new QFilter("calculatestatus", "=", "A"),
                new QFilter("clearstatus", "!=", 'B'),
                new QFilter("operatmodekey", "!=", "mrp_simulation")
        };

        String pluginName = this.getPluginName();
        ORM orm = ORM.create();
        // Sorted by startdate descending with a limit of 1, so only the run started last is read;
        // with no match the field stays empty and verifyQuery will refuse the query.
        try (DataSet rows = orm.queryDataSet(pluginName, "mrp_caculate_log", "id", filters, "startdate desc", 1)) {
            if (rows.hasNext()) {
                Long id = rows.next().getLong(0);
                this.getModel().setValue("caculatelogs", id);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit operationEdit = this.getControl("caculatelogs");
        // The listener is attached only when the control exists, and it routes the picker through
        // beforeF7Select.
        if (operationEdit != null) {
            operationEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();

        /**
         计划运算号
         物料编码（支持多选）
         产品型号（支持多选）
         父项物料编码，（支持多选）
         需求类型（支持多选）
         */
        DynamicObject caculatelogs = filter.getDynamicObject("caculatelogs");
        // A missing plan run stops the query with a tip and writes nothing to the cache.
        if (StringUtils.isBlank(caculatelogs)) {
            this.getView().showTipNotification(ResManager.loadKDString("计划运算号不能为空。", "GrossdemandSourcePlugin_0", "mmc-mrp-report", new Object[0]));
            return false;
        }
        Map<String, Object> queryCache = new HashMap<>();
        // The primary key is read through its string form and parsed as a long.
        queryCache.put("caculatelogs", Long.parseLong(caculatelogs.getPkValue().toString()));
        DynamicObjectCollection materialcodes = filter.getDynamicObjectCollection("materialcodes");
        if (materialcodes != null && materialcodes.size() > 0) {
            // Ids go into a set, so repeated selections collapse; an empty or absent selection
            // adds no key and leaves that filter unset on export.
            Set<Long> ids = new HashSet<>();
            for (DynamicObject materialcode : materialcodes) {
                ids.add(materialcode.getLong("id"));
            }
            queryCache.put("materialcodes", ids);
        }
        DynamicObjectCollection materialparentcodes = filter.getDynamicObjectCollection("materialparentcodes");
        if (materialparentcodes != null && materialparentcodes.size() > 0) {
            Set<Long> ids = new HashSet<>();
            for (DynamicObject materialparent : materialparentcodes) {
                ids.add(materialparent.getLong("id"));
            }
            queryCache.put("materialparentcodes", ids);
        }
        DynamicObjectCollection productmodels = filter.getDynamicObjectCollection("productmodels");
        if (productmodels != null && productmodels.size() > 0) {
            Set<Long> ids = new HashSet<>();
            for (DynamicObject productmodel : productmodels) {
                ids.add(productmodel.getLong("id"));
            }
            queryCache.put("productmodels", ids);
        }
        // Requirement types are kept as the raw string the filter returns and stored only when
        // non-empty.
        String requirementtypes = filter.getString("requirementtypes");
        if (requirementtypes != null && requirementtypes.length() > 0) {
            queryCache.put("requirementtypes", requirementtypes);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(queryCache);
        String jsonStr = SerializationUtils.toJsonString(list);
        // Overwritten on every successful query, so the export uses the filters of the last query
        // that passed this check.
        this.getPageCache().put("queryCache", jsonStr);
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Only the plan run picker is adjusted: the approved, used and org isolation settings are
        // turned off, and the same four conditions used for the default run are added.
        if (StringUtils.equalsIgnoreCase(key, "caculatelogs")) { // 计划运算号
            listShowParameter.setShowApproved(false);
            listShowParameter.setUseOrgId(0L);
            listShowParameter.setIsolationOrg(false);
            listShowParameter.setShowUsed(false);
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            QFilter runTypeFilter = new QFilter("runtype", "=", "A");
            QFilter calculateStatusFilter = new QFilter("calculatestatus", "=", "A");
            qFilters.add(new QFilter("clearstatus", "!=", 'B'));
            qFilters.add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
            qFilters.add(runTypeFilter);
            qFilters.add(calculateStatusFilter);
        }
    }
}
