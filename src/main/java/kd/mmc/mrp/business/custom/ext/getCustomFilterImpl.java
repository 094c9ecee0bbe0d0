package kd.mmc.mrp.business.custom.ext;

import kd.bos.orm.query.QFilter;

/**
 * Default of the extension point: adds no condition.
 */
public class getCustomFilterImpl implements IgetCustomFilter {

    @Override
    public QFilter getQFilter() {
        // Null means no extra condition, as the interface allows.
        return null;
    }
}
