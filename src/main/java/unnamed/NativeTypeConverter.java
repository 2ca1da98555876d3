/*
 * Converts values from the React Native bridge into Java and Android types, chosen by the integer
 * type fixed at construction. Type 0 passes values through, 1 builds a Color, 2 a LocalDate, 3 a
 * duration in seconds, 4 a File, 5 a URI, 6 a Path, 7 a MapRecord and 8 a URL; any other value
 * builds an Android Uri. convert takes values that are already unwrapped, while convertDynamic
 * first inspects a bridge Dynamic by its ReadableType. getExpectedType declares the native kinds
 * each type accepts. Both color paths share parseColor and fromComponents.
 */
package unnamed;

import android.graphics.Color;
import android.net.Uri;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import expo.modules.kotlin.exception.DynamicCastException;
import expo.modules.kotlin.exception.UnexpectedException;
import expo.modules.kotlin.jni.ExpectedType;
import expo.modules.kotlin.jni.SingleType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Reflection;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class NativeTypeConverter extends ValueConverter {
    /**
     * Selects the branch in all four switch methods. Values outside 0–8 fall to each default
     * branch.
     */
    public final int type;

    public NativeTypeConverter(int type) {
        super();
        this.type = type;
    }

    /**
     * Needs at least three entries. A fourth entry becomes alpha, otherwise alpha is 1.0, and
     * entries after the fourth are ignored. Values are narrowed to float without range checks, so
     * {1.0, 0.5, 0.0} gives opaque rgba(1.0, 0.5, 0.0).
     */
    public static Color fromComponents(double[] components) throws ConverterException {
        if (components.length < 3) {
            throw new ConverterException(MessageText.withNumber(components.length, "Color components array must contain at least 3 values (red, green, blue), but got "), (Throwable) null);
        }
        return ColorFactory.rgba((float) components[0], (float) components[1], (float) components[2], components.length < 4 ? 1.0f : (float) components[3]);
    }

    /**
     * Tries the forms in a fixed order: named CSS colors, then the hex forms when the input starts
     * with '#', then rgb/rgba, hsl/hsla and hwb, and finally Android's Color.parseColor.
     */
    public static Color parseColor(String input) {
        // Trimming and lowercasing with Locale.ROOT make every lookup case-insensitive whatever
        // the device locale is.
        String inputStr = StringsKt.trim(input).toString().toLowerCase(Locale.ROOT);
        // A named color's list holds four numbers, used directly as red, green, blue and alpha.
        List<Number> list = CssColors.namedColors.get(inputStr);
        if (list != null) {
            return ColorFactory.rgba(list.get(0).floatValue(), list.get(1).floatValue(), list.get(2).floatValue(), list.get(3).floatValue());
        }
        if (StringsKt.startsWith(inputStr, '#', false)) {
            // Each of the three captured digits is doubled before parsing. For example "#f80"
            // becomes "ff", "88" and "00", which is 255, 136 and 0, giving about (1.0, 0.533, 0.0)
            // and fully opaque.
            PatternMatch shortHexMatch = CssColors.shortHexPattern.find(inputStr);
            if (shortHexMatch != null) {
                GroupValues groups = shortHexMatch.groupValues();
                String redHex = StringsKt.repeat(groups.get(1), 2);
                CharsKt.checkRadix(16);
                int red = Integer.parseInt(redHex, 16);
                String greenHex = StringsKt.repeat(groups.get(2), 2);
                CharsKt.checkRadix(16);
                int green = Integer.parseInt(greenHex, 16);
                String blueHex = StringsKt.repeat(groups.get(3), 2);
                CharsKt.checkRadix(16);
                int blue = Integer.parseInt(blueHex, 16);
                return ColorFactory.rgba(red / 255.0f, green / 255.0f, blue / 255.0f, 1.0f);
            }
            // The same doubling applies, with a fourth digit for alpha. For example "#f808" has
            // alpha "88", which is 136/255, about 0.533.
            PatternMatch shortHexAlphaMatch = CssColors.shortHexAlphaPattern.find(inputStr);
            if (shortHexAlphaMatch != null) {
                GroupValues groups = shortHexAlphaMatch.groupValues();
                String redHex = StringsKt.repeat(groups.get(1), 2);
                CharsKt.checkRadix(16);
                int red = Integer.parseInt(redHex, 16);
                String greenHex = StringsKt.repeat(groups.get(2), 2);
                CharsKt.checkRadix(16);
                int green = Integer.parseInt(greenHex, 16);
                String blueHex = StringsKt.repeat(groups.get(3), 2);
                CharsKt.checkRadix(16);
                int blue = Integer.parseInt(blueHex, 16);
                String alphaHex = StringsKt.repeat(groups.get(4), 2);
                CharsKt.checkRadix(16);
                int alpha = Integer.parseInt(alphaHex, 16);
                return ColorFactory.rgba(red / 255.0f, green / 255.0f, blue / 255.0f, alpha / 255.0f);
            }
            // The captured hex is read as RRGGBBAA, from the high byte to the low byte. It is
            // parsed as a long because eight hex digits can exceed the int range: "ff000080" is
            // 4278190208, which gives red 255/255 and alpha 128/255, about 0.502.
            PatternMatch hexAlphaMatch = CssColors.hexAlphaPattern.find(inputStr);
            if (hexAlphaMatch != null) {
                GroupValues groups = hexAlphaMatch.groupValues();
                String hex = (String) groups.get(1);
                CharsKt.checkRadix(16);
                long rgba = Long.parseLong(hex, 16);
                return ColorFactory.rgba((((int) (rgba >> 24)) & 255) / 255.0f, (((int) (rgba >> 16)) & 255) / 255.0f, (((int) (rgba >> 8)) & 255) / 255.0f, (((int) rgba) & 255) / 255.0f);
            }
            // A '#' input that none of the three patterns matched goes to Android's parser. That
            // parser throws IllegalArgumentException on input it cannot read.
            Color colorValueOf = Color.valueOf(Color.parseColor(inputStr));
            return colorValueOf;
        }
        String lowerCase = StringsKt.trim(inputStr).toString().toLowerCase(Locale.ROOT);
        // rgb is tried before rgba. Whichever one matches, groups 1–3 are the channels and group 4
        // is the alpha.
        PatternMatch rgbMatch = CssColors.rgbPattern.find(lowerCase);
        if (rgbMatch == null) {
            rgbMatch = CssColors.rgbaPattern.find(lowerCase);
        }
        if (rgbMatch != null) {
            GroupValues groups = rgbMatch.groupValues();
            float red = CssColors.parseRgbComponent((String) groups.get(1));
            float green = CssColors.parseRgbComponent((String) groups.get(2));
            float blue = CssColors.parseRgbComponent((String) groups.get(3));
            String alphaText = groups.get(4);
            // An empty alpha group is passed on as null
            if (alphaText.length() == 0) {
                alphaText = null;
            }
            return ColorFactory.rgba(red, green, blue, CssColors.parseAlpha(alphaText));
        }
        PatternMatch hslMatch = CssColors.hslPattern.find(lowerCase);
        if (hslMatch == null) {
            hslMatch = CssColors.hslaPattern.find(lowerCase);
        }
        if (hslMatch != null) {
            GroupValues groups = hslMatch.groupValues();
            // The hue is used as given. Saturation and lightness are percentages divided by 100
            // and clamped to [0, 1], so a saturation of 150 becomes 1.5 and then 1.0.
            float hue = Float.parseFloat((String) groups.get(1));
            float saturation = Float.parseFloat((String) groups.get(2)) / 100.0f;
            float lightness = Float.parseFloat((String) groups.get(3)) / 100.0f;
            String alphaText = groups.get(4);
            if (alphaText.length() == 0) {
                alphaText = null;
            }
            return CssColors.hslToColor(hue, RangesKt.coerceIn(saturation, 0.0f, 1.0f), RangesKt.coerceIn(lightness, 0.0f, 1.0f), CssColors.parseAlpha(alphaText));
        }
        PatternMatch hwbMatch = CssColors.hwbPattern.find(lowerCase);
        if (hwbMatch != null) {
            GroupValues groups = hwbMatch.groupValues();
            // The hue is used unscaled, and whiteness and blackness are percentages turned into
            // fractions, as in the hsl branch.
            float hue = Float.parseFloat((String) groups.get(1));
            float whitenessPercent = Float.parseFloat((String) groups.get(2)) / 100.0f;
            float blacknessPercent = Float.parseFloat((String) groups.get(3)) / 100.0f;
            String alphaText = groups.get(4);
            if (alphaText.length() == 0) {
                alphaText = null;
            }
            float alpha = CssColors.parseAlpha(alphaText);
            float whiteness = RangesKt.coerceIn(whitenessPercent, 0.0f, 1.0f);
            float blackness = RangesKt.coerceIn(blacknessPercent, 0.0f, 1.0f);
            // Whiteness and blackness are scaled down when together they exceed 1
            float whiteAndBlack = whiteness + blackness;
            if (whiteAndBlack > 1.0f) {
                whiteness /= whiteAndBlack;
            }
            if (whiteAndBlack > 1.0f) {
                blackness /= whiteAndBlack;
            }
            // Starts from the fully saturated hue at lightness 0.5 and mixes each channel as
            // channel * (1 - w - b) + w. With w 0.2 and b 0.3, a channel of 1.0 becomes 0.7 and a
            // channel of 0 becomes 0.2. After rescaling, remaining is 0 and every channel equals
            // the whiteness, so the result is grey.
            Color pureHue = CssColors.hslToColor(hue, 1.0f, 0.5f, 1.0f);
            float fRed = pureHue.red();
            float remaining = 1.0f - whiteness - blackness;
            float fGreen = pureHue.green() * remaining + whiteness;
            float fBlue = pureHue.blue() * remaining + whiteness;
            return ColorFactory.rgba(RangesKt.coerceIn(fRed * remaining + whiteness, 0.0f, 1.0f), RangesKt.coerceIn(fGreen, 0.0f, 1.0f), RangesKt.coerceIn(fBlue, 0.0f, 1.0f), alpha);
        }
        // The fallback gets the trimmed, lowercased input.
        Color colorValueOf2 = Color.valueOf(Color.parseColor(inputStr));
        return colorValueOf2;
    }

    /**
     * Types 1–9 always report non-trivial. Type 0 and any value above 9 use the superclass answer.
     */
    @Override
    public boolean isTrivial() {
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return false;
            default:
                return super.isTrivial();
        }
    }

    /**
     * Each branch expects the kind getExpectedType declares. Only types 1 and 2 test the class and
     * throw UnexpectedException naming it. The other casts throw ClassCastException on a mismatch,
     * and a null Double in type 3 fails on unboxing.
     */
    @Override
    public final Object convert(Object value, ConverterContext context, boolean forceConversion) throws UnexpectedException, MalformedURLException, ConverterException {
        switch (this.type) {
            case 0:
                return value;
            case 1:
                if (value instanceof Integer) {
                    // An Integer is taken as a packed ARGB color int.
                    Color colorValueOf = Color.valueOf(((Number) value).intValue());
                    return colorValueOf;
                }
                if (value instanceof String) {
                    return parseColor((String) value);
                }
                if (value instanceof double[]) {
                    return fromComponents((double[]) value);
                }
                if (value instanceof ReadableMap) {
                    // A map is resolved by React Native's ColorPropConverter with the Android
                    // context. A null result is turned into an exception instead of being
                    // returned.
                    Color colorInstance = ColorPropConverter.getColorInstance((ReadableMap) value, context.androidContext());
                    if (colorInstance != null) {
                        return colorInstance;
                    }
                    throw new UnexpectedException("ColorPropConverter returned null for a non-null color value.", null);
                }
                throw new UnexpectedException("Unknown argument type: " + Reflection.getOrCreateKotlinClass(value.getClass()), null);
            case 2:
                if (value instanceof String) {
                    // ISO_DATE_TIME requires a time part, so a date-only string throws
                    // DateTimeParseException. The time and any offset are dropped from the result.
                    LocalDate parsedDate = LocalDate.parse((CharSequence) value, DateTimeFormatter.ISO_DATE_TIME);
                    return parsedDate;
                }
                if (!(value instanceof Long)) {
                    throw new UnexpectedException("Unknown argument type: " + Reflection.getOrCreateKotlinClass(value.getClass()), null);
                }
                // The Long is epoch milliseconds, converted in the device's default zone. An
                // instant near midnight UTC can therefore give the previous or next day depending
                // on the device.
                LocalDate epochDate = Instant.ofEpochMilli(((Number) value).longValue()).atZone(ZoneId.systemDefault()).toLocalDate();
                return epochDate;
            case 3:
                // The double counts seconds, so 1.5 becomes a duration of 1.5 seconds wrapped in
                // DurationValue.
                return new DurationValue(DurationKt.toDuration((Double) value, DurationUnit.SECONDS));
            case 4:
                return new File((String) value);
            case 5:
                URI uri = URI.create((String) value);
                return uri;
            case 6:
                Path path = Paths.get((String) value);
                return path;
            case 7:
                // The bridge map is copied to a HashMap before it is wrapped.
                return new MapRecord(((ReadableMap) value).toHashMap());
            case 8:
                return new URL((String) value);
            // Any type other than 0–8 parses the string as an Android Uri.
            default:
                Uri uri2 = Uri.parse((String) value);
                return uri2;
        }
    }

    @Override
    public final ExpectedType getExpectedType() {
        switch (this.type) {
            case 0:
                return new ExpectedType(NativeValueKind.ANY);
            case 1:
                // These four alternatives match the four branches in convert: int, string, double
                // array and map.
                return new ExpectedType(new SingleType(NativeValueKind.INT, null), new SingleType(NativeValueKind.STRING, null), new SingleType(NativeValueKind.PRIMITIVE_ARRAY, new ExpectedType[]{new ExpectedType(NativeValueKind.DOUBLE)}), new SingleType(NativeValueKind.READABLE_MAP, null));
            case 2:
                return new ExpectedType(new SingleType(NativeValueKind.LONG, null), new SingleType(NativeValueKind.STRING, null));
            case 3:
                return new ExpectedType(NativeValueKind.DOUBLE);
            case 4:
                return new ExpectedType(NativeValueKind.STRING);
            case 5:
                return new ExpectedType(NativeValueKind.STRING);
            case 6:
                return new ExpectedType(NativeValueKind.STRING);
            case 7:
                return new ExpectedType(NativeValueKind.READABLE_MAP);
            case 8:
                return new ExpectedType(NativeValueKind.STRING);
            default:
                return new ExpectedType(NativeValueKind.STRING);
        }
    }

    @Override
    public final Object convertDynamic(Dynamic value, ConverterContext context, boolean isOptional) throws DynamicCastException, UnexpectedException, MalformedURLException, ConversionError, ConverterException {
        // Dispatches on the bridge value's ReadableType instead of its Java class. Every branch
        // reads the value through the Dynamic accessors.
        switch (this.type) {
            case 0: {
                Object result = null;
                ReadableType valueType = value.getType();
                switch (valueType) {
                    // Numbers always come out as Double, and maps and arrays as HashMap and
                    // ArrayList. Null throws ConverterException with NULL_VALUE, and isOptional is
                    // not consulted.
                    case Boolean:
                        result = value.asBoolean();
                        break;
                    case Number:
                        result = value.asDouble();
                        break;
                    case String:
                        result = value.asString();
                        if (result == null) {
                            throw new DynamicCastException(Reflection.getOrCreateKotlinClass(String.class));
                        }
                        break;
                    case Map: {
                        ReadableMap readableMapAsMap = value.asMap();
                        if (readableMapAsMap == null) {
                            throw new DynamicCastException(Reflection.getOrCreateKotlinClass(ReadableMap.class));
                        }
                        result = readableMapAsMap.toHashMap();
                        break;
                    }
                    case Array: {
                        ReadableArray readableArrayAsArray = value.asArray();
                        if (readableArrayAsArray == null) {
                            throw new DynamicCastException(Reflection.getOrCreateKotlinClass(ReadableArray.class));
                        }
                        result = readableArrayAsArray.toArrayList();
                        break;
                    }
                    case Null:
                        throw new ConverterException(ConverterException.NULL_VALUE);
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                return result;
            }
            case 1: {
                ReadableType valueType = value.getType();
                switch (valueType) {
                    case Number: {
                        // Java's double-to-int cast saturates, so colors must arrive as signed
                        // 32-bit values. For example 4294901760 becomes 2147483647.
                        Color colorValueOf = Color.valueOf((int) value.asDouble());
                        return colorValueOf;
                    }
                    case String: {
                        String text = value.asString();
                        if (text == null) {
                            throw new DynamicCastException(Reflection.getOrCreateKotlinClass(String.class));
                        }
                        Color color = parseColor(text);
                        return color;
                    }
                    case Array: {
                        ReadableArray readableArrayAsArray2 = value.asArray();
                        if (readableArrayAsArray2 == null) {
                            throw new DynamicCastException(Reflection.getOrCreateKotlinClass(ReadableArray.class));
                        }
                        // Each element is cast to Double, so a non-number element throws
                        // ClassCastException. The values are then copied into a double[] and
                        // checked by fromComponents for at least three entries.
                        Iterable<Object> items = readableArrayAsArray2.toArrayList();
                        ArrayList doubles = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
                        for (Object item : items) {
                            doubles.add((Double) item);
                        }
                        double[] components = new double[doubles.size()];
                        Iterator it = doubles.iterator();
                        int index = 0;
                        while (it.hasNext()) {
                            components[index] = ((Number) it.next()).doubleValue();
                            index++;
                        }
                        Color colorFromComponents = fromComponents(components);
                        return colorFromComponents;
                    }
                    case Map: {
                        ReadableMap readableMapAsMap2 = value.asMap();
                        if (readableMapAsMap2 == null) {
                            throw new DynamicCastException(Reflection.getOrCreateKotlinClass(ReadableMap.class));
                        }
                        Color colorInstance = ColorPropConverter.getColorInstance(readableMapAsMap2, context.androidContext());
                        if (colorInstance != null) {
                            return colorInstance;
                        }
                        throw new UnexpectedException("ColorPropConverter returned null for a non-null color value.", null);
                    }
                    default:
                        throw new UnexpectedException("Unknown argument type: " + value.getType(), null);
                }
            }
            case 2: {
                ReadableType valueType = value.getType();
                switch (valueType) {
                    case String: {
                        // The string goes straight to the parser, so the time-part rule from
                        // convert applies here too.
                        LocalDate parsedDate = LocalDate.parse(value.asString(), DateTimeFormatter.ISO_DATE_TIME);
                        return parsedDate;
                    }
                    case Number: {
                        // The number is truncated to whole milliseconds before the zone
                        // conversion.
                        LocalDate epochDate = Instant.ofEpochMilli((long) value.asDouble()).atZone(ZoneId.systemDefault()).toLocalDate();
                        return epochDate;
                    }
                    default:
                        throw new UnexpectedException("Unknown argument type: " + value.getType(), null);
                }
            }
            case 3: {
                Object result = null;
                // Any other type is reported through reportTypeMismatch. If that call returns
                // normally, the result stays null.
                if (value.getType() == ReadableType.Number) {
                    result = new DurationValue(DurationKt.toDuration(value.asDouble(), DurationUnit.SECONDS));
                } else {
                    ErrorMessages.reportTypeMismatch(value.getType(), "Expected a number, but received ");
                }
                return result;
            }
            case 4: {
                // Only File checks for a null string. The URI, Path and URL branches pass asString
                // straight through, and URL throws MalformedURLException on bad input.
                String path = value.asString();
                if (path == null) {
                    throw new ConversionError("Cannot convert " + value.getType() + " to File", (Throwable) null);
                }
                return new File(path);
            }
            case 5: {
                URI uri = URI.create(value.asString());
                return uri;
            }
            case 6: {
                Path path = Paths.get(value.asString());
                return path;
            }
            case 7: {
                ReadableMap readableMapAsMap3 = value.asMap();
                if (readableMapAsMap3 == null) {
                    throw new DynamicCastException(Reflection.getOrCreateKotlinClass(ReadableMap.class));
                }
                return new MapRecord(readableMapAsMap3.toHashMap());
            }
            case 8:
                return new URL(value.asString());
            default: {
                String text = value.asString();
                // A null string or a null parse result both end in DynamicCastException for Uri.
                Uri uri2 = text != null ? Uri.parse(text) : null;
                if (uri2 != null) {
                    return uri2;
                }
                throw new DynamicCastException(Reflection.getOrCreateKotlinClass(Uri.class));
            }
        }
    }
}
