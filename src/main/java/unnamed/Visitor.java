/*
 * A visitor type whose only method accepts another visitor.
 */
package unnamed;

public interface Visitor {
    void accept(Visitor visitor);
}
