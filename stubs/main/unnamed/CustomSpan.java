// Stand-in for React Native's ReactSpan marker interface (placeholder name).
package unnamed;

public interface CustomSpan {
}
