/*
 * Checks how AlarmEditorState turns an optional Schedule and a base Calendar into settings: the
 * defaults and stepper clamping for a new alarm, and when a daily trigger time is kept or
 * replaced. The helpers build Calendars at fixed hours relative to today, plus an enabled daily
 * Schedule around a given trigger, so that results can be compared by millis or by whole-object
 * equality.
 */
package app.conductor

import java.util.Calendar
import kotlin.test.Test
import kotlin.test.assertEquals

class ScheduleTest {
    /**
     * Starts from the current instant and shifts by days, then pins the hour and minute and zeroes
     * seconds and millis, so two calls with equal arguments give equal timeInMillis.
     */
    private fun today(hour: Int, days: Int = 0, minute: Int = 0): Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, days)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /**
     * Every other field is fixed, so an editor round trip can be checked with one equals against
     * this value.
     */
    private fun daily(trigger: Calendar) = Schedule(true, RepeatRule.DAILY, 2, 15, trigger.timeInMillis, 7, 30, setOf(1), "Pixel", true)

    @Test
    fun toSettingsStartsFromDefaultsAndClampsTheSteppers() {
        // With no Schedule the editor starts from the defaults, and the trigger is the base time
        // itself.
        val state = AlarmEditorState(null, today(8))
        val fresh = state.toSettings()
        assertEquals(
            listOf(false, RepeatRule.DAILY, 3, 30, 9, 0, emptySet<Int>(), null, false, today(8).timeInMillis),
            with(fresh) { listOf(enabled, repeatType, repeatInterval, repeatMinutes, popupCount, startDelay, daysBitmask, label, vibrate, triggerTimeMillis) },
        )
        // Each stepper is pushed past its range; the assertion below shows 0 rising to 1, 20000
        // capped at 14400, 24 capped at 23 and -1 raised to 0.
        state.setInterval(0); state.setSnoozeMinutes(20000); state.setRingCount(24); state.setStartDelay(-1)
        val clamped = state.toSettings()
        assertEquals(listOf(1, 14400, 23, 0), with(clamped) { listOf(repeatInterval, repeatMinutes, popupCount, startDelay) })
    }

    @Test
    fun dailyTriggerIsKeptUnlessStaleOrRepicked() {
        val base = today(8)
        fun trigger(initial: Calendar, edit: AlarmEditorState.() -> Unit = {}) =
            AlarmEditorState(daily(initial), base).apply(edit).toSettings().triggerTimeMillis
        // Base is today at 8; yesterday at 9 becomes today at 9, while yesterday at 7 and tomorrow
        // at 10 come back unchanged.
        assertEquals(today(9).timeInMillis, trigger(today(9, days = -1)))
        assertEquals(today(7, days = -1).timeInMillis, trigger(today(7, days = -1)))
        assertEquals(today(10, days = 1).timeInMillis, trigger(today(10, days = 1)))
        // Picking an hour rebuilds the trigger on the base date, so tomorrow at 10 becomes today
        // at 11.
        assertEquals(today(11).timeInMillis, trigger(today(10, days = 1)) { setHour(11) })
        // An opened schedule exposes its trigger's hour and minute, and converting it back without
        // edits gives an equal Schedule.
        val opened = AlarmEditorState(daily(today(7, minute = 15)), base)
        assertEquals(listOf(7, 15), listOf(opened.hour, opened.minute))
        assertEquals(daily(today(7, minute = 15)), opened.toSettings())
        // ONCE keeps its time in popupCount/startDelay: its editor starts from the base time.
        assertEquals(8, AlarmEditorState(daily(today(9)).copy(repeatType = RepeatRule.ONCE), base).hour)
    }
}
