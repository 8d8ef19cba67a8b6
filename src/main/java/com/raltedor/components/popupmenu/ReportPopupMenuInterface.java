/*
 * Callback through which a ReportPopupMenu hands over the id of a report to delete.
 */
package com.raltedor.components.popupmenu;

public interface ReportPopupMenuInterface {
    public void onDeleteReport(int report_id);
}
