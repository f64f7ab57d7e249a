/*
 * Kinds of trigger, each with a numeric importance: Visible is 0 and NavigateAlert is 100.
 */
package pl.rennero.speedmap.layer.model

enum class PointTriggerType(val importance: Int) {
    Visible(0),
    NavigateAlert(100),
}
