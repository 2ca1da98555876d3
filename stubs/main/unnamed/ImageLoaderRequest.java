// Stand-in for an image loader's request for one uri (placeholder name).
package unnamed;

/**
 * A request to load the image at uri.
 */
public final class ImageLoaderRequest {
    public final String uri;

    public ImageLoaderRequest(String uri) {
        this.uri = uri;
    }
}
