/*
 * Parses waypoints from a stream with TrackFileParser and passes each one to the listener in parse
 * order.
 */
package app.export

import android.content.Context
import java.io.InputStream

/**
 * Imports Waypoints from a InputStream.
 */
class StreamWayPointImporter : StreamImporter() {

    override fun readStream(ctx: Context, dCol: TrackListener,
                        stream: InputStream?, importListener: ImportListener?) {
        // A null stream adds nothing.
        if (stream != null) {
            TrackFileParser().parse(stream).forEach {
                dCol.addWayPoint(it)
            }
        }
    }
}
