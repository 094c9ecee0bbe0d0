// Stand-in for the platform class kd.bos.cache.CacheFactory: gives the temporary file cache, kept in a temp folder.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final FolderTempFileCache tempFileCache = new FolderTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    private static final class FolderTempFileCache implements TempFileCache, TempFileCacheDownloadable {
        private static final String CONFIG_KEY = "tempfile";
        private final Map<String, Path> files = new ConcurrentHashMap<>();
        private final Map<String, Long> expiries = new ConcurrentHashMap<>();
        private final Map<String, Permission> grants = new ConcurrentHashMap<>();
        private Path folder;

        @Override
        public String saveAsUrl(String name, InputStream in, int timeout) {
            String id = UUID.randomUUID().toString().replace("-", "");
            try {
                synchronized (this) {
                    if (folder == null) {
                        folder = Files.createTempDirectory("tempfile");
                    }
                }
                Path file = Files.createDirectory(folder.resolve(id)).resolve(name.replaceAll("[\\\\/:*?\"<>|]", "_"));
                Files.copy(in, file);
                files.put(id, file);
                expiries.put(id, System.currentTimeMillis() + timeout * 1000L);
                return file.toUri() + "?configKey=" + CONFIG_KEY + "&id=" + id;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Content get(String configKey, String id) {
            if (!CONFIG_KEY.equals(configKey) || id == null || !files.containsKey(id)
                    || expiries.get(id) < System.currentTimeMillis()) {
                return null;
            }
            return new Content(files.get(id));
        }

        @Override
        public InputStream getInputStream(String url) {
            Content content = get(CONFIG_KEY, idOf(url));
            return content == null ? null : content.getInputStream();
        }

        @Override
        public void grant(String url, Permission permission) {
            String id = idOf(url);
            if (id == null || !files.containsKey(id)) {
                throw new IllegalArgumentException("not a temp file URL: " + url);
            }
            grants.put(id, permission);
        }

        @Override
        public Permission getPermission(String url) {
            String id = idOf(url);
            return id == null ? null : grants.get(id);
        }

        private static String idOf(String url) {
            int q = url == null ? -1 : url.indexOf('?');
            if (q >= 0) {
                for (String pair : url.substring(q + 1).split("&")) {
                    if (pair.startsWith("id=")) {
                        return pair.substring(3);
                    }
                }
            }
            return null;
        }
    }
}
