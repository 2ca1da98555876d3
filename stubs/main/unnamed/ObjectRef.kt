// Stand-in for kotlin.jvm.internal.Ref.ObjectRef, its element held in value.
package unnamed

/** A mutable cell shared between a loop and the lambdas it runs. */
class ObjectRef {
    var value: Any? = null
}
