// Stand-in for an R8-outlined string concatenation (placeholder name).
package unnamed;

public final class MessageText {
    private MessageText() {
    }

    public static String withNumber(int number, String prefix) {
        return prefix + number;
    }
}
