/*
 * Requested zoom ratio; ZoomControl accepts it only within its min–max range.
 */
package zoom

class ZoomValue(val ratio: Float)
