// Stand-in for android.graphics.Color.valueOf(float, float, float, float) under a placeholder name.
package unnamed;

import android.graphics.Color;

public final class ColorFactory {
    private ColorFactory() {
    }

    public static Color rgba(float red, float green, float blue, float alpha) {
        return Color.valueOf(red, green, blue, alpha);
    }
}
