// Stand-in for kotlin.jvm.internal.Ref.ObjectRef as R8 renamed it (placeholder name).
package unnamed

/** A mutable cell shared between a loop and the lambdas it runs. */
class Target {
    var value: Any? = null
}
