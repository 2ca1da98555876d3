// Stand-in for an image loader's task bound to its owner (placeholder name).
package unnamed;

/**
 * An image load task, reaching its loader through owner.
 */
public class ImageLoaderTask {
    public final OwnerReference owner;

    public ImageLoaderTask(OwnerReference owner) {
        this.owner = owner;
    }
}
