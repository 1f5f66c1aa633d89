/*
 * Holds the fixed labels and tone for one kind of new-page dialog.
 */
package app.conductor

import ge.devtool.app.ui.chrome.PillTone

internal class NewPageTemplate(
    val title: String,
    val kind: String,
    val tone: PillTone,
    val placeholder: String,
)
