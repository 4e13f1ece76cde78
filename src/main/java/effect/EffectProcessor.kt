/*
 * Carries the GlRenderer that snapshot code reaches through it.
 */
package effect

import gl.GlRenderer

class EffectProcessor(val renderer: GlRenderer)
