// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString: a text in the current locale.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * This stub keeps one text for every language, whereas the platform's LocaleString keeps a text
 * per language and getLocaleValue gives the current one.
 */
public class LocaleString implements Serializable {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(value, ((LocaleString) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
