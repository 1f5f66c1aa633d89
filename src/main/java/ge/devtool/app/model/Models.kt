/*
 * Plain model types for the host program's connected devices, completed-run targets and per-case
 * results.
 */
package ge.devtool.app.model

enum class DevicePlatform { ANDROID, IOS }

/** A device the host program is connected to. */
data class ConnectedDevice(val id: String, val platform: DevicePlatform)

/** What a completed run is about. */
enum class RunTargetKind { PIPELINE, CHAIN, SUITE }

/** The result of one case in a completed run. */
data class CaseOutcome(val name: String, val passed: Boolean)
