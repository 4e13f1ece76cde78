/*
 * The ordinal is the stored priority: DEFAULT 0, VERY_LOW 1, HIGHEST 2.
 */
package priority

enum class EventPriority { DEFAULT, VERY_LOW, HIGHEST }
