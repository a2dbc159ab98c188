/*
 * Enumerates update sources, with FROM_CONTROLLER as its only constant.
 */
package analytics

enum class UpdateSource {
    FROM_CONTROLLER
}
