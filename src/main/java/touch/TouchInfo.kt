package touch

/**
 * What a touch hit on a map layer.
 */
class TouchInfo
