// Stand-in for React Native's ColorPropConverter.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Resolves a JavaScript colour value: a packed ARGB number, or an object naming platform colours
 * ({@code semantic}: resource paths such as "@android:color/black" or "?attr/colorAccent", tried in
 * order) or light and dark variants ({@code dynamic}: {light, dark}).
 */
public final class ColorPropConverter {
    private ColorPropConverter() {
    }

    /** The colour, or null when the value names none that resolves. */
    public static Color getColorInstance(Object value, Context context) {
        if (value instanceof Number) {
            return Color.valueOf((int) ((Number) value).longValue());
        }
        if (value instanceof ReadableMap) {
            value = ((ReadableMap) value).toHashMap();
        }
        if (!(value instanceof Map)) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        Object semantic = map.get("semantic");
        if (semantic != null) {
            List<?> paths = semantic instanceof List ? (List<?>) semantic : Collections.singletonList(semantic);
            for (Object path : paths) {
                Integer color = resolve(context, (String) path);
                if (color != null) {
                    return Color.valueOf(color);
                }
            }
            // When no semantic path resolves, this stub returns null; React Native throws a
            // JSApplicationCausedNativeException instead.
            return null;
        }
        if (map.get("dynamic") instanceof Map) {
            int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return getColorInstance(((Map<?, ?>) map.get("dynamic")).get(night == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light"), context);
        }
        // A map with neither key gives null in this stub, where React Native throws because the
        // value is not a number or colour object.
        return null;
    }

    private static Integer resolve(Context context, String path) {
        boolean attribute = path.startsWith("?");
        String reference = path.substring(1);
        String packageName = context.getPackageName();
        int colon = reference.indexOf(':');
        if (colon >= 0) {
            packageName = reference.substring(0, colon);
            reference = reference.substring(colon + 1);
        }
        int slash = reference.indexOf('/');
        if (slash < 0) {
            return null;
        }
        int id = context.getResources().getIdentifier(reference.substring(slash + 1), reference.substring(0, slash), packageName);
        if (id == 0) {
            return null;
        }
        if (!attribute) {
            return context.getColor(id);
        }
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(id, typedValue, true)) {
            return null;
        }
        return typedValue.resourceId != 0 ? context.getColor(typedValue.resourceId) : typedValue.data;
    }
}
