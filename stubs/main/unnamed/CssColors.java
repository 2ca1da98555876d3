// Stand-in for expo-modules-core's CSS colour tables and patterns (placeholder name).
package unnamed;

import android.graphics.Color;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.ranges.RangesKt;

/**
 * The CSS named colours and the patterns of the CSS colour functions. Inputs are expected in lower
 * case. Each function pattern has four groups, the fourth being the optional alpha.
 */
public final class CssColors {
    private static final String NAMES =
            "aliceblue f0f8ff antiquewhite faebd7 aqua 00ffff aquamarine 7fffd4 azure f0ffff " +
            "beige f5f5dc bisque ffe4c4 black 000000 blanchedalmond ffebcd blue 0000ff " +
            "blueviolet 8a2be2 brown a52a2a burlywood deb887 cadetblue 5f9ea0 chartreuse 7fff00 " +
            "chocolate d2691e coral ff7f50 cornflowerblue 6495ed cornsilk fff8dc crimson dc143c " +
            "cyan 00ffff darkblue 00008b darkcyan 008b8b darkgoldenrod b8860b darkgray a9a9a9 " +
            "darkgreen 006400 darkgrey a9a9a9 darkkhaki bdb76b darkmagenta 8b008b " +
            "darkolivegreen 556b2f darkorange ff8c00 darkorchid 9932cc darkred 8b0000 " +
            "darksalmon e9967a darkseagreen 8fbc8f darkslateblue 483d8b darkslategray 2f4f4f " +
            "darkslategrey 2f4f4f darkturquoise 00ced1 darkviolet 9400d3 deeppink ff1493 " +
            "deepskyblue 00bfff dimgray 696969 dimgrey 696969 dodgerblue 1e90ff firebrick b22222 " +
            "floralwhite fffaf0 forestgreen 228b22 fuchsia ff00ff gainsboro dcdcdc " +
            "ghostwhite f8f8ff gold ffd700 goldenrod daa520 gray 808080 green 008000 " +
            "greenyellow adff2f grey 808080 honeydew f0fff0 hotpink ff69b4 indianred cd5c5c " +
            "indigo 4b0082 ivory fffff0 khaki f0e68c lavender e6e6fa lavenderblush fff0f5 " +
            "lawngreen 7cfc00 lemonchiffon fffacd lightblue add8e6 lightcoral f08080 " +
            "lightcyan e0ffff lightgoldenrodyellow fafad2 lightgray d3d3d3 lightgreen 90ee90 " +
            "lightgrey d3d3d3 lightpink ffb6c1 lightsalmon ffa07a lightseagreen 20b2aa " +
            "lightskyblue 87cefa lightslategray 778899 lightslategrey 778899 " +
            "lightsteelblue b0c4de lightyellow ffffe0 lime 00ff00 limegreen 32cd32 linen faf0e6 " +
            "magenta ff00ff maroon 800000 mediumaquamarine 66cdaa mediumblue 0000cd " +
            "mediumorchid ba55d3 mediumpurple 9370db mediumseagreen 3cb371 mediumslateblue 7b68ee " +
            "mediumspringgreen 00fa9a mediumturquoise 48d1cc mediumvioletred c71585 " +
            "midnightblue 191970 mintcream f5fffa mistyrose ffe4e1 moccasin ffe4b5 " +
            "navajowhite ffdead navy 000080 oldlace fdf5e6 olive 808000 olivedrab 6b8e23 " +
            "orange ffa500 orangered ff4500 orchid da70d6 palegoldenrod eee8aa palegreen 98fb98 " +
            "paleturquoise afeeee palevioletred db7093 papayawhip ffefd5 peachpuff ffdab9 " +
            "peru cd853f pink ffc0cb plum dda0dd powderblue b0e0e6 purple 800080 " +
            "rebeccapurple 663399 red ff0000 rosybrown bc8f8f royalblue 4169e1 saddlebrown 8b4513 " +
            "salmon fa8072 sandybrown f4a460 seagreen 2e8b57 seashell fff5ee sienna a0522d " +
            "silver c0c0c0 skyblue 87ceeb slateblue 6a5acd slategray 708090 slategrey 708090 " +
            "snow fffafa springgreen 00ff7f steelblue 4682b4 tan d2b48c teal 008080 " +
            "thistle d8bfd8 tomato ff6347 turquoise 40e0d0 violet ee82ee wheat f5deb3 " +
            "white ffffff whitesmoke f5f5f5 yellow ffff00 yellowgreen 9acd32";

    /** Each CSS colour name, with "transparent", to its red, green, blue and alpha in 0..1. */
    public static final Map<String, List<Number>> namedColors;

    private static final String NUMBER = "[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:e[+-]?\\d+)?";
    private static final String SEPARATOR = "(?:\\s*,\\s*|\\s+)";
    private static final String COMPONENT = "(" + NUMBER + "%?)";
    private static final String PERCENT = "(" + NUMBER + ")%";
    private static final String HUE = "(" + NUMBER + ")(?:deg)?";
    private static final String ALPHA = "(?:\\s*[,/]\\s*(" + NUMBER + "%?))?\\s*\\)$";

    public static final ColorPattern shortHexPattern = new ColorPattern("^#([0-9a-f])([0-9a-f])([0-9a-f])$");
    public static final ColorPattern shortHexAlphaPattern = new ColorPattern("^#([0-9a-f])([0-9a-f])([0-9a-f])([0-9a-f])$");
    public static final ColorPattern hexAlphaPattern = new ColorPattern("^#([0-9a-f]{8})$");
    public static final ColorPattern rgbPattern = functionPattern("rgb", COMPONENT, COMPONENT);
    public static final ColorPattern rgbaPattern = functionPattern("rgba", COMPONENT, COMPONENT);
    public static final ColorPattern hslPattern = functionPattern("hsl", HUE, PERCENT);
    public static final ColorPattern hslaPattern = functionPattern("hsla", HUE, PERCENT);
    public static final ColorPattern hwbPattern = functionPattern("hwb", HUE, PERCENT);

    static {
        Map<String, List<Number>> colors = new HashMap<>();
        String[] words = NAMES.split(" ");
        for (int i = 0; i < words.length; i += 2) {
            int rgb = Integer.parseInt(words[i + 1], 16);
            colors.put(words[i], Arrays.asList((rgb >> 16) / 255.0f, ((rgb >> 8) & 255) / 255.0f, (rgb & 255) / 255.0f, 1.0f));
        }
        colors.put("transparent", Arrays.asList(0.0f, 0.0f, 0.0f, 0.0f));
        namedColors = Collections.unmodifiableMap(colors);
    }

    private CssColors() {
    }

    private static ColorPattern functionPattern(String name, String first, String other) {
        return new ColorPattern("^" + name + "\\(\\s*" + first + SEPARATOR + other + SEPARATOR + other + ALPHA);
    }

    /** A whole-input pattern. */
    public static final class ColorPattern {
        private final Pattern pattern;

        ColorPattern(String regex) {
            this.pattern = Pattern.compile(regex);
        }

        /** The match of the whole input, or null. */
        public PatternMatch find(String input) {
            Matcher matcher = pattern.matcher(input);
            return matcher.find() ? new PatternMatch(matcher.toMatchResult()) : null;
        }
    }

    /** A number out of 255, or a percentage, as 0..1. */
    public static float parseRgbComponent(String value) {
        if (value.endsWith("%")) {
            return RangesKt.coerceIn(Float.parseFloat(value.substring(0, value.length() - 1)) / 100.0f, 0.0f, 1.0f);
        }
        return RangesKt.coerceIn(Float.parseFloat(value) / 255.0f, 0.0f, 1.0f);
    }

    /** A number or a percentage as 0..1; null, for no alpha, is 1. */
    public static float parseAlpha(String value) {
        if (value == null) {
            return 1.0f;
        }
        if (value.endsWith("%")) {
            return RangesKt.coerceIn(Float.parseFloat(value.substring(0, value.length() - 1)) / 100.0f, 0.0f, 1.0f);
        }
        return RangesKt.coerceIn(Float.parseFloat(value), 0.0f, 1.0f);
    }

    /** The colour of hue in degrees (any value, taken modulo 360), saturation and lightness in 0..1. */
    public static Color hslToColor(float hue, float saturation, float lightness, float alpha) {
        float h = (((hue % 360.0f) + 360.0f) % 360.0f) / 360.0f;
        float q = lightness < 0.5f ? lightness * (1.0f + saturation) : lightness + saturation - lightness * saturation;
        float p = 2.0f * lightness - q;
        return ColorFactory.rgba(hueToChannel(p, q, h + 1.0f / 3.0f), hueToChannel(p, q, h), hueToChannel(p, q, h - 1.0f / 3.0f), alpha);
    }

    private static float hueToChannel(float p, float q, float t) {
        if (t < 0.0f) t += 1.0f;
        if (t > 1.0f) t -= 1.0f;
        if (t < 1.0f / 6.0f) return p + (q - p) * 6.0f * t;
        if (t < 0.5f) return q;
        if (t < 2.0f / 3.0f) return p + (q - p) * (2.0f / 3.0f - t) * 6.0f;
        return p;
    }
}
