package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisations of the plan view of the organisation structure.
 */
public class PlanViewOrgHelper {

    /** Code of the plan view in bos_org_structure.view. */
    public static final String PLAN_VIEW = "plan";

    /**
     * Ids of the organisations that belong to the plan view, each once, in the order found.
     */
    public static List<Long> getOrgIdsByPlanView() {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[] {new QFilter("view", "=", PLAN_VIEW)})) {
            long orgId = row.getLong("org");
            // Id 0 is skipped. An organisation listed several times in the plan view is kept once,
            // at its first position.
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
