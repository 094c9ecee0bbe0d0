/*
 * Drives a form that imports a forecast spreadsheet on a background thread and follows its outcome
 * through a progress bar. Clicking OK is refused until a file is uploaded. Otherwise it shows a
 * loading mask and starts the bar, whose first tick starts a thread that reads the first
 * attachment from the temp file cache and passes it to the dealData hook. The worker and the UI
 * share state only through the page cache: progress, tip, complete flag, exception text and
 * validation errors. Later ticks read those keys and then show an error, export several validation
 * errors to a downloadable workbook, return the result to the parent and close, or refresh the
 * progress text.
 */
package kd.mmc.mrp.report.rpt.impt.util;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 物料需求预测导入插件基类
 * 
 */
public class AbstractForecastImportPlugin extends AbstractFormPlugin implements UploadListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(AbstractForecastImportPlugin.class);
    private static final String ATTACHMENTPANEL = "attachmentpanelap";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_VIEW = "btn_view";
    private static final String CACHEKEY_URL = "errorFileUrl";
    private static final String CACHEKEY_TIP = "tip";
    private static final String CACHEKEY_PROGRESS = "progress";
    private static final String CACHEKEY_COMPLETE = "complete";
    private static final String CACHEKEY_EXCEPTION = "exception";
    private static final String CACHEKEY_VALIDATE_ERROR = "validate_error";
    /**
     * Column width in POI's units of 1/256 of a character, so 18215 makes the error column roughly
     * 71 characters wide.
     */
    private static final int MAX_COLWIDTH = 18215;
    protected static final int DEFAULT_BATCHSIZE = 100;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BTN_OK, BTN_VIEW});
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl(ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);

        ProgressBar progressBar = (ProgressBar)this.getControl(PROGRESSBARAP);
        progressBar.addProgressListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The view-errors button stays hidden until exportErrorInfo has produced a file to
        // download.
        this.getView().setVisible(Boolean.FALSE, new String[] {BTN_VIEW});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        if (StringUtils.equals(BTN_OK, control.getKey())) {// 确定按钮点击事件，判断是否有上传文件。没有上传文件不让点击确定按钮
            List<Map<String, Object>> attachmentDataList = getAttachmentData();
            if (attachmentDataList.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先上传文件", "AbstractForecastImportPlugin_0", "mmc-mrp-report", new Object[0]));
                // Cancelling the event here means click never runs for OK, so no parsing starts
                // without an attachment.
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            this.getView().showLoading(new LocaleString(
                ResManager.loadKDString("正在解析...", "AbstractForecastImportPlugin_1", "mmc-mrp-report", new Object[0])));
            ProgressBar progressBar = (ProgressBar)this.getControl(PROGRESSBARAP);
            // Starting the bar produces the onProgress ticks, and the first tick starts the actual
            // import.
            progressBar.start();
        } else if (BTN_VIEW.equals(key)) {
            // This URL is the one stored by exportErrorInfo; after the download the button is
            // hidden again.
            String tempUrl = this.getPageCache().get(CACHEKEY_URL);
            IFormView view = this.getView();
            view.download(tempUrl);
            view.setVisible(Boolean.FALSE, new String[] {BTN_VIEW});
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // A progress of 0, meaning no cached value, shows that no worker has been started for this
        // round.
        int progress = getProgress();

        if (progress == 0) {
            // Storing 1 before the thread starts keeps later ticks from starting a second worker.
            setProgress(1);
            setTip(
                ResManager.loadKDString("正在解析...", "AbstractForecastImportPlugin_1", "mmc-mrp-report", new Object[0]));
            // A context is created for the worker and applied around the runnable by
            // RequestContextRunnable. userId and calcNo are read here on the UI side and passed
            // into execute.
            RequestContext rc = RequestContextCreator.createForThreadPool();
            long userId = rc.getCurrUserId();
            // 获取重算单号参数
            String calcNo = (String)this.getView().getFormShowParameter().getCustomParam("calcNo");
            Runnable runnable =
                new RequestContextRunnable(new Runnable() {
                    @Override
                    public void run() {
                        execute(userId, calcNo);
                    }
                }, rc);
            runnable = ThreadLifeCycleManager.wrapRunnable(runnable);

            new Thread(runnable).start();
            return;
        }
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        String exceptionStack = pageCache.get(CACHEKEY_EXCEPTION);
        String validateError = pageCache.get(CACHEKEY_VALIDATE_ERROR);
        String completed = pageCache.get(CACHEKEY_COMPLETE);
        // Outcomes are checked in a fixed order: exception first, then validation errors, then
        // completion. Until one is present, each tick only shows the tip and the progress.
        if (exceptionStack != null) {
            ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
            progressBar.stop();
            // removeCache clears the progress key, so the next OK click starts again at 0 and
            // launches a fresh worker.
            removeCache();
            view.hideLoading();
            view.showErrorNotification(exceptionStack);

        } else if (validateError != null) {
            // execute stores this key only when the list is non-empty, so validateErrors holds at
            // least one entry here.
            List<String> validateErrors = SerializationUtils.fromJsonString(validateError, List.class);
            ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
            progressBar.stop();
            removeCache();
            view.hideLoading();
            // A single error is shown as a notification; two or more are written to a downloadable
            // workbook instead.
            if (validateErrors.size() == 1) {
                view.showErrorNotification(validateErrors.get(0));
            } else {
                exportErrorInfo(validateErrors);
            }
        } else if (completed != null) {
            ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
            progressBar.stop();
            // The parent receives the complete flag's cached value, the string "true".
            view.returnDataToParent(completed);
            view.close();
        } else {
            String tip = getTip();
            // The percentage and the tip come from setProgress and setTip, which dealData can call
            // while it runs.
            view.showProgressLoading(new LocaleString(tip), progress);
        }
    }

    protected void setProgress(int progress) {
        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(progress));
    }

    /**
     * A missing or blank value reads as 0; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int getProgress() {
        String str = this.getPageCache().get(CACHEKEY_PROGRESS);
        if (StringUtils.isBlank(str)) {
            return 0;
        }
        return Integer.parseInt(str);
    }

    protected void setTip(String tip) {
        this.getPageCache().put(CACHEKEY_TIP, tip);
    }

    private String getTip() {
        return this.getPageCache().get(CACHEKEY_TIP);
    }

    /**
     * dealData has to call this for the form to return data and close. Without it, and without
     * errors, the ticks keep showing progress.
     */
    protected void setCompleted() {
        this.getPageCache().put(CACHEKEY_COMPLETE, String.valueOf(true));
    }

    protected void setExceptionStack(Exception exception) {
        // Only the exception's toString, its class name and message, is cached and later shown,
        // not the stack trace.
        this.getPageCache().put(CACHEKEY_EXCEPTION, exception.toString());
    }

    /**
     * 处理导入excel文件逻辑
     * 
     * @param userId 当前用户ID
     */
    private void execute(long userId, String calcNo) {
        // The try-with-resources closes the attachment stream whether dealData returns normally or
        // throws.
        try (InputStream inputStream = getInputStream()) {
            List<String> validateErrors = new ArrayList<>();
            dealData(inputStream, userId, validateErrors, calcNo);
            if (!validateErrors.isEmpty()) {
                // The errors are stored as JSON because the page cache holds strings; onProgress
                // deserializes them.
                this.getPageCache().put(CACHEKEY_VALIDATE_ERROR, SerializationUtils.toJsonString(validateErrors));
            }
        } catch (Exception e) {
            // Any exception, including one raised while reading the attachment, is logged and
            // cached for onProgress to show.
            logger.error(e);
            setExceptionStack(e);
        }
    }

    private void removeCache() {
        // The tip, complete flag and error-file URL stay in the cache; only the keys that decide
        // how the next run goes are cleared.
        getPageCache().remove(CACHEKEY_PROGRESS);
        getPageCache().remove(CACHEKEY_EXCEPTION);
        getPageCache().remove(CACHEKEY_VALIDATE_ERROR);
    }

    private InputStream getInputStream() {
        List<Map<String, Object>> attachmentDataList = getAttachmentData();
        // Only the first uploaded attachment is read; beforeClick has already ensured that at
        // least one exists.
        Map<String, Object> attachmentData = attachmentDataList.get(0);
        String fileUrl = (String)attachmentData.get("url");
        // The query string of the attachment URL carries the configKey and id that locate the file
        // in the temp file cache.
        Map<String, String> parseUrl = parseUrl(fileUrl);
        TempFileCacheDownloadable downLoadCache =
            (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content =
            downLoadCache.get(parseUrl.get("configKey"), parseUrl.get("id"));
        return content.getInputStream();
    }

    private List<Map<String, Object>> getAttachmentData() {
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl(ATTACHMENTPANEL);
        return attachmentPanel.getAttachmentData();
    }

    private void exportErrorInfo(List<String> validateErrors) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook();

        SXSSFSheet sheet = sxssfWorkbook.createSheet();
        // Row 0 holds a red, centered header, and each error then takes its own row, with error i
        // at row i + 1.
        SXSSFRow headRow = sheet.createRow(0);
        // headCell
        SXSSFCell cell = headRow.createCell(0, CellType.STRING);
        CellStyle cellStyle = sxssfWorkbook.createCellStyle();
        Font font = sxssfWorkbook.createFont();
        font.setColor(Font.COLOR_RED);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cell.setCellStyle(cellStyle);
        cell.setCellValue(
            ResManager.loadKDString("错误原因", "AbstractForecastImportPlugin_2", "mmc-mrp-report", new Object[0]));
        // bodyCell
        int errorInfoListSize = validateErrors.size();
        for (int i = 0; i < errorInfoListSize; i++) {
            String errorInfo = validateErrors.get(i);
            SXSSFRow row = sheet.createRow(i + 1);
            row.createCell(0, CellType.STRING).setCellValue(errorInfo);
        }
        // 设置固定列宽
        sheet.setColumnWidth(0, MAX_COLWIDTH);
        try {
            outStream = new ByteArrayOutputStream();
            // The workbook is written completely to memory before it is saved as a temporary file.
            sxssfWorkbook.write(outStream);
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // 创建文件缓存，生成临时下载文件
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The returned URL is cached under CACHEKEY_URL, and the view-errors button later
            // downloads it.
            String tempUrl = cache.saveAsUrl(
                ResManager.loadKDString("日志详情.xlsx", "AbstractForecastImportPlugin_3", "mmc-mrp-report", new Object[0]),
                inStream, 7200);
            // 将url保存至缓存中
            this.getPageCache().put(CACHEKEY_URL, tempUrl);
            this
                .getView().showTipNotification(ResManager.loadKDString("引入失败，点击查看详情查询错误日志",
                    "AbstractForecastImportPlugin_4", "mmc-mrp-report", new Object[0]));
            this.getView().setVisible(Boolean.TRUE, new String[] {BTN_VIEW});

        } catch (IOException e) {
            logger.error(e);
            // A write failure reaches the caller as a KDBizException that carries the I/O message.
            throw new KDBizException(e, new ErrorCode("", "export failed:" + e.getMessage()), new Object[0]);
        } finally {
            // The streams and the workbook are closed even when writing fails; an error while
            // closing is only logged.
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                sxssfWorkbook.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Hook that parses the spreadsheet, adds messages to validateErrors and reports progress or
     * completion through the protected setters. Here it does nothing, so without an override the
     * ticks keep showing progress.
     */
    protected void dealData(InputStream excelInputStream, long userId, List<String> validateErrors, String calcNo) {}

    private Map<String, String> parseUrl(String url) {
        // Splits "path?configKey=a&id=b" into {configKey=a, id=b}. A URL without "?" or a pair
        // without "=" throws ArrayIndexOutOfBoundsException, and a value containing "=" keeps only
        // its part before that "=".
        String[] urlParts = url.split("\\?");
        String[] pairs = urlParts[1].split("&");
        Map<String, String> result = Maps.newHashMapWithExpectedSize(2);
        for (String pair : pairs) {
            String[] p = pair.split("=");
            result.put(p[0], p[1]);
        }
        return result;
    }

}
