/*
 * Makes the track-down operation work from a report. On a report view, the selected bill ids come
 * from the primary keys of the selected rows; any other view uses the inherited lookup. It also
 * removes "null" and empty brackets from the inherited caption.
 */
package kd.mmc.mrp.report.operate;

import java.util.HashSet;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.botp.TrackDown;
import kd.bos.report.IReportView;

/**
 * 重构botp model TrackDown，适配报表获取选择行单据id
 */
public class ReportTrackDown extends TrackDown {
	@Override
	protected HashSet<Long> getSelectedBillIds() {
		HashSet<Long> billIds = new HashSet<>();
		if(this.getView() instanceof IReportView){
			ListSelectedRowCollection selectedRowCollection = this.getListSelectedData();
			if (selectedRowCollection != null && !selectedRowCollection.isEmpty()) {
				for (ListSelectedRow row : selectedRowCollection) {
					// The cast expects every row's primary key to be a Long, and the set drops any
					// repeated key.
					billIds.add((Long)row.getPrimaryKeyValue());
				}
			}
		}else{
			billIds = super.getSelectedBillIds();
		}
		return billIds;
	}

	@Override
	protected String buildTrackFormCaption() {
		String caption = super.buildTrackFormCaption();
		if (StringUtils.isNotBlank(caption)) {
			// "null" is removed first so that a piece like "(null)" becomes "()", which the next
			// step then removes.
			caption = caption.replaceAll("null", "");
			caption = caption.replaceAll("\\(\\)", "");
		}
		return caption;
	}
}
