/*
 * Holds a ReviewFlowInfo once one is set; null before that.
 */
package review

import reviewflow.ReviewFlowInfo

class ReviewPluginHandler {
	var reviewInfo: ReviewFlowInfo? = null
}
