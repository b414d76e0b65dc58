package geometry

import geo.AltitudePoint

/**
 * A path on the map made ready for drawing (e.g. a track segment matched to the ways).
 */
class TrackPath(val points: ArrayList<AltitudePoint>)

/**
 * The paths of a track, one per segment.
 */
class TrackPathSet(val paths: List<TrackPath>)
