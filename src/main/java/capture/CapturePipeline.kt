/*
 * Carries the effect processor of a pipeline; a null effectHolder means no effect.
 */
package capture

import effect.EffectProcessor

class EffectHolder(val processor: EffectProcessor)

class CapturePipeline(val effectHolder: EffectHolder?)
