package app.conductor

import androidx.compose.runtime.mutableStateOf
import java.util.Calendar

/**
 * Mutable form holder for the alarm editor. Starts from an optional [Schedule] and keeps
 * each field in its own [mutableStateOf].
 */
class AlarmEditorState(
    initial: Schedule?,
    private val baseCalendar: Calendar = Calendar.getInstance(),
) {
    // The initial schedule's target millis — only set for daily schedules.
    private val fixedMillis: Long? = when (initial?.repeatType) {
        // Only daily schedules keep their time in the trigger, and every other repeat type starts
        // from the base calendar's time.
        RepeatRule.DAILY -> initial?.triggerTimeMillis
        else -> null
    }
    private val calendar = if (fixedMillis != null) {
        Calendar.getInstance().also { it.timeInMillis = fixedMillis }
    } else baseCalendar

    // Initial hour and minute shown by the time picker.
    private val calendarHour = calendar.get(Calendar.HOUR_OF_DAY)
    /**
     * computeNextTriggerMillis also compares against these two values to tell whether the picker
     * was changed.
     */
    private val calendarMinute = calendar.get(Calendar.MINUTE)

    private val _isEnabled = mutableStateOf(initial?.enabled ?: false)
    val isEnabled get() = _isEnabled.value
    fun setEnabled(v: Boolean) { _isEnabled.value = v }

    private val _repeatType = mutableStateOf(initial?.repeatType ?: RepeatRule.DAILY)
    val repeatType get() = _repeatType.value
    fun setRepeatType(v: RepeatRule) { _repeatType.value = v }

    private val _interval = mutableStateOf(initial?.repeatInterval ?: 3)
    val interval get() = _interval.value
    fun setInterval(v: Int) { _interval.value = v }

    private val _snoozeMinutes = mutableStateOf(initial?.repeatMinutes ?: 30)
    val snoozeMinutes get() = _snoozeMinutes.value
    fun setSnoozeMinutes(v: Int) { _snoozeMinutes.value = v }

    private val _ringCount = mutableStateOf(initial?.popupCount ?: 9)
    val ringCount get() = _ringCount.value
    fun setRingCount(v: Int) { _ringCount.value = v }

    private val _startDelay = mutableStateOf(initial?.startDelay ?: 0)
    val startDelay get() = _startDelay.value
    fun setStartDelay(v: Int) { _startDelay.value = v }

    private val _days = mutableStateOf(initial?.daysBitmask ?: emptySet())
    val days get() = _days.value
    fun setDays(v: Set<Int>) { _days.value = v }

    private val _label = mutableStateOf<String?>(initial?.label)
    val label get() = _label.value
    fun setLabel(v: String?) { _label.value = v }

    private val _vibrate = mutableStateOf(initial?.vibrate ?: false)
    val vibrate get() = _vibrate.value
    fun setVibrate(v: Boolean) { _vibrate.value = v }

    // Time picker state — 24h hour and minute. Left at their initial values, a daily
    // schedule keeps its original trigger millis.
    private val _hour = mutableStateOf(calendarHour)
    val hour get() = _hour.value
    fun setHour(v: Int) { _hour.value = v }

    private val _minute = mutableStateOf(calendarMinute)
    val minute get() = _minute.value
    fun setMinute(v: Int) { _minute.value = v }

    /**
     * Numeric fields are clamped here rather than in their setters, so the state can hold
     * out-of-range values until saved. Days and label pass through as set.
     */
    fun toSettings(): Schedule = Schedule(
        enabled = isEnabled,
        repeatType = repeatType,
        repeatInterval = interval.coerceIn(1, 9999),
        repeatMinutes = snoozeMinutes.coerceIn(1, 14400),
        triggerTimeMillis = computeNextTriggerMillis(),
        popupCount = ringCount.coerceIn(0, 23),
        startDelay = startDelay.coerceIn(0, 59),
        daysBitmask = days,
        label = label,
        vibrate = vibrate,
    )

    /**
     * Compute the next trigger time.
     *
     * Builds today's date at the picker's hour and minute. When a daily schedule's time was left
     * unchanged, its original trigger is kept, unless that trigger is not after the base calendar
     * while the picked time today is.
     */
    private fun computeNextTriggerMillis(): Long {
        // The date comes from a fresh calendar at save time, not from baseCalendar.
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, _hour.value.coerceIn(0, 23))
        c.set(Calendar.MINUTE, _minute.value.coerceIn(0, 59))
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        val candidate = c.timeInMillis
        // This compares the unclamped picker values, so changing the time and then restoring it
        // still counts as unchanged.
        if (fixedMillis != null && _hour.value == calendarHour && _minute.value == calendarMinute) {
            // User didn't touch the picker — preserve the original, unless it is stale.
            val roundedBase = baseCalendar.timeInMillis
            // An original trigger of yesterday 09:00 with base today 08:00 is replaced by today
            // 09:00. With an original of yesterday 07:00, today 07:00 is also not after the base,
            // so the original is kept.
            return if (fixedMillis <= roundedBase && candidate > roundedBase) {
                candidate  // original target is stale
            } else {
                fixedMillis
            }
        }
        return candidate
    }
}
