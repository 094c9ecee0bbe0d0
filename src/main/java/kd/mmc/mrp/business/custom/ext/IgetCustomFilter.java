package kd.mmc.mrp.business.custom.ext;

import kd.bos.orm.query.QFilter;

/**
 * Extension point MRP_SUMMARYLIST_RPT_QFILTER: an extra condition on the rows of the MRP summary
 * list.
 */
public interface IgetCustomFilter {

    /** The extra condition, or null for none. */
    QFilter getQFilter();
}
