/*
 * State-free type held by ReviewPluginHandler.
 */
package reviewflow

class ReviewFlowInfo
