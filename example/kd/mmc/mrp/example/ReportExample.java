package kd.mmc.mrp.example;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/**
 * Plays the platform's part for one report: loads a JSON data file, opens a report form with its query plug-in
 * (and optional form plug-in), sets filter fields, searches and prints the tips and the rows.
 * <p>
 * Arguments: dataFile formId queryPluginClass [formPluginClass] [field=value ...] [@org=id]. A base data field
 * takes an id, a multi-select (mulbasedata) field comma-separated ids; {@code @org} sets the current organisation
 * before the form opens. Without arguments it runs the plan expansion detail report on example/data.json as
 * organisation 100.
 */
public final class ReportExample {
    private ReportExample() {
    }

    public static void main(String[] args) throws Exception {
        // With any arguments, at least three are needed (data file, form id, query class); fewer
        // throws ArrayIndexOutOfBoundsException at args[2].
        if (args.length == 0) {
            args = new String[] {"example/data.json", "mrp_cps_detailrpt", "kd.mmc.mrp.report.cps.CPSDetailRptQuery",
                    "kd.mmc.mrp.report.cps.CPSDetailRptPlugin", "@org=100"};
        }
        DataFixtures.load(args[0]);
        AbstractReportListDataPlugin query = (AbstractReportListDataPlugin) newInstance(args[2]);
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        List<String[]> pairs = new ArrayList<>();
        // From index 3, an argument without '=' is a form plug-in class name. Plug-ins keep their
        // argument order.
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                plugins.add((AbstractFormPlugin) newInstance(args[i]));
            } else if (args[i].startsWith("@org=")) {
                // Applied while the arguments are read, so the organisation is set before the form
                // opens even if @org comes last. substring(5) drops "@org=".
                RequestContext.get().setOrgId(Long.parseLong(args[i].substring(5)));
            } else {
                // Splits at the first '=', so a value may itself hold '=': a=b=c sets field a to
                // "b=c".
                pairs.add(new String[] {args[i].substring(0, eq), args[i].substring(eq + 1)});
            }
        }
        ReportView view = ReportViewHost.open(args[1], query, plugins.toArray(new AbstractFormPlugin[0]));
        // Fields are set in argument order after the form opens. A later pair for the same field
        // overwrites an earlier one.
        for (String[] p : pairs) {
            String type = view.getModel().getFieldType(p[0]);
            // A multi-select field gets a list of id strings, e.g. "7,9" becomes ["7", "9"]. Other
            // fields, and fields whose type is unknown, get the raw string.
            view.getModel().setValue(p[0], type != null && type.startsWith("mulbasedata:") ? List.of(p[1].split(",")) : p[1]);
        }
        boolean searched = view.search();
        // Tips and errors are printed before the refusal check, so a refused search still shows
        // why.
        view.getTips().forEach(t -> System.out.println("tip: " + t));
        view.getErrors().forEach(t -> System.out.println("error: " + t));
        if (!searched) {
            System.out.println("search refused");
            return;
        }
        ReportList list = view.getControl("reportlistap");
        List<ReportColumn> cols = new ArrayList<>();
        // Grouped headers are flattened to their leaf columns, and hidden columns are left out of
        // both header and rows.
        ReportList.leafColumns(list.getReportModel().getColumns()).stream().filter(c -> !c.isHide()).forEach(cols::add);
        System.out.println(list.getReportModel().getRowCount() + " rows");
        StringJoiner head = new StringJoiner(" | ");
        // A column without a caption is headed by its field key.
        cols.forEach(c -> head.add(c.getCaption() == null ? c.getFieldKey() : c.getCaption().getLocaleValue()));
        System.out.println(head);
        for (DynamicObject row : list.getReportModel().getRows()) {
            StringJoiner line = new StringJoiner(" | ");
            cols.forEach(c -> line.add(ReportList.displayValue(c, row)));
            System.out.println(line);
        }
    }

    /**
     * The class needs a no-argument constructor reachable here. Otherwise the reflective exception
     * leaves main.
     */
    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
