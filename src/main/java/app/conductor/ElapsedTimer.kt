/*
 * Reports a run's elapsed milliseconds to Compose. A coroutine refreshes a remembered clock while
 * the run is going, and a stopped run uses its fixed end time.
 */
package app.conductor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

object ElapsedTimer {
    @Composable
    fun elapsedMillis(running: Boolean, startMillis: Long, endMillis: Long): Long {
        // Keyed on startMillis, so a new start re-reads the current time.
        var now by remember(startMillis) { mutableStateOf(System.currentTimeMillis()) }
        // Refresh the clock once a second while running.
        LaunchedEffect(running, startMillis) {
            while (running) {
                now = System.currentTimeMillis()
                delay(1000)
            }
        }
        return when {
            startMillis <= 0L -> 0L
            running -> (now - startMillis).coerceAtLeast(0L)
            // A start of 1000 and an end of 4500 give 3500. An end at or before the start gives 0.
            endMillis > startMillis -> endMillis - startMillis
            else -> 0L
        }
    }
}
