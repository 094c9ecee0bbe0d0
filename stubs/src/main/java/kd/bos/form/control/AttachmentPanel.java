// Stand-in for the platform class kd.bos.form.control.AttachmentPanel: a panel holding uploaded files (name and temp-file URL).
package kd.bos.form.control;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener l) {
        uploadListeners.add(l);
    }

    /** One map per uploaded file: "name" and "url". */
    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    /** Host: a user uploads a file. It goes to the temp file cache (two hours); the panel keeps its name and URL; listeners are told. */
    public String upload(String name, InputStream content) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, content, 7200);
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("name", name);
        a.put("url", url);
        attachmentData.add(a);
        EventObject e = new EventObject(this);
        for (UploadListener l : uploadListeners) {
            l.upload(e);
        }
        return url;
    }
}
