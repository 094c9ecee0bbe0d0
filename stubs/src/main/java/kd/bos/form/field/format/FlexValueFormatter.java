// Stand-in for the platform class kd.bos.form.field.format.FlexValueFormatter: the display text of a flexible (auxiliary property) value.
package kd.bos.form.field.format;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatter {
    /**
     * The loaded flex value's non-empty fields in metadata order, each as its text (a reference as its display
     * property), in a list; "" when the object has no flex value or its base property (e.g. the material) is empty.
     */
    public Object getDisplayValueForReport(DynamicObject data, FlexProp prop, String basePropertyKey) {
        DynamicObject flex = data.getDynamicObject(prop.getName());
        if (flex == null || (basePropertyKey != null && data.get(basePropertyKey) == null)) {
            return "";
        }
        ArrayList<String> names = new ArrayList<>();
        for (IDataEntityProperty p : flex.getDataEntityType().getProperties()) {
            Object v = flex.get(p.getName());
            if (p instanceof BasedataProp) {
                v = v == null ? null : ((DynamicObject) v).get(((BasedataProp) p).getDisplayProp());
            } else if (!"text".equals(((DynamicProperty) p).getKind())) {
                continue;
            }
            if (v != null && !v.toString().trim().isEmpty()) {
                names.add(v.toString());
            }
        }
        return names;
    }
}
