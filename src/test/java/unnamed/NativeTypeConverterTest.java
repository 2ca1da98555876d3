/*
 * Tests a converter chosen by an integer type code. Each converter turns raw values or bridge
 * dynamic wrappers into platform objects such as Color, LocalDate, File, URI, Path, URL and Uri,
 * and bad input must raise the specific exception each case expects. Every case goes through one
 * of two helpers: convert passes the value as is, and dynamic first wraps it in DynamicFromObject.
 * Both helpers use a context backed by the Robolectric application and pass false as the last
 * argument. argb unwraps code 1 results to packed ARGB ints so colors compare as plain numbers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.net.Uri;

import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import expo.modules.kotlin.exception.DynamicCastException;
import expo.modules.kotlin.exception.UnexpectedException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeTypeConverterTest {
    /**
     * The method reference makes each context lookup return the application Robolectric created
     * for the current test.
     */
    private final ConverterContext context = RuntimeEnvironment::getApplication;

    private Object convert(int type, Object value) throws Exception {
        return new NativeTypeConverter(type).convert(value, context, false);
    }

    private Object dynamic(int type, Object value) throws Exception {
        return new NativeTypeConverter(type).convertDynamic(new DynamicFromObject(value), context, false);
    }

    private int argb(Object value) throws Exception {
        return ((Color) convert(1, value)).toArgb();
    }

    @Test
    public void colorsFromEveryForm() throws Exception {
        assertEquals(0xFF112233, argb(0xFF112233));
        assertEquals(0xFF663399, argb("  RebeccaPurple "));
        assertEquals(0x00000000, argb("transparent"));
        // The three-digit form doubles each digit (f to ff, 8 to 88, 0 to 00) and gets an opaque
        // alpha.
        assertEquals(0xFFFF8800, argb("#f80"));
        // In the four-digit form the last digit is alpha, so 8 becomes 0x88 in the top byte.
        assertEquals(0x88FF8800, argb("#F808"));
        // The eight-digit form has alpha last in the text but first in the packed int, so ff000080
        // becomes 0x80FF0000.
        assertEquals(0x80FF0000, argb("#ff000080"));
        assertEquals(0xFF123456, argb("#123456"));
        assertEquals(0xFFFF0000, argb("rgb(255, 0, 0)"));
        assertEquals(0xFFFF0000, argb("rgb(100%,0%,0%)"));
        // Alpha 50% of 255 is 127.5, which comes back as 0x80.
        assertEquals(0x800000FF, argb("rgba(0 0 255 / 50%)"));
        assertEquals(0xFF00FF00, argb("hsl(120, 100%, 50%)"));
        // A hue of -120 degrees wraps to 240, which is blue, and alpha 0.5 gives 0x80.
        assertEquals(0x800000FF, argb("hsla(-120deg 100% 50% / 0.5)"));
        // Whiteness 0.2 and blackness 0.3 leave red at 1 - 0.2 - 0.3 + 0.2 = 0.7, about 179 or
        // 0xB3, and the other channels at 0.2, or 0x33.
        assertEquals(0xFFB33333, argb("hwb(0 20% 30%)"));
        // Whiteness and blackness sum to 1.6, above 1, so the result is the grey 0x80 with no hue.
        assertEquals(0xFF808080, argb("hwb(90 80% 80%)"));
        // Array entries are 0 to 1 fractions in RGBA order, so 0.5 alpha gives 0x80.
        assertEquals(0x80FFFFFF, argb(new double[] {1, 1, 1, 0.5}));
        // The semantic list is tried in order: the first name yields no color, and the Android
        // black resource supplies the result.
        assertEquals(0xFF000000, argb(JavaOnlyMap.of("semantic", JavaOnlyArray.of("@color/none", "@android:color/black"))));
        // The light entry is the one used under the default configuration; the dark value 0.0
        // would have given transparent black.
        assertEquals(0xFF00FF00, argb(JavaOnlyMap.of("dynamic", JavaOnlyMap.of("light", (double) 0xFF00FF00, "dark", 0.0))));
    }

    @Test
    public void otherCodesConvert() throws Exception {
        Object any = new Object();
        assertEquals(any, convert(0, any));
        // The date is taken from the text's own offset, where 23:30 is still the 5th.
        assertEquals(LocalDate.of(2024, 3, 5), convert(2, "2024-03-05T23:30:00+02:00"));
        // 1709640000000 ms is 12:00 UTC on 2024-03-05, so any zone within twelve hours still lands
        // on the 5th.
        assertEquals(LocalDate.of(2024, 3, 5), convert(2, 1709640000000L));
        // Code 3 reads a number as seconds; its text form shows 1.5 seconds as "1.5s".
        assertEquals("1.5s", convert(3, 1.5).toString());
        assertEquals(new File("/tmp/a"), convert(4, "/tmp/a"));
        assertEquals(URI.create("https://x.test/a?b"), convert(5, "https://x.test/a?b"));
        assertEquals(Paths.get("/tmp/a"), convert(6, "/tmp/a"));
        // Code 7 wraps the bridge map in a MapRecord whose fields hold the plain entries.
        assertEquals(Map.of("a", 1.0), ((MapRecord) convert(7, JavaOnlyMap.of("a", 1.0))).fields);
        assertEquals(new URL("https://x.test/a"), convert(8, "https://x.test/a"));
        assertEquals(Uri.parse("content://x/1"), convert(9, "content://x/1"));
        // Code 0 returns its input unchanged (see the identity check above), and only it reports
        // isTrivial among the two codes checked.
        assertTrue(new NativeTypeConverter(0).isTrivial());
        assertFalse(new NativeTypeConverter(9).isTrivial());
    }

    @Test
    public void dynamicValuesConvert() throws Exception {
        assertEquals(true, dynamic(0, true));
        // Through a dynamic wrapper an integer comes back as a double.
        assertEquals(3.0, dynamic(0, 3));
        assertEquals("s", dynamic(0, "s"));
        // Nested bridge maps and arrays become plain Map and List values all the way down.
        assertEquals(Map.of("k", List.of(1.0)), dynamic(0, JavaOnlyMap.of("k", JavaOnlyArray.of(1.0))));
        assertEquals(List.of("a"), dynamic(0, JavaOnlyArray.of("a")));
        assertEquals(0xFF0000FF, ((Color) dynamic(1, (double) 0xFF0000FF)).toArgb());
        assertEquals(0xFFFFA500, ((Color) dynamic(1, "orange")).toArgb());
        // A three-entry array is read as RGB with an opaque alpha.
        assertEquals(0xFF00FF00, ((Color) dynamic(1, JavaOnlyArray.of(0.0, 1.0, 0.0))).toArgb());
        assertEquals(0xFFFFFFFF, ((Color) dynamic(1, JavaOnlyMap.of("semantic", JavaOnlyArray.of("@android:color/white")))).toArgb());
        assertEquals(LocalDate.of(2024, 3, 5), dynamic(2, "2024-03-05T10:00:00Z"));
        assertEquals(LocalDate.of(2024, 3, 5), dynamic(2, 1709640000000.0));
        assertEquals("2m", dynamic(3, 120.0).toString());
        assertEquals(new File("a"), dynamic(4, "a"));
        assertEquals(Map.of("a", "b"), ((MapRecord) dynamic(7, JavaOnlyMap.of("a", "b"))).fields);
        assertEquals(new URL("https://x.test/"), dynamic(8, "https://x.test/"));
        assertEquals(Uri.parse("content://x/1"), dynamic(9, "content://x/1"));
    }

    @Test
    public void nullAndMistypedValuesFail() {
        // A null dynamic fails with a ConverterException carrying the NULL_VALUE code.
        assertEquals(ConverterException.NULL_VALUE, assertThrows(ConverterException.class, () -> dynamic(0, null)).code);
        assertThrows(UnexpectedException.class, () -> convert(1, true));
        assertThrows(UnexpectedException.class, () -> convert(1, JavaOnlyMap.of("semantic", "@color/none")));
        assertThrows(UnexpectedException.class, () -> dynamic(1, false));
        assertThrows(UnexpectedException.class, () -> convert(2, 1.5));
        assertThrows(UnexpectedException.class, () -> dynamic(2, true));
        // Two entries are too few for a color array, and this fails inside the converter rather
        // than in a cast.
        assertThrows(ConverterException.class, () -> convert(1, new double[] {1, 0}));
        // A string inside a color array fails at the cast to a number.
        assertThrows(ClassCastException.class, () -> dynamic(1, JavaOnlyArray.of(1.0, "0", 0.0)));
        assertThrows(IllegalArgumentException.class, () -> convert(1, "#12"));
        assertThrows(IllegalArgumentException.class, () -> convert(1, "rgb(1, 2)"));
        // A bare date is rejected because the parser needs a time and an offset.
        assertThrows(DateTimeParseException.class, () -> convert(2, "2024-03-05"));
        assertEquals("Expected a number, but received String",
                assertThrows(ConversionError.class, () -> dynamic(3, "1")).getMessage());
        assertThrows(ConversionError.class, () -> dynamic(4, null));
        assertThrows(IllegalArgumentException.class, () -> convert(5, "a b"));
        assertThrows(DynamicCastException.class, () -> dynamic(7, "a"));
        // An unknown scheme fails when the URL is built.
        assertThrows(MalformedURLException.class, () -> convert(8, "nope://x"));
        assertThrows(DynamicCastException.class, () -> dynamic(9, null));
    }
}
