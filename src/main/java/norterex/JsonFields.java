/*
 * Typed lookups in a json-simple object. A missing key or a JSON null gives null, or an
 * IOException in getRequired. A value of the wrong class also raises an IOException that names the
 * key, the expected type and the value.
 */
package norterex;

import java.io.IOException;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

final class JsonFields {

    private JsonFields() {
    }

    @SneakyThrows
    static <T> @NotNull T getRequired(@NotNull JSONObject json, @NotNull String key, @NotNull Class<T> type) {
        final T value = getOptional(json, key, type);
        if (value == null) {
            throw new IOException("Missing JSON field '" + key + "'.");
        }
        return value;
    }

    @SneakyThrows
    static <T> @Nullable T getOptional(@NotNull JSONObject json, @NotNull String key, @NotNull Class<T> type) {
        final Object value = json.get(key);
        // An absent key and a key mapped to JSON null both end up here.
        if (value == null) {
            return null;
        }
        // json-simple parses whole numbers as Long, so asking for Integer.class fails on a value
        // such as 5.
        if (!type.isInstance(value)) {
            throw new IOException("JSON field '" + key + "' is not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }
}
