// Stand-in for the boxing of kotlin.time.Duration that R8 left as a class (placeholder name).
package unnamed

import kotlin.time.Duration

/** A [Duration] boxed from the raw value that [kotlin.time.toDuration] returns to Java. */
class DurationValue(rawValue: Long) {
    val duration: Duration = Duration::class.java.getMethod("box-impl", Long::class.javaPrimitiveType).invoke(null, rawValue) as Duration

    override fun equals(other: Any?): Boolean = other is DurationValue && other.duration == duration

    override fun hashCode(): Int = duration.hashCode()

    override fun toString(): String = duration.toString()
}
