/*
 * Imports production forecast rows into the production data bill of one calculation plan.
 * handleExcel registers the required columns and then runs the base import. seletReportData loads
 * the plan's existing entries and records the bill id that new rows are attached to. checkBaseData
 * resolves offering, planner and organization codes on new rows and records errors.
 * saveOrUpdateData writes updates and inserts straight to the entry and sub-entry tables with SQL,
 * so the bill id from seletReportData must already be set when rows are inserted.
 */
package kd.mmc.mrp.report.rpt.impt;

import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.rpt.entity.BaseDataEntity;
import kd.mmc.mrp.rpt.entity.ProductionForeCastEntity;

/**
 * 生产预测引入服务
 * 
 */
public class ProductionForecastImportService extends ForcastImportService<ProductionForeCastEntity> {
	/**
	 * 关联计算方案
	 */
	private final String planNo;

	private static final String ENTITY_NAME = "mrp_rpt_production_datas";

	/**
	 * Id of the bill loaded by seletReportData, written as fid on every inserted entry.
	 */
	private long entityId;

	/**
	 * Allowed manufacturing strategies; the match is case-sensitive, so "mts" is rejected, and a
	 * blank value is allowed.
	 */
	private static final Set<String> DATADEMANDMODELS = Sets.newHashSet("MTS", "MTO", "ATO", "ETO", "STO");
	private static final Set<String> MUST_INPUT_COLUMNS = Sets.newHashSet("offeringno", "supplyorg");

	/**
	 * @param formPlugin
	 * @param handler
	 */
	public ProductionForecastImportService(AbstractFormPlugin formPlugin,
			ForecastSheetHandle<ProductionForeCastEntity> handler, String planNo) {
		super(formPlugin, handler);
		this.planNo = planNo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.mmc.mrp.report.rpt.impt.ForcastImportService#handleExcel(java.io.InputStream)
	 */
	@Override
	public void handleExcel(InputStream inputStream) throws Exception {

		// 添加必填字段
		getSheetHandler().setMustInputColumns(MUST_INPUT_COLUMNS);

		// 读取Excel
		super.handleExcel(inputStream);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.mmc.mrp.report.rpt.impt.ForcastImportService#seletReportData()
	 */
	@Override
	public Map<ProductionForeCastEntity, ProductionForeCastEntity> seletReportData() {
		// Loads the one bill whose planid equals the plan number, with only the entry fields
		// needed for matching.
		QFilter qFilter = new QFilter("planid", "=", planNo);
		StringJoiner selectProperties = new StringJoiner(",");
		selectProperties.add("id");
		selectProperties.add("entryentity.id");
		selectProperties.add("entryentity.offeringno");
		selectProperties.add("entryentity.offeringname");
		selectProperties.add("entryentity.offeringid");
		// 供应组织
		selectProperties.add("entryentity.supplyorg");
		// 生产计划员
		selectProperties.add("entryentity.operator");
		// 制造策略
		selectProperties.add("entryentity.demandmodel");

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, selectProperties.toString(),
				qFilter.toArray());

		// Without a bill for this plan there is nothing to match or attach to, so the import
		// stops.
		if (dynamicObject == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("%s:未生成预测数据，不允许引入。", "ProductionForecastImportService_0", "mmc-mrp-report"),
					planNo));
		}
		entityId = dynamicObject.getLong("id");
		Map<ProductionForeCastEntity, ProductionForeCastEntity> dbDatas = new HashMap<>(16);

		DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entrys) {
			ProductionForeCastEntity productionForeCastEntity = new ProductionForeCastEntity();
			productionForeCastEntity.setId(entry.getLong("id"));
			productionForeCastEntity.setOfferingNo(entry.getString("offeringno"));
			productionForeCastEntity.setOfferingId(entry.getLong("offeringid"));
			productionForeCastEntity.setOfferingName(entry.getString("offeringname"));
			// A blank strategy is stored as "" so that it compares equal to the blank strategy of
			// imported rows.
			productionForeCastEntity
					.setDemandmodel(StringUtils.isBlank(entry.getString("demandmodel")) ? "" : entry.getString("demandmodel"));
			DynamicObject user = entry.getDynamicObject("operator");
			// Planner and supply org may be empty; their ids and numbers then stay unset.
			if (user != null) {
				productionForeCastEntity.setOperatorId(user.getLong("id"));
				productionForeCastEntity.setOperatorNo(user.getString("number"));
			}
			DynamicObject org = entry.getDynamicObject("supplyorg");
			if (org != null) {
				productionForeCastEntity.setOrgId(org.getLong("id"));
				productionForeCastEntity.setOrgNo(org.getString("number"));
			}

			// Each record maps to itself, so a lookup with an equal imported record returns the
			// stored instance with its ids.
			dbDatas.put(productionForeCastEntity, productionForeCastEntity);
		}

		return dbDatas;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.mmc.mrp.report.rpt.impt.ForcastImportService#checkBaseData(java.lang.
	 * Object, java.util.Map)
	 */
	@Override
	public void checkBaseData(ProductionForeCastEntity data,
			Map<String, Map<String, BaseDataEntity>> baseDatas) {
		if (baseDatas == null) {
			return;
		}

		// Rows that already carry an entry id are existing entries, so only new rows are resolved
		// and checked.
		if (data.getId() != null && data.getId() != 0L) {
			// 更新则跳过
			return;
		}

		// 检查物料编码是否存在
		String offeringNo = data.getOfferingNo();

		// The offering code is first looked up as a product summary and then as a material. For
		// example, a code missing from bd_productsummary but present in bd_material takes the
		// material's id and name, and a code missing from both adds an error.
		if (StringUtils.isNotEmpty(offeringNo)) {
			// offer检查
			Map<String, BaseDataEntity> offerings = baseDatas.get("bd_productsummary");

			BaseDataEntity offering = offerings == null ? null : offerings.get(offeringNo);
			if (offering == null) {

				// 检查物料
				Map<String, BaseDataEntity> materials = baseDatas.get("bd_material");

				BaseDataEntity material = materials == null ? null : materials.get(offeringNo);

				if (material == null) {
					// 物料检查
					this.getSheetHandler()
							.fillErrorMsg(data.getRow(), 1,
									String.format(
											ResManager.loadKDString("offring编码\"%s\"不存在或为不可用、非已审核状态。",
													"ProductionForecastImportService_1", "mmc-mrp-report"),
											offeringNo));
				} else {
					data.setOfferingId((Long) material.getId());
					data.setOfferingName(material.getName());
				}
			} else {
				data.setOfferingId((Long) offering.getId());
				data.setOfferingName(offering.getName());
			}
		}

		String operatorNo = data.getOperatorNo();

		if (StringUtils.isNotEmpty(operatorNo)) {
			// 生产计划员
			Map<String, BaseDataEntity> users = baseDatas.get("bos_user");
			BaseDataEntity user = users == null ? null : users.get(operatorNo);
			if (user == null) {
				// 生产计划员编码不存在
				this.getSheetHandler()
						.fillErrorMsg(data.getRow(), 1,
								String.format(ResManager.loadKDString("生产计划员编码\"%s\"不存在或为不可用、非已审核状态。",
										"ProductionForecastImportService_2", "mmc-mrp-report"), operatorNo));
			} else {
				data.setOperatorId((Long) user.getId());
			}
		}

		String orgNo = data.getOrgNo();
		if (StringUtils.isNotEmpty(orgNo)) {
			Map<String, BaseDataEntity> orgs = baseDatas.get("bos_org");
			BaseDataEntity org = orgs == null ? null : orgs.get(orgNo);
			if (org == null) {
				// 检查供应组织编码是否存在
				this.getSheetHandler()
						.fillErrorMsg(data.getRow(), 1,
								String.format(ResManager.loadKDString("供应组织编码\"%s\"不存在或为不可用、非已审核状态。",
										"ProductionForecastImportService_3", "mmc-mrp-report"), orgNo));
			} else {
				data.setOrgId((Long) org.getId());
			}
		}

		String dataDemandmodel = data.getDemandmodel();
		if (StringUtils.isNotEmpty(dataDemandmodel)) {
			// A strategy outside the allowed set adds an error but is kept on the record.
			if (!DATADEMANDMODELS.contains(dataDemandmodel)) {
				this.getSheetHandler().fillErrorMsg(data.getRow(), 1,
						String.format(ResManager.loadKDString("制造策略\"%s\"错误。", "ProductionForecastImportService_4", "mmc-mrp-report"),
								dataDemandmodel));
			}
		}

		// 为空置空
		if (StringUtils.isBlank(dataDemandmodel)) {
			data.setDemandmodel("");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.mmc.mrp.report.rpt.impt.ForcastImportService#saveOrUpdateData()
	 */
	@Override
	public void saveOrUpdateData() {

		// 获取引入数据
		List<ProductionForeCastEntity> datas = getSheetHandler().getDatas();

		// Maximum number of rows sent in one SQL batch.
		int batchSize = 100;
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
		DBRoute dbRoute = new DBRoute(entityType.getDBRouteKey());

		List<Object[]> addEntrys = new ArrayList<>();
		List<Object[]> addSubEntrys = new ArrayList<>();
		List<Object[]> updateEntrys = new ArrayList<>();
		List<Object[]> updateSubEntrys = new ArrayList<>();

		List<AbstractReportColumn> columns = this.getSheetHandler().getCloumns();

		// Columns from here onward map to dynamicData by offset. With a fixed end of 3 and 10
		// columns, columns 4 to 9 read values 0 to 5.
		int firstDynamicColumnIndex = this.getSheetHandler().getFixCloumnsEndIndex() + 1;

		Iterator<ProductionForeCastEntity> iterator = datas.iterator();

		long userId = RequestContext.get().getCurrUserId();
		Date time = new Date();
		int updateSize = 0;
		int addSize = 0;

		int updateNum = this.getSheetHandler().getUpdateNum();

		// One id per counted entry plus one per dynamic column of each. With updateNum 2 and 6
		// dynamic columns this gives 2 + 2 * 6 = 14 ids.
		int idSize = updateNum + updateNum * (columns.size() - firstDynamicColumnIndex);

		// Entry ids are taken downward from updateNum - 1, and sub ids downward from the top of
		// the array. The two ranges do not overlap while the inserted rows do not outnumber
		// updateNum.
		long[] ids = ID.genLongIds(idSize);

		while (iterator.hasNext()) {
			ProductionForeCastEntity item = iterator.next();
			Long id = item.getId();
			Object[] entryParams;

			// A non-zero id means the entry exists, so it is updated; anything else is inserted.
			if (id != null && id.longValue() != 0L) {

				updateSize++;
				// 更新原始数据
				entryParams = new Object[4];

				// Parameter order matches updateEntry's SQL: modifier, modify time, remark, then
				// the entry id.
				entryParams[0] = userId;
				entryParams[1] = time;
				entryParams[2] = item.getRemark();
				entryParams[3] = id;
				updateEntrys.add(entryParams);

				// 更新子表数据
				for (int i = firstDynamicColumnIndex; i < columns.size(); i++) {
					Object[] objects = new Object[3];

					ReportColumn reportColumn = (ReportColumn) columns.get(i);

					String fieldKey = reportColumn.getFieldKey();

					List<BigDecimal> dynamicData = item.getDynamicData();
					int index = i - firstDynamicColumnIndex;
					BigDecimal value = dynamicData.get(index);

					// Order matches updateSubEntry's SQL: value, entry id, field key.
					objects[0] = value;
					objects[1] = item.getId();
					objects[2] = fieldKey;

					updateSubEntrys.add(objects);
				}

			} else {

				// 保存数据
				addSize++;
				Object[] saveEntryParams = new Object[14];

				// The counter is lowered before it is read, so with updateNum 2 the first new
				// entry takes ids[1] and the next ids[0].
				updateNum--;
				long entryId = ids[updateNum];

				// 主键
				saveEntryParams[0] = entityId;
				// 分录主键
				saveEntryParams[1] = entryId;
				// 物料编号
				saveEntryParams[2] = item.getOfferingNo();
				// 物料名称
				saveEntryParams[3] = item.getOfferingName();
				// 物料主键
				saveEntryParams[4] = item.getOfferingId();
				// 供应组织标识
				saveEntryParams[5] = item.getOrgId();
				// 制造策略
				saveEntryParams[6] = item.getDemandmodel();
				// 生产计划员
				saveEntryParams[7] = item.getOperatorId();
				// 收购状态
				saveEntryParams[8] = "A";
				// 固定的收购用户为 0
				saveEntryParams[9] = 0L;
				// 修改人
				saveEntryParams[10] = userId;
				// 修改时间
				saveEntryParams[11] = time;
				// 备注
				saveEntryParams[12] = item.getRemark();
				// 数量
				saveEntryParams[13] = BigDecimal.ZERO;
				addEntrys.add(saveEntryParams);

				for (int i = firstDynamicColumnIndex; i < columns.size(); i++) {
					ReportColumn reportColumn = (ReportColumn) columns.get(i);

					// 字段标识
					String fieldKey = reportColumn.getFieldKey();

					// 字段名称
					String fieldName = reportColumn.getCaption().getLocaleValue();

					List<BigDecimal> dynamicData = item.getDynamicData();

					int index = i - firstDynamicColumnIndex;
					BigDecimal value = dynamicData.get(index);

					Object[] saveSubEntryParams = new Object[6];

					saveSubEntryParams[0] = entryId;
					// Sub-entry ids are taken from the top of the array downward, for example
					// ids[13] first when idSize is 14.
					idSize--;
					saveSubEntryParams[1] = ids[idSize];
					saveSubEntryParams[2] = fieldKey;
					saveSubEntryParams[3] = fieldName;
					saveSubEntryParams[4] = value;
					// The offset within the dynamic columns is stored as the sub-entry's sequence.
					saveSubEntryParams[5] = index;

					addSubEntrys.add(saveSubEntryParams);
				}

			}

			// Entry updates are flushed when exactly 100 are queued or after the last row, so
			// every queued update is written before the loop ends.
			if (updateEntrys.size() == batchSize || !iterator.hasNext()) {
				// 更新
				updateEntry(updateEntrys, dbRoute);
				updateEntrys.clear();
			}

			// Sub-entry updates are flushed once more than 100 are queued, or after the last row.
			if (updateSubEntrys.size() > batchSize || !iterator.hasNext()) {
				// 更新
				updateSubEntry(updateSubEntrys, dbRoute);
				updateSubEntrys.clear();
			}

		}

		// Inserts run after the loop in slices of at most 100; 250 rows are written as 0–100,
		// 100–200 and 200–250.
		int addEntrysSize = addEntrys.size();

		if (addEntrysSize > 0) {
			int fromIndex = 0;
			int toIndex;
			while (fromIndex < addEntrysSize) {
				// 每批最多保存100行
				toIndex = fromIndex + batchSize;
				if (toIndex > addEntrysSize) {
					toIndex = addEntrysSize;
				}
				saveEntry(addEntrys.subList(fromIndex, toIndex), dbRoute);
				fromIndex = toIndex;
			}
		}

		int addSubEntrySize = addSubEntrys.size();

		// Sub-entries are inserted only when entries were, and after them, so every sub-entry's
		// entry row is written first.
		if (addEntrysSize > 0) {
			int fromIndex = 0;
			int toIndex;
			while (fromIndex < addSubEntrySize) {
				// 每批最多保存100行
				toIndex = fromIndex + batchSize;
				if (toIndex > addSubEntrySize) {
					toIndex = addSubEntrySize;
				}
				saveSubEntry(addSubEntrys.subList(fromIndex, toIndex), dbRoute);
				fromIndex = toIndex;
			}
		}

		// Reports how many rows were added and how many were updated.
		this.setCompleted(addSize, updateSize);
	}

	/**
	 * 更新原始数据	
	 * @param updateEntrys
	 * @param dbRoute
	 */
	private void updateEntry(List<Object[]> updateEntrys, DBRoute dbRoute) {
		// Updates only the modifier, time and remark of an existing entry, matched by entry id.
		String sql = "update t_mrp_production_datafix set fmodifierfield = ?,fmodifytime = ?,fremark = ? where FEntryID = ?";
		executeSql(sql, updateEntrys, dbRoute);
	}

	/**
	 * 保存原始数据
	 * @param objects
	 * @param dbRoute
	 */
	private void saveEntry(List<Object[]> objects, DBRoute dbRoute) {
		String sql = "insert  into t_mrp_production_datafix (fid,fentryid,fofferingno,fofferingname,fofferingid,fsupplyorg,fdemandmodel,foperator,facqstatus,facquser,fmodifierfield,fmodifytime,fremark,fqty) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		executeSql(sql, objects, dbRoute);
	}
	
	/**
	 * 保存子表数据
	 * @param objects
	 * @param dbRoute
	 */
	private void saveSubEntry(List<Object[]> objects, DBRoute dbRoute) {
		String sql = "insert  into t_mrp_production_datasub (fentryid,fdetailid,ffieldkey,ffieldcaption,ffieldvalue,fsequence) values (?,?,?,?,?,?)";
		executeSql(sql, objects, dbRoute);
	}

	/**
	 * 更新
	 * 
	 * @param objects
	 * @param dbRoute
	 */
	private void updateSubEntry(List<Object[]> objects, DBRoute dbRoute) {
		// Each update changes one dynamic value, matched by entry id and field key.
		String sql = "update t_mrp_production_datasub set ffieldvalue = ? where FEntryID = ? and ffieldkey = ? ";
		executeSql(sql, objects, dbRoute);
	}

}
