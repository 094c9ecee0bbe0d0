package kd.mmc.mrp.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

/**
 * Download rights of exported temporary files.
 */
public class FilePermissionUtil {

    /**
     * Lets holders of permission item permItemId on form entityNumber of app appId download the
     * temporary file behind url.
     */
    public static void addFilePermission(String url, String appId, String entityNumber, String permItemId) {
        // The grant is stored in the common temporary file cache against this exact url. Each
        // exported file needs its own call.
        CacheFactory.getCommonCacheFactory().getTempFileCache()
                .grant(url, new TempFileCache.Permission(appId, entityNumber, permItemId));
    }
}
