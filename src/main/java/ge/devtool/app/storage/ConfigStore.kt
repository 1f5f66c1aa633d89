/*
 * Keeps one serializable value in memory and mirrors it to a JSON file. load replaces the
 * in-memory value from disk, value reads it, and saveAsync sets it at once and queues the file
 * write. All stores share one write scope, so writes from every store run one after another.
 */
package ge.devtool.app.storage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * One value kept as JSON in [dir]/[fileName]. It holds [default] until [load] reads the file.
 */
class ConfigStore<T>(
    fileName: String,
    private val serializer: KSerializer<T>,
    default: T,
    dir: File,
) {
    private val file = File(dir, fileName)
    private val current = MutableStateFlow(default)

    val value: T get() = current.value

    /** Reads the file; with none, or one that can't be read, the value stays as it was. */
    fun load() {
        if (!file.exists()) return
        try {
            current.value = Json.decodeFromString(serializer, file.readText())
        } catch (e: Exception) {
            AppLogger.w("ConfigStore", "Couldn't read $file: ${e.message}")
        }
    }

    /** Sets the value now and writes it to the file on the IO dispatcher, one write at a time, in order, before the JVM ends. */
    fun saveAsync(v: T) {
        // Memory is updated before the write is queued, so value already returns v even if the
        // write later fails. A later load would then read back the older file.
        current.value = v
        writes.launch {
            try {
                // Creates the home folder on the first save, so a missing folder doesn't make the
                // write fail.
                file.parentFile?.mkdirs()
                file.writeText(Json.encodeToString(serializer, v))
            } catch (e: Exception) {
                AppLogger.e("ConfigStore", "Couldn't write $file", e)
            }
        }
    }

    private companion object {
        /**
         * A companion scope is shared by every ConfigStore instance, and limitedParallelism(1)
         * lets only one write run at a time across all of them.
         */
        val writes = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

        init {
            // The IO threads are daemons: writes still pending when the program ends finish first.
            Runtime.getRuntime().addShutdownHook(Thread { runBlocking { writes.coroutineContext.job.children.toList().joinAll() } })
        }
    }
}
