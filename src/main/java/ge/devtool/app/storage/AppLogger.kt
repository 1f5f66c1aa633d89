/*
 * Writes each message as one line on stderr, prefixed by E/ or W/ and the tag; an error with a
 * throwable also prints its stack trace.
 */
package ge.devtool.app.storage

/** Writes warnings and errors to the standard error stream. */
object AppLogger {
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("E/$tag: $message")
        throwable?.printStackTrace()
    }

    fun w(tag: String, message: String) {
        System.err.println("W/$tag: $message")
    }
}
