// Stand-in for the platform class kd.bos.cache.TempFileCache: temporary download files, reached by URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Stores the stream as a file called name for timeout seconds; the URL's query holds configKey and id. */
    String saveAsUrl(String name, InputStream in, int timeout);

    /** The stored file of a URL from saveAsUrl; null when unknown or expired. */
    InputStream getInputStream(String url);

    /** Records who may download the file of that URL (the last grant wins). */
    void grant(String url, Permission permission);

    /** The grant recorded for the file of that URL, null when none. */
    Permission getPermission(String url);

    /** Holders of permission item permItemId on form entity of app appId may download the file. */
    record Permission(String appId, String entity, String permItemId) {
    }
}
