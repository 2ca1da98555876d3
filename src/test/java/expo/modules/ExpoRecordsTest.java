/*
 * Tests records for the Expo runtime and two small invokers. codec() reads each record class's
 * static codec field by reflection; the record tests decode maps into records, compare them
 * through equals and hashCode, and encode them back into maps. The audio test checks that metadata
 * and lock-screen updates land on a player or a playlist depending on an integer selector.
 */
package expo.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import expo.modules.audio.AudioLockScreenOptions;
import expo.modules.audio.AudioMetadataUpdate;
import expo.modules.audio.AudioPlayer;
import expo.modules.audio.AudioPlaylist;
import expo.modules.audio.Metadata;
import expo.modules.audio.PlayerMetadataSetter;
import expo.modules.crypto.DigestOptions;
import expo.modules.sqlite.DatabaseChangeEvent;
import expo.modules.sqlite.OpenDatabaseOptions;
import expo.modules.sqlite.RunResult;

import io.github.expo.modules.v2.records.Record;
import io.github.expo.modules.v2.records.RecordCodec;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;

import unnamed.ChangeType;
import unnamed.DigestEncoding;

public class ExpoRecordsTest {
    /** The codec a record class holds for the Expo runtime. */
    @SuppressWarnings("unchecked")
    private static <T extends Record> RecordCodec<T> codec(Class<T> type) throws Exception {
        // The field is static, so get(null) reads it; setAccessible lets the read succeed whatever
        // the field's visibility.
        Field field = type.getDeclaredField("recordCodec$ExpoModulesV2");
        field.setAccessible(true);
        return (RecordCodec<T>) field.get(null);
    }

    @Test
    public void audioUpdatesReachPlayerOrPlaylist() {
        AudioPlayer player = new AudioPlayer();
        AudioPlaylist playlist = new AudioPlaylist();
        Metadata metadata = new Metadata();
        AudioLockScreenOptions options = new AudioLockScreenOptions();
        // invoke returns Unit.INSTANCE. Selector 0 applies the boolean and the options to the
        // player, and selector 1 applies the boolean and the metadata to the playlist, as the
        // assertions below show.
        assertEquals(Unit.INSTANCE, new AudioMetadataUpdate(player, true, metadata, options, 0).invoke());
        new AudioMetadataUpdate(playlist, false, metadata, options, 1).invoke();
        assertTrue(player.activeForLockScreen);
        assertSame(options, player.lockScreenOptions);
        assertFalse(playlist.activeForLockScreen);
        assertSame(metadata, playlist.metadata);
        Metadata next = new Metadata();
        assertEquals(Unit.INSTANCE, new PlayerMetadataSetter(player, next, 0).invoke());
        new PlayerMetadataSetter(playlist, next, 1).invoke();
        assertSame(next, player.metadata);
        assertSame(next, playlist.metadata);
        // Selector 0 on a playlist throws ClassCastException: the integer, not the object's
        // runtime type, decides the cast.
        assertThrows(ClassCastException.class, () -> new PlayerMetadataSetter(playlist, next, 0).invoke());
    }

    @Test
    public void digestOptionsDecodeAndCompare() throws Exception {
        // The string "base64" decodes to DigestEncoding.BASE64, and encoding writes the same
        // lowercase string back.
        DigestOptions options = codec(DigestOptions.class).decode(Map.of("encoding", "base64"));
        assertEquals(new DigestOptions(DigestEncoding.BASE64), options);
        assertNotEquals(new DigestOptions(DigestEncoding.HEX), options);
        assertEquals(Map.of("encoding", "base64"), codec(DigestOptions.class).encode(options));
        // A name with no matching constant, such as "md5", makes decoding throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> codec(DigestOptions.class).decode(Map.of("encoding", "md5")));
    }

    @Test
    public void sqliteRecordsRoundTripWithDataClassEquality() throws Exception {
        // Only one key is given, yet the result equals OpenDatabaseOptions(true, false, true), so
        // the absent keys take default values.
        OpenDatabaseOptions open = codec(OpenDatabaseOptions.class).decode(Map.of("enableChangeListener", true));
        assertEquals(new OpenDatabaseOptions(true, false, true), open);
        assertNotEquals(new OpenDatabaseOptions(true, false, false), open);
        // Hashing folds each field as h * 31 + field, using Boolean hashes 1231 for true and 1237
        // for false: (1231 * 31 + 1237) * 31 + 1231 for (true, false, true).
        assertEquals((1231 * 31 + 1237) * 31 + 1231, open.hashCode());

        // rowId arrives as the double 7.0 and must decode to the integer 7 for the equality below
        // to hold.
        Map<String, Object> fields = Map.of("databaseName", "main", "databaseFilePath", "/db", "tableName", "t", "rowId", 7.0, "typeId", "update");
        DatabaseChangeEvent event = codec(DatabaseChangeEvent.class).decode(fields);
        assertEquals(new DatabaseChangeEvent("main", "/db", "t", 7, ChangeType.UPDATE), event);
        assertNotEquals(new DatabaseChangeEvent("main", "/db", "t", 8, ChangeType.UPDATE), event);
        // The same fold applied to five fields: three strings, the row id 7 and the enum
        // constant's hash.
        assertEquals(((("main".hashCode() * 31 + "/db".hashCode()) * 31 + "t".hashCode()) * 31 + 7) * 31 + ChangeType.UPDATE.hashCode(), event.hashCode());
        // The enum encodes back to its lowercase name "update".
        assertEquals("update", codec(DatabaseChangeEvent.class).encode(event).get("typeId"));

        RunResult run = new RunResult(2, 7L, List.of("a"));
        // Encoding and then decoding yields an equal record.
        assertEquals(run, codec(RunResult.class).decode(codec(RunResult.class).encode(run)));
        assertNotEquals(new RunResult(7, 2L, List.of("a")), run);
        // Swapping the two numbers gives an unequal record; the expected hash folds 7 first, then
        // 2, then the list's hash, and Long.hashCode(7) is 7.
        assertEquals((7 * 31 + 2) * 31 + List.of("a").hashCode(), run.hashCode());
    }
}
