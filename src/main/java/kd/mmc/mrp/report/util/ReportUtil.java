/*
 * Builds report column definitions and resolves the display text of a flex auxiliary property for
 * one report row. It does this by writing ids onto the row, loading its references and formatting
 * the result.
 */
package kd.mmc.mrp.report.util;

import java.util.ArrayList;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.field.format.FlexValueFormatter;

public class ReportUtil {

    /**
     * @description 创建报表表头数据
     */
    public static ReportColumn createColumn(String caption, String fieldKey, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setCaption(new LocaleString(caption));
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        // Basedata columns show the referenced object's "name" property, and qty columns show zero
        // values instead of leaving them blank.
        if ("basedata".equals(fieldType)) {
            column.setDisplayProp("name");
        }else if ("qty".equals(fieldType)){
            column.setZeroShow(true);
        }
        return column;
    }

    /**
     * Builds the same column as the three-argument overload, then applies the hide flag.
     */
    public static AbstractReportColumn createColumn(String caption, String fieldKey, String fieldType, boolean hide) {
        ReportColumn column = createColumn(caption, fieldKey, fieldType);
        column.setHide(hide);
        return column;
    }

	/**
	 * @Description 获取显示属性值
	 * @Param [data, materialSign, auxpropertySign, materialId, auxpropertyId]
	 * @return java.lang.String
	 */
	public static String getDisplayValueForReport(DynamicObject data,String materialSign,String auxpropertySign,Long materialId,Long auxpropertyId) {
		// Returns a display string built from the row's material and flex auxiliary property
		// references.
		String value = "";

		// 取出数据实体属性集合
		DataEntityPropertyCollection properties = data.getDataEntityType().getProperties();
		// 取出辅助属性对应的弹性域属性
		FlexProp flexProp = (FlexProp) properties.get(auxpropertySign);

		// 给指定属性注入id
		data.set(materialSign + "_id", materialId);
		// Writing the ids onto "<sign>_id" modifies data itself, so that loadRefence can then fill
		// in the referenced objects.
		data.set(auxpropertySign + "_id", auxpropertyId);

		// 加载动态对象前必须保证 存在对应的属性
		BusinessDataReader.loadRefence(new DynamicObject[] { data },data.getDataEntityType());

		// 格式化取值 并输出
		FlexValueFormatter flexValueFormat = new FlexValueFormatter();
		Object srcValue = flexValueFormat.getDisplayValueForReport(data, flexProp, flexProp.getBasePropertyKey());
		// A list result is joined with ";", for example ["red","L"] becomes "red;L"; any other
		// result uses toString.
		if (srcValue instanceof ArrayList) {
			@SuppressWarnings("unchecked")
			ArrayList<String> names = (ArrayList<String>) srcValue;
			value = String.join(";", names);
		} else {
			value = srcValue.toString();
		}

		return value;
	}

}
