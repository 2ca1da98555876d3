// Stand-in for media3's MediaMetadata (placeholder name).
package unnamed;

/**
 * Metadata of a playlist or item; EMPTY has none.
 */
public final class MetadataInfo {
    public static final MetadataInfo EMPTY = new MetadataInfo(null);

    public final CharSequence title;

    public MetadataInfo(CharSequence title) {
        this.title = title;
    }
}
