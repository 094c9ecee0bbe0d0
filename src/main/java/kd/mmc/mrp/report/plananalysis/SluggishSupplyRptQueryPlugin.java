/*
 * Builds the rows of the sluggish supply report from mrp_calcdetail entries of one plan run whose
 * adjustment suggestion is the cancel suggestion, narrowed by optional filters. The raw rows gain
 * two null columns and a computed realcancelqty. deal then drops rows without a supply bill id and
 * sets each kept row's total_supply to the sum of adjustqty over all rows sharing the same supply
 * bill and bill entry. Because deal reads the whole result into memory before rebuilding it, the
 * output keeps the input's column layout and row order.
 */
package kd.mmc.mrp.report.plananalysis;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 呆滞供应报表查询插件
 */
public class SluggishSupplyRptQueryPlugin extends AbstractReportListDataPlugin{

    private static final String BILL_DETIAL="mrp_calcdetail";
	private static final String FILTER_OPERATION="filter_operation";
	private static final String FILTER_MATERIAL="filter_material";
	private static final String FILTER_PRODUCT_PLANNER="filter_product_planner";
	private static final String FILTER_PURCHASING_PLANNER="filter_purchasing_planner";
	private static final String FILTER_PRODUCT_LINE="filter_product_line";
	private static final String FILTER_SUPPLY_TYPE="filter_supply_type";
	private static final String FILTER_SUPPLY_DETAILS="filter_supply_details";
    private static final String FILTER_SUPPLY_PLANSCOPE = "filter_supplyplanscope";// 供应计划范围
    private static final String FILTER_SUPPLY_ORG = "filter_supplyorg";// 供应组织

    private final String algoKey = this.getClass().getSimpleName();

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) {
		String selectFields=getSelectFields();
		List<QFilter> filters = wrapperQFilters(reportQueryParam.getFilter());
		// The filter list is never null: with no run chosen it holds one always-false condition,
		// so this query then yields no rows.
		DataSet dataSet = ORM.create().queryDataSet(algoKey, BILL_DETIAL, selectFields,
				filters.toArray(new QFilter[0]));
		// 补齐listfield没有的值
		DataSet addDataSet = dataSet.addNullField(new String[] {"product_planner", "restructuringqty"})
		        // 实际取消量 = adjustqty + restructuringqty
		        .addField("adjustqty + restructuringqty", "realcancelqty");
		return deal(addDataSet, filters);
	}

    /**
     * Blank and "0" both count as no supply bill id; such rows are dropped in deal.
     */
    private boolean isEmptyId(String id) {
        return StringUtils.isBlank(id) || "0".equals(id);
    }

    // 按供给单据及分录汇总供给数量
    private DataSet deal(final DataSet dataSet, final List<QFilter> filters) {
	    // Each kept row is held as a name-to-value map so its total_supply can be overwritten once
	    // all sums are known.
	    final List<Map<String, Object>> datas = new ArrayList<>();
	    final RowMeta rowMeta = dataSet.getRowMeta();
	    StringBuilder sb = new StringBuilder();
        // Sums are keyed by "billId_entryId". For example, two rows for bill 100, entry 7 with
        // adjustqty 5 and 3 both leave with total_supply 8, while a row with bill id 0 is not
        // output at all.
        Map<String, BigDecimal> summaryQtyMap = Maps.newHashMapWithExpectedSize(16);
        try {
	        for (Row row : dataSet) {
	            final Map<String, Object> data = rowMeta.toMap(row);
	            final String supBillId = (String)data.get("sup_bill_id");
	            final String supBillEntryId = (String)data.get("sup_bill_entryId");
	            // total_supply was selected from entryentity.adjustqty, so here it still holds the
	            // row's own adjusted quantity.
	            final BigDecimal supplyQty = (BigDecimal)data.getOrDefault("total_supply", BigDecimal.ZERO);
	            if (isEmptyId(supBillId)) {// 供给单据ID为空，不汇总也不输出
	                continue;
	            }
	            datas.add(data);
                sb.append(supBillId).append('_').append(supBillEntryId);
                final String key = sb.toString();
	            final BigDecimal summary = summaryQtyMap.computeIfAbsent(key, k -> BigDecimal.ZERO);
	            summaryQtyMap.put(key, summary.add(supplyQty));
	            // The builder is reset after each key; without this the next key would be appended
	            // to the previous one.
	            sb.setLength(0);
	        }
        } finally {
            dataSet.close();
        }
	    final Algo algo = Algo.create(algoKey);
	    // The builder uses the input row meta, so the output keeps the same columns, including
	    // realcancelqty and the added null columns.
	    final DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
	    final String[] fieldNames = rowMeta.getFieldNames();
	    for (final Map<String, Object> data : datas) {
	        // The key is rebuilt exactly as in the first pass so each row finds its group's total.
	        sb.append(data.get("sup_bill_id")).append('_').append(data.get("sup_bill_entryId"));
	        data.put("total_supply", summaryQtyMap.getOrDefault(sb.toString(), BigDecimal.ZERO));
	        sb.setLength(0);
	        final Object[] value = new Object[fieldNames.length];
	        // Values are placed in the meta's field order because the builder takes positional
	        // arrays.
	        for (int i = 0; i < fieldNames.length; i++) {
	            value[i] = data.get(fieldNames[i]);
	        }
	        builder.append(value);
	    }
		return builder.build();
	}

	private String getSelectFields() {
		// total_supply and adjustqty read the same source field, and only total_supply is later
		// replaced by the group sum. product_line walks three parent levels up from the material's
		// offering-code group, the same path the product-line filter uses.
		return "caculatelog operation, entryentity.material material, entryentity.material.baseunit baseunit, entryentity.supplyauxpty supplyauxpty,"
				+ " entryentity.material.offeringcode.group.parent.parent.parent product_line,"
				+ " entryentity.requireoperator purchasing_planner,"
				+ " entryentity.supplybilltype supply_type, entryentity.supplybillno supply_billno,"
				+ " entryentity.adjustqty total_supply, entryentity.adjustqty adjustqty,"
				+ " entryentity.supplyorg supplyorg,"
				+ " entryentity.supplybillid sup_bill_id,"
				+ " entryentity.supplybillentryid sup_bill_entryId,"
				+ " entryentity.supplyplanscope supplyplanscope,"
				+ " entryentity.configuredcode configuredcode,"
				+ " entryentity.suptracknumber tracknumber,"
				+ " entryentity.supplyproject project,"
				+ " entryentity.supplydetail supply_details";
	}

	private List<QFilter> wrapperQFilters(FilterInfo filterInfo) {
		List<QFilter> filters =new ArrayList<>();
		DynamicObject calLog=filterInfo.getDynamicObject(FILTER_OPERATION);
		if (calLog==null) {
			// A condition that can never hold, so a missing run gives an empty report instead of
			// an error.
			filters.add(new QFilter("1", "!=", 1));
			return filters;
		}
		filters.add(new QFilter("caculatelog","=",calLog.getString("number")));
		// Entries are kept only when adjustsuggest equals the text loaded for key
		// SluggishSupplyRptQueryPlugin_0, so matching depends on the text returned for the current
		// language.
		filters.add(new QFilter("entryentity.adjustsuggest", "=", ResManager.loadKDString("建议取消","SluggishSupplyRptQueryPlugin_0","mmc-mrp-report",new Object[0])));
		DynamicObject material=filterInfo.getDynamicObject(FILTER_MATERIAL);
		if(material!=null) {
			filters.add(new QFilter("entryentity.material","=",material.getPkValue()));
		}
		DynamicObject purchasingPlanner=filterInfo.getDynamicObject(FILTER_PURCHASING_PLANNER);
		if(purchasingPlanner!=null) {
			filters.add(new QFilter("entryentity.requireoperator","=",purchasingPlanner.getPkValue()));
		}
		DynamicObject productLine=filterInfo.getDynamicObject(FILTER_PRODUCT_LINE);
		if(productLine!=null) {
			filters.add(new QFilter("entryentity.material.offeringcode.group.parent.parent.parent","=",productLine.getPkValue()));
		}
		String supplyType=filterInfo.getString(FILTER_SUPPLY_TYPE);
		if(StringUtils.isNotBlank(supplyType)) {
			// Supply type and supply details use like matching, while the basedata filters match
			// by primary key.
			filters.add(QFilter.like("entryentity.supplybilltype",supplyType));
		}
		String supplyDetails=filterInfo.getString(FILTER_SUPPLY_DETAILS);
		if(StringUtils.isNotBlank(supplyDetails)) {
			filters.add(QFilter.like("entryentity.supplydetail", supplyDetails));
		}
        DynamicObject planscope = filterInfo.getDynamicObject(FILTER_SUPPLY_PLANSCOPE);
        if (planscope != null) {
            filters.add(new QFilter("entryentity.supplyplanscope", "=", planscope.getPkValue()));
        }

        DynamicObject supplyorg = filterInfo.getDynamicObject(FILTER_SUPPLY_ORG);
        if (supplyorg != null) {
            filters.add(new QFilter("entryentity.supplyorg", "=", supplyorg.getPkValue()));
        }
		return filters;
	}

}
