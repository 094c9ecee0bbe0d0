// Stand-in for the platform class kd.bos.cache.tempfile.TempFileCacheDownloadable: reads a temporary file back by configKey and id.
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public interface TempFileCacheDownloadable {
    /** The file stored under that configKey and id; null when unknown or expired. */
    Content get(String configKey, String id);

    class Content {
        private final Path file;

        public Content(Path file) {
            this.file = file;
        }

        public InputStream getInputStream() {
            try {
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
