/*
 * Drives the filter form of an MRP summary report and opens a detail report from its rows.
 * registerListener attaches this plugin to the filter pickers and to the report grid's hyperlinks.
 * beforeF7Select then narrows each picker's list, and afterF7Select copies a picked value into the
 * empty other end of its range. propertyChanged clears the group range whenever the classification
 * standard changes. verifyQuery blocks the query until a calculation log is chosen and at least
 * one material attribute is ticked.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;
import kd.mmc.mrp.common.util.ShowTipsUtil;

/**
 * 汇总表报表插件
 *
 */
public class SummaryListRptPlugin extends AbstractMRPRptPlugin implements AfterF7SelectListener, HyperLinkClickListener {

	/**
	 * Field keys shared by the listener, picker, range and change handlers; propertyChanged
	 * repeats the same keys as literal strings.
	 */
	private static final String MATERIALSTANDAR = "materialstandar";
	private static final String M_MATERIALGROUPBEGIN = "materialgroupbegin";
	private static final String M_MATERIALGROUPEND = "materialgroupend";
	private static final String M_MATERIALBEGIN = "materialbegin";
	private static final String M_MATERIALEND = "materialend";

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		return verifyData(queryParam);
	}

	/**
	 * Returns false with a tip if calclogno is empty, or if all four attribute flags are false;
	 * otherwise the query runs.
	 */
	private boolean verifyData(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		// Collects the captions of missing required fields so that ShowTipsUtil can join them into
		// one tip; only calclogno is checked now.
		List<String> list = new ArrayList<>(1);
		if (filter.getValue("calclogno") == null) {
			list.add(ResManager.loadKDString("计划运算号", "SummaryListRptPlugin_0", "mmc-mrp-report"));
		}
		if (!list.isEmpty()) {
			this.getView().showTipNotification(ShowTipsUtil.appendShowTips(list.toArray(new String[0])));
			return false;
		}

		// For example, unticking fabricated, outsourced, purchased and storage parts together
		// rejects the query.
		if (!filter.getBoolean("fabricatedpart") && !filter.getBoolean("externalprocessinpart")
				&& !filter.getBoolean("purchasedpart") && !filter.getBoolean("storagepart")) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一个物料属性。", "SummaryListRptPlugin_1", "mmc-mrp-report"));
			return false;
		}

		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Group fields get both picker listeners, while material fields get only the after-pick
		// listener, so material lists are not narrowed here.
		BasedataEdit base = (BasedataEdit) this.getControl(M_MATERIALGROUPBEGIN);
		base.addBeforeF7SelectListener(this);
		base.addAfterF7SelectListener(this);
		base = (BasedataEdit) this.getControl(M_MATERIALGROUPEND);
		base.addBeforeF7SelectListener(this);
		base.addAfterF7SelectListener(this);
		base = (BasedataEdit) this.getControl(M_MATERIALBEGIN);
		base.addAfterF7SelectListener(this);
		base = (BasedataEdit) this.getControl(M_MATERIALEND);
		base.addAfterF7SelectListener(this);
		// The calclogno listener is added only when getControl returns a control.
		base = (BasedataEdit) this.getControl("calclogno");
		if (base != null) {
			base.addBeforeF7SelectListener(this);
		}
		// Hyperlink clicks in the report grid are routed to hyperLinkClick.
		ReportList reportList = (ReportList) this.getControl("reportlistap");
		reportList.addHyperClickListener(this);
		BasedataEdit org = (BasedataEdit) this.getView().getControl("filter_org");
		org.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		BasedataEdit base = (BasedataEdit) e.getSource();
		// Group pickers are cancelled until a standard is chosen; otherwise the list is limited to
		// groups whose standard.id matches it, and the id is also passed as groupStandard.
		if (M_MATERIALGROUPBEGIN.equals(base.getFieldKey()) || M_MATERIALGROUPEND.equals(base.getFieldKey())) {
			// 只能选当前物料分类标准下的物料分组
			if (this.getModel().getValue(MATERIALSTANDAR) == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "SummaryListRptPlugin_3", "mmc-mrp-report"));
				e.setCancel(true);
			} else {
				DynamicObject obj = (DynamicObject) this.getModel().getValue(MATERIALSTANDAR);
				ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
				QFilter filter = new QFilter("standard.id", "=", obj.getPkValue());
				formShowParameter.setCustomParam("groupStandard", obj.getPkValue());
				formShowParameter.getListFilterParameter().getQFilters().add(filter);
			}
		} else if ("calclogno".equals(base.getFieldKey())) {
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			// Hides logs whose clearstatus is 'B' and logs run in mrp_simulation mode.
			QFilter filter = new QFilter("clearstatus", "!=", 'B');
			formShowParameter.getListFilterParameter().getQFilters().add(filter);
			formShowParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
		} else if ("filter_org".equals(base.getFieldKey())) {
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			// Limits organizations to the ids returned by PlanViewOrgHelper.getOrgIdsByPlanView
			// and sets isIncludeAllSub on the picker.
			formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			QFilter idFilter = new QFilter("id", "in", PlanViewOrgHelper.getOrgIdsByPlanView());
			filterParameter.getQFilters().add(idFilter);
		}
	}

	/**
	 * F7选择后，自动带出范围另一端的值
	 */
	public void afterF7Select(AfterF7SelectEvent e) {
		BasedataEdit base = (BasedataEdit) e.getSource();
		IDataModel model = this.getModel();
		// Closing the picker with no selection leaves both range ends unchanged.
		if (e.getListSelectedRowCollection().size() == 0) {
			return;
		}
		// Uses the first selected row's key. For example, picking group G as the begin while the
		// end is empty also sets the end to G, giving the range G to G.
		Object value = e.getListSelectedRow().getPrimaryKeyValue();
		if (M_MATERIALGROUPBEGIN.equals(base.getFieldKey())) {
			setSameValue(model, M_MATERIALGROUPEND, value);
		} else if (M_MATERIALGROUPEND.equals(base.getFieldKey())) {
			setSameValue(model, M_MATERIALGROUPBEGIN, value);
		} else if (M_MATERIALBEGIN.equals(base.getFieldKey())) {
			setSameValue(model, M_MATERIALEND, value);
		} else if (M_MATERIALEND.equals(base.getFieldKey())) {
			setSameValue(model, M_MATERIALBEGIN, value);
		}
	}

	/**
	 * Writes only into an empty field, so an end the user has already set is never overwritten.
	 */
	private void setSameValue(IDataModel model, String name, Object value) {
		if (model.getValue(name) == null) {
			model.setValue(name, value);
		}
	}

	/**
	 * 跳转明细页面
	 */
	public void hyperLinkClick(HyperLinkClickEvent e) {
		if ("material".equals(e.getFieldName())) {
			DynamicObject data = e.getRowData();
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("formId", "mrp_detailedlist_rpt");
			DynamicObject org = (DynamicObject) this.getModel().getValue("planorg");
			// A missing plan org or log is sent as 0 rather than null.
			Long planOrg = org == null ? 0L : org.getLong("id");
			DynamicObject log = (DynamicObject) this.getModel().getValue("calclogno");
			Long logId = log == null ? 0L : log.getLong("id");
			para.put("planorg", planOrg);
			para.put("calclogno", logId);
			// The row material's primary key is passed under the key materialnumber, which the
			// detail form reads.
			para.put("materialnumber", data.getDynamicObject("material").getPkValue());
			para.put("materialattr", data.getString("materialattr"));
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			// The detail report opens in a new main tab, so the summary view stays open.
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Clears both group ends because they were picked under the old standard's filter in
		// beforeF7Select.
		if ("materialstandar".equals(key)) {
			getModel().setValue("materialgroupbegin", null);
			getModel().setValue("materialgroupend", null);
		}
	}

}
