package kd.mmc.mrp.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Tips for required fields that were left empty.
 */
public class ShowTipsUtil {

    /**
     * One tip asking for all the given fields, e.g. 请填写“计划运算号”、“物料编码”。
     */
    public static String appendShowTips(String[] fieldNames) {
        // The names are joined inside one pair of quotes, so two names give “A”、“B” within the
        // template.
        return ResManager.loadKDString("请填写“%s”。", "ShowTipsUtil_0", "mmc-mrp-common", String.join("”、“", fieldNames));
    }
}
