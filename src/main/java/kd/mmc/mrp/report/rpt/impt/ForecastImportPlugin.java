package kd.mmc.mrp.report.rpt.impt;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import kd.mmc.mrp.report.rpt.impt.util.AbstractForecastImportPlugin;

/**
 * Parent of the forecast import dialogs: runs the subclass's {@link #importExcel()} on the uploaded
 * workbook and lets the import service report its errors, progress and completion.
 */
public class ForecastImportPlugin extends AbstractForecastImportPlugin {

    /**
     * Both fields are set per dealData call. getInputStream and addValidateErrors only work during
     * a running import; before that validateErrors is null.
     */
    private InputStream inputStream;
    private List<String> validateErrors;

    @Override
    protected void dealData(InputStream excelInputStream, long userId, List<String> validateErrors, String calcNo) {
        this.inputStream = excelInputStream;
        // The caller's list is kept, so errors added later through addValidateErrors land straight
        // in it.
        this.validateErrors = validateErrors;
        // Exceptions from importExcel do not propagate; they go to setExceptionStack.
        try {
            importExcel();
        } catch (Exception e) {
            setExceptionStack(e);
        }
    }

    /**
     * Reads the uploaded workbook; the subclasses build their sheet handle and service here.
     */
    public void importExcel() throws Exception {
    }

    /** The uploaded workbook of the running import. */
    protected InputStream getInputStream() {
        return inputStream;
    }

    /** Validation messages, one per failing row; they end the import. */
    void addValidateErrors(Collection<String> errors) {
        validateErrors.addAll(errors);
    }

    void updateProgress(int progress, String tip) {
        setTip(tip);
        setProgress(progress);
    }

    /** The import has been saved; the dialog returns to its parent on the next tick. */
    void importCompleted() {
        // Progress reaches 100 before the dialog is marked completed.
        setProgress(100);
        setCompleted();
    }
}
