/*
 * Plain JUnit checks of small helper types. They cover an ActionInvoker that calls a named method
 * on a receiver, a ClassSignature that builds a constructor descriptor from an annotation's
 * members, equality and printing of TypeKey and of value objects, a ComposeLambda that remaps
 * change bits before calling a composer, a cloneable node and an ItemTransform. Each test builds
 * its fakes from anonymous classes or lambdas and checks the returned values or the calls it
 * recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;

public class FragmentsTest {
    /**
     * Members are declared b, a, c, d, but the expected descriptor lists int, String, long[],
     * Class, which is their order sorted by name.
     */
    @interface Sample {
        String b();

        int a();

        long[] c();

        Class<?> d();
    }

    @interface Empty {
    }

    @Test
    public void actionInvokerModes() {
        List<Object> seen = new ArrayList<>();
        ActionItem item = new ActionItem() {};
        ActionTarget target = seen::add;
        ValueSink sink = seen::add;
        // The final argument is 0 for handle and 1 for accept; with 1, the IntBox reaches
        // accept(I)V as the int 7, and with 0, the argument is passed on as an ActionItem.
        ActionInvoker handle = new ActionInvoker(1, target, ActionTarget.class, "handle", "handle(Lunnamed/ActionItem;)V", 0, 0);
        assertEquals(Unit.INSTANCE, handle.invoke(item));
        new ActionInvoker(1, sink, ValueSink.class, "accept", "accept(I)V", 0, 1).invoke(new IntBox(7));
        assertEquals(List.of(item, 7), seen);
        assertEquals("handle", handle.getName());
        // Mode 0 casts its argument to ActionItem, so an IntBox throws ClassCastException.
        assertThrows(ClassCastException.class, () -> handle.invoke(new IntBox(1)));
    }

    @Test
    public void classSignatureDescribesAnnotationConstructor() {
        assertEquals("<init>(ILjava/lang/String;[JLjava/lang/Class;)V", new ClassSignature(Sample.class).describe());
        // An annotation with no members gives a no-argument constructor descriptor.
        assertEquals("<init>()V", new ClassSignature(Empty.class).describe());
    }

    @Test
    public void typeKeyPrintsSlashedPath() {
        TypeKey key = new TypeKey(new QualifiedName("a.b"), new SimpleName("c"));
        // The qualifier's dots become slashes and the simple name follows, so "a.b" and "c" print
        // as "a/b/c".
        assertEquals("a/b/c", key.toString());
        assertEquals(new TypeKey(new QualifiedName("a.b"), new SimpleName("c")), key);
        assertEquals(new TypeKey(new QualifiedName("a.b"), new SimpleName("c")).hashCode(), key.hashCode());
        assertNotEquals(new TypeKey(new QualifiedName("a"), new SimpleName("c")), key);
        // A null qualifier still works for equality and hashing, so such a key can be found in a
        // HashSet.
        assertTrue(new HashSet<>(List.of(new TypeKey(null, new SimpleName("c")))).contains(new TypeKey(null, new SimpleName("c"))));
    }

    @Test
    public void composeLambdaRerendersItsView() {
        List<Object> emitted = new ArrayList<>();
        UiComposer composer = (view, owner, enabled, modifiers, changed) -> emitted.add(List.of(view, owner, enabled, modifiers, changed));
        ViewOwner owner = new ViewOwner() {};
        ModifierSet modifiers = new ModifierSet() {};
        // Parameter 0 "different" (0b100) becomes "same" (0b010); its stability bit 3 stays; "static" (0b110) stays.
        new ComposeLambda(owner, true, modifiers, 0b1100, 0).invoke(composer, 0);
        new ComposeLambda(owner, false, modifiers, 0b110, 1).invoke(composer, 0);
        // Both emitted masks also gain bit 0 (0b1100 becomes 0b1011, 0b110 becomes 0b111), and the
        // last constructor argument, 0 or 1, picks PrimaryView or SecondaryView.
        assertEquals(List.of(List.of(PrimaryView.class, owner, true, modifiers, 0b1011),
                List.of(SecondaryView.class, owner, false, modifiers, 0b111)), emitted);
    }

    @Test
    public void cloneableNodeCopiesOnSameTree() {
        NodeTree tree = new NodeTree() {};
        CloneableNode node = new CloneableNode(tree);
        // clone() returns a new node that shares the same tree.
        Object copy = node.clone();
        assertNotSame(node, copy);
        assertSame(tree, ((CloneableNode) copy).getRoot());
    }

    @Test
    public void itemTransformReturnsMappedType() {
        TypeRef error = new TypeRef() {
            public TypeConstructorRef typeConstructor() {
                // Throws so that the test fails if the transform asks an error type for its
                // constructor.
                throw new AssertionError("error types are not inspected");
            }

            public boolean isError() {
                return true;
            }
        };
        TypeRef parameter = new TypeRef() {
            public TypeConstructorRef typeConstructor() {
                return () -> null;
            }

            public boolean isError() {
                return false;
            }
        };
        TypeSource first = new TypeSource() {};
        ItemTransform transform = new ItemTransform(List.of(first), source -> source == first ? error : parameter);
        // Each source is mapped by the function and the result is returned as it is, whether it is
        // an error type or not.
        assertSame(error, transform.transform(first));
        assertSame(parameter, transform.transform(new TypeSource() {}));
    }

    @Test
    public void valueObjectsCompareByValue() {
        Facet f1 = new Facet() {
            public String toString() {
                return "f1";
            }
        };
        Facet f2 = new Facet() {};
        DistanceVertex vertex = new DistanceVertex(0.5f, f1, f2);
        // Equality and hashing follow the distance and both facets in order, so swapping f1 and f2
        // gives an unequal vertex.
        assertEquals(new DistanceVertex(0.5f, f1, f2), vertex);
        assertEquals(new DistanceVertex(0.5f, f1, f2).hashCode(), vertex.hashCode());
        assertNotEquals(new DistanceVertex(0.5f, f2, f1), vertex);
        // Two NaN distances still compare equal, so equality does not rely on the float ==
        // operator.
        assertEquals(new DistanceVertex(Float.NaN, f1, f2), new DistanceVertex(Float.NaN, f1, f2));
        // toString lists the fields as name=value in declaration order, using each facet's own
        // toString.
        assertEquals("DistanceVertex(distance=0.5, f1=f1, f2=" + f2 + ")", vertex.toString());
        assertEquals(new ConstraintsNotMet(3), new ConstraintsNotMet(3));
        assertNotEquals(new ConstraintsNotMet(3), new ConstraintsNotMet(4));
        assertEquals("ConstraintsNotMet(reason=3)", new ConstraintsNotMet(3).toString());
    }
}
