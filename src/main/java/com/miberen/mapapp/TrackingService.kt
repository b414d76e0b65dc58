/*
 * Runs a long-lived Android service that owns the location feed and drives five modes: track
 * recording, locate-me, goto to a waypoint, following a stored route, and navigation. Each mode is
 * a pair of initializing and running bits in one state integer. Modes are started and stopped
 * through TrackingBinder calls or notification-button broadcasts, and most of them start the
 * location provider and set their initializing bit. The first fix handled by onLocationsUpdated
 * promotes that bit to running. Fixes are processed on a single-thread executor, which updates
 * speed, distance, altitude and bearing, records track points, checks stops and route targets, and
 * pushes results to registered callbacks. Notifications share one foreground anchor id, and track
 * counters are saved to private preferences in onDestroy and restored in onCreate.
 */
package com.miberen.mapapp

import app.coords.AltitudeModel
import app.coords.DistanceFormatter
import app.coords.LastKnownLocationSource
import app.coords.LocationManagerWrapper
import app.coords.LogUtil
import app.coords.PendingIntentFlags
import app.coords.StopChecker
import app.coords.StopDurationFormatter
import app.coords.TimeFormatter
import app.coords.UnitFormatter
import app.coords.updatePoint
import app.routes.RouteRepository
import app.routes.TrackManager
import data.WayPointManager
import positioning.LocationProvider
import core.CoreStrings
import lib.LibStrings
import wear.WearAction
import wear.WearNotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.SensorManager
import android.location.Location
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.SoundPool
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.preference.PreferenceManager

import nav.NavRoute
import nav.Navigator

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Altitude
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.model.WayPoint
import com.miberen.navigation.NavigationUpdateInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.max

class TrackingService : LifecycleService(), LocationProvider.Listener, LocationManagerWrapper.OrientationListener,
    AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Bitmask of the STATE_* flags in the companion object, and several modes can be set at once.
     * For example, track record running together with goto running is 128 or 512 = 640. Zero means
     * no mode at all, which stopLocating and the provider swap in onSharedPreferenceChanged test
     * for.
     */
    private var state = 0

    /**
     * Logs every change of the recorded time accumulated before the current running stretch.
     * pauseTracking adds each finished stretch here, and startTrackRecording sets it back to 0.
     */
    private fun setTimeTrackSoFar(v: Long) {
        LogUtil.log("timeTrackSoFar: $v")
        timeTrackSoFar = v
    }

    /**
     * Logs every change of the moment, in System.currentTimeMillis terms, at which the current
     * running stretch of a recording began. getTimeTrackTotal and the time gate of stop detection
     * both measure from this value.
     */
    private fun setTimeTrackStart(v: Long) {
        LogUtil.log("timeTrackStart: $v")
        timeTrackStart = v
    }

    /**
     * Target of goto mode, created by addWayPoint. stopGoto does not clear it, so getNextStopName
     * and getGotoWaypointId read it after goto ends, while the reach check in
     * processLocationUpdate also requires the goto running bit.
     */
    private var nextWayPoint: WayPoint? = null
    /**
     * Distance in metres and bearing in degrees, as Location.distanceTo and bearingTo return them,
     * from the latest fix to the goto waypoint or to the current route target. Both are refreshed
     * in processLocationUpdate.
     */
    private var distanceToWaypoint = 0f
    private var bearingToWaypoint = 0f

    /**
     * Start of the current averaging segment, where zero means none. processLocationUpdate sets it
     * on the next fix, and stopTrackRecord folds the segment into the stored averages and zeroes
     * it again.
     */
    private var startTimeMs = 0L
    /**
     * movingTimeMs, stoppedSinceMs and wasMoving change only on moving/stopped transitions in
     * processLocationUpdate, and getMovingTimeTotal combines them.
     */
    private var movingTimeMs = 0L
    private var stoppedSinceMs = 0L
    private var wasMoving = false

    /**
     * Route being followed in routing mode. setRoutePoint keeps routeTargetLocation, a Location
     * copy of the tracker's current target, in step with it.
     */
    private var routeTracker: RouteTracker? = null
    private var routeTargetLocation: Location? = null

    /**
     * Fix processed before the current one. Both the acceleration and the segment test in isAtStop
     * need the prior fix, so processLocationUpdate assigns this only at the end of each pass.
     */
    private var previousLocation: Location? = null

    /**
     * Private preference file named after the class and opened on first use. It holds the counters
     * written by saveTrackState and read back by restoreTrackState.
     */
    private val prefsLazy = lazy { getSharedPreferences(javaClass.name, Context.MODE_PRIVATE) }
    private val binder = TrackingBinder()

    /**
     * Set by a successful startLocating and cleared by stopLocating. startLocating returns 2 while
     * it is true.
     */
    private var locating = false

    private lateinit var vibrator: Vibrator
    private lateinit var appPreferences: SharedPreferences
    private lateinit var audioManager: AudioManager

    /**
     * Created in onCreate and replaced in onSharedPreferenceChanged only while state is zero. When
     * it is null, startLocating returns 3.
     */
    private var locationProvider: LocationProvider? = null

    /**
     * Anchor for checkLocationMovedEnough. It is a copy of the last fix that moved farther than
     * the combined accuracy, so the GPS heading changes only after a move larger than the position
     * noise.
     */
    private var lastLocation: Location? = null
    /**
     * lengthTrack and maxSpeed survive service restarts through saveTrackState and
     * restoreTrackState. In the binder, only resetTrackValues sets them back to zero.
     */
    private var lengthTrack = 0f
    private var maxSpeed = 0f
    /**
     * True when the filtered currentSpeed is above zero, which happens only after the provider
     * reported at least MIN_SPEED.
     */
    private var isMoving = false
    private var trackSpeed = 0f
    /**
     * Anchor for counting distance while no recording runs. It is set on the first such fix and
     * moved forward each time more than MIN_MOVE_DIST was added.
     */
    private var lastStopCheckLocation: Location? = null
    private var vibrateEnabled = false
    private val etaInfo = ETAInfo().apply { setEnabled(false) }
    private var trackRecorder: TrackManager? = null
    private var acceleration = 0f

    /**
     * Sum of the distance in metres and the time in milliseconds of all finished averaging
     * segments. getAverageSpeed falls back to their ratio when no live segment applies.
     */
    private var avgSpeedDistOld = 0f
    private var avgSpeedTimeOld = 0L
    /**
     * Distance of the current session. startTrackRecording and clearSpeedOverride zero it, and
     * stop detection starts only once it reaches stopConfig.minDistance.
     */
    private var distanceTrack = 0f

    /**
     * Distance covered since startTimeMs, used as the numerator of the live average speed.
     */
    private var segmentDistance = 0f


    /**
     * Highest filtered speed since startTrackRecording. Unlike maxSpeed, it is not persisted.
     */
    private var maxSpeedSession = 0f

    /**
     * Altitude of the latest fix. updateAltitude converts it to MSL when a geoid model is loaded.
     */
    private var altitude: Altitude? = null
    private val gpsAvailable = true
    /**
     * Reused output object for getOrientationValue, so every caller receives the same instance,
     * and the next call overwrites it.
     */
    private val orientationResult: Orientation = Orientation()
    /**
     * Reused holder for the compass copy that notifyLastKnownLocation sends.
     */
    private val orientationTrack = Orientation()
    /**
     * Heading derived from consecutive fixes in checkLocationMovedEnough. Its accuracy is the
     * level of 1 to 3 from calcAccuracyLevel.
     */
    private var gpsDeltaOrientation = Orientation(Orientation.Source.GPS_DELTA)
    private var altitudeModel: AltitudeModel? = null
    /**
     * Created only when beep-on-fix was enabled at onCreate. The two ids are the handles that
     * SoundPool.load returned.
     */
    private var soundPool: SoundPool? = null
    private var beepSoundId = 0
    private var alertSoundId = 0
    /**
     * Time of the last sound played. playSound keeps sounds at least 2000 ms apart using it.
     */
    private var lastBeepMs = 0L
    private var beepOnFix = false


    /**
     * Distance in metres at which goto mode ends by itself, where -1 turns the check off. It is
     * read once in onCreate.
     */
    private var gotoStopDist = -1

    /**
     * Latest fix from either processing path. The binder's getLastLocation returns it, and the
     * start methods test its accuracy to skip the initializing wait.
     */
    private var lastFixLocation: Location? = null
    /**
     * currentSpeed is the filtered provider speed, and rawSpeed is the unfiltered value stored
     * with each recorded track point.
     */
    private var currentSpeed = 0f
    private var rawSpeed = 0f
    /**
     * Compass heading kept current by onOrientationChanged. Its accuracy starts at 0, which the
     * SENSOR_STATUS_ACCURACY_HIGH checks in the location paths reject.
     */
    private var magOrientation = Orientation(Orientation.Source.MAG_SENSOR).apply { accuracy = 0 }

    /**
     * Single worker thread that processes every fix in arrival order, so processing passes never
     * overlap each other. onDestroy shuts it down, after which onLocationsUpdated returns early.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var locationManagerWrapper: LocationManagerWrapper? = null

    /**
     * Time stamp of the last location sent to listeners, or -1 before any. onOrientationChanged
     * holds back compass-only updates until 3000 ms after it.
     */
    private var lastLocationTime = -1L
    private var lastOrientationUpdateMs = 0L

    private var handler: Handler? = null


    private var lastRoutePoint: AGeoPoint? = null

    /**
     * A RemoteCallbackList allows one broadcast at a time. Every broadcast loop and every register
     * or unregister call here therefore holds this object's monitor.
     */
    private val callbacks = RemoteCallbackList<TrackingServiceCallback>()

    private val unitFormat = DistanceFormatter()


    /**
     * Navigator, route and latest update for navigation mode. resetTrackState clears the first
     * two.
     */
    private var navigationSource: Navigator? = null
    private var navRoute: NavRoute? = null
    private var navigationInfo: NavigationUpdateInfo? = null

    private var stateReceiver: BroadcastReceiver? = null

    /**
     * State last sent to callbacks. notifyStateChanged compares against it, so an unchanged state
     * is never broadcast twice.
     */
    private var lastNotifiedState = 0
    /**
     * Set by startGpsListener to block a second start. stopGpsListener clears it even when
     * stopping throws.
     */
    private var gpsListening = false
    private var lastRawLocation: Location? = null

    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * lastNotificationId is the mode code whose notification occupies NOTIFICATION_ANCHOR_ID.
     * lastNotificationIdAlt is the code of a later mode posted under its own id. -1 means none for
     * both.
     */
    private var lastNotificationIdAlt = -1
    private var lastNotificationId = -1
    private var foregroundStarted = false

    /**
     * Last point added to the recording. A new point is added only once a fix is at least
     * MIN_MOVE_DIST away from it.
     */
    private var lastSegmentLocation: Location? = null

    /**
     * Distances are in metres and times in milliseconds. A stop qualifies when it is 1000 to
     * 500000 m away at collection. Detection starts after 1000 m and 180000 ms of recording. A fix
     * within 7.5 m counts as arrival, and so does a segment passing within 7.5 m of a stop that is
     * at most 100 m away.
     */
    private val stopConfig = StopDetectionConfig(
        minDistance = 1000.0,
        stopRadius = 7.5f,
        minTimeMs = 180000L,
        maxStopDistance = 100f,
        maxDistance = 500000f
    )
    private val stopChecker = StopChecker()
    /**
     * Scratch points for isAtStop. They are filled only from processLocationUpdate, which runs on
     * the executor thread.
     */
    private val tmpPoint1 = AGeoPoint(0.0, 0.0)
    private val tmpPoint2 = AGeoPoint(0.0, 0.0)
    private val tmpPoint3 = AGeoPoint(0.0, 0.0)

    private var timeTrackStart = 0L
    private var timeTrackSoFar = 0L

    private var channelCreated = false

    /**
     * Set by stopTrackRecord when it folds a segment into the averages.
     */
    private var lastUpdateTimeMs = 0L
    private var textToSpeech: TextToSpeech? = null

    /**
     * Posts to the main-thread handler so the executor thread can raise toasts. The handler is
     * created in onStartCommand, and before that nothing is shown.
     */
    private fun showToastResource(resId: Int, duration: Int) {
        try {
            handler?.post {
                val ctx = applicationContext
                Toast.makeText(ctx, resId, duration).show()
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }

    /**
     * Same as showToastResource but takes literal text, which stop arrival uses for the formatted
     * stop name.
     */
    private fun showToastMessage(msg: String, duration: Int) {
        try {
            handler?.post {
                val ctx = applicationContext
                Toast.makeText(ctx, msg, duration).show()
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }


    /**
     * Filters the provider speed used by the locate-me path. Below MIN_SPEED (0.8) it becomes 0,
     * and values from there up to below MAX_SPEED_DELTA (300) are taken as they are. Anything
     * higher keeps the previous value, so a reading of 350 leaves 4.2 unchanged. The method then
     * refreshes the GPS heading and the altitude.
     */
    private fun updateSpeedFromLocation(loc: Location) {
        val speedFromProvider = loc.speed
        if (speedFromProvider < MIN_SPEED) {
            currentSpeed = 0f
        } else if (speedFromProvider < MAX_SPEED_DELTA) {
            currentSpeed = speedFromProvider
        }
        isMoving = currentSpeed > 0f
        checkLocationMovedEnough(loc)
        updateAltitude(loc)
    }


    /**
     * Pairs a built notification with its wearable payload. buildNotificationHolder fills the
     * payload, and the show methods pass it to sendWearNotification.
     */
    private class NotificationHolder(
        private val notification: Notification
    ) {
        private var wearNotification: WearNotification? = null

        fun getNotification(): Notification {
            return notification
        }

        fun getWearNotification(): WearNotification? {
            return wearNotification
        }

        fun setWearNotification(b: WearNotification?) {
            wearNotification = b
        }
    }

    private fun sendWearNotification(wearNotification: WearNotification) {
    }

    /**
     * Builds a mode-specific notification for the given code with msg as its title. It sets the
     * small icon and stop button for the mode, and for track recording it adds a pause or continue
     * button. Returns null on any failure.
     */
    private fun buildNotificationHolder(code: Int, msg: String): NotificationHolder? {
        try {
            // Every button fires a broadcast whose action string stateReceiver listens for. All of
            // them share request code -1, but their intents differ by action, so the platform
            // keeps them as separate PendingIntents.
            val actionList = mutableListOf<NotificationCompat.Action>()

            // The wearable payload carries the same stop action and label as the phone's stop
            // button.
            val extras = WearAction()
            extras.setTitle(getString(RString.waitforgps_accuracy_dialog_action_negative))
            val builder = createNotificationBuilder()
            val icon: Int
            when (code) {
                NOTIFICATION_ID_TRACK_RECORD -> {
                    icon = DrawableIds.ic_track_record
                    builder.setSmallIcon(icon)
                    extras.setAction(ACTION_STOP_TRACK_RECORD)
                    var intent = Intent().setAction(extras.getAction())
                    var pendingIntent =
                        PendingIntent.getBroadcast(applicationContext, -1, intent, PendingIntentFlags.withImmutable(
                            PendingIntent.FLAG_ONE_SHOT))
                    actionList.add(
                        NotificationCompat.Action(
                            DrawableIds.ic_stop,
                            getString(RString.waitforgps_accuracy_dialog_action_negative),
                            pendingIntent
                        )
                    )

                    // The second button toggles, offering continue with a play icon while paused
                    // and pause otherwise. The paused bit is read at build time, so the
                    // notification has to be rebuilt after each pause or resume for the button to
                    // match.
                    intent = Intent().setAction(
                        if (hasStateFlag(STATE_TRACK_RECORD_PAUSED)) {
                            ACTION_CONTINUE_TRACK_RECORD
                        } else {
                            ACTION_PAUSE_TRACK_RECORD
                        }
                    )
                    pendingIntent =
                        PendingIntent.getBroadcast(applicationContext, -1, intent, PendingIntentFlags.withImmutable(
                            PendingIntent.FLAG_ONE_SHOT))
                    actionList.add(
                        NotificationCompat.Action(
                            if (hasStateFlag(STATE_TRACK_RECORD_PAUSED)) DrawableIds.ic_play else DrawableIds.ic_pause,
                            getString(if (hasStateFlag(STATE_TRACK_RECORD_PAUSED)) RString.action_continue else RString.action_pause),
                            pendingIntent
                        )
                    )
                }
                NOTIFICATION_ID_ROUTING, NOTIFICATION_ID_NAVIGATION -> {
                    icon = DrawableIds.ic_routing
                    builder.setSmallIcon(icon)
                    extras.setAction(if (code == NOTIFICATION_ID_NAVIGATION) ACTION_STOP_NAVIGATION else ACTION_STOP_ROUTING)
                    val intent = Intent().setAction(extras.getAction())
                    val pendingIntent =
                        PendingIntent.getBroadcast(applicationContext, -1, intent, PendingIntentFlags.withImmutable(PendingIntent.FLAG_ONE_SHOT))
                    actionList.add(
                        NotificationCompat.Action(
                            DrawableIds.ic_stop,
                            getString(RString.waitforgps_accuracy_dialog_action_negative),
                            pendingIntent
                        )
                    )
                }
                NOTIFICATION_ID_GOTO -> {
                    icon = DrawableIds.ic_goto
                    builder.setSmallIcon(icon)
                    extras.setAction(ACTION_STOP_GOTO)
                    val intent = Intent().setAction(extras.getAction())
                    val pendingIntent =
                        PendingIntent.getBroadcast(applicationContext, -1, intent, PendingIntentFlags.withImmutable(PendingIntent.FLAG_ONE_SHOT))
                    actionList.add(
                        NotificationCompat.Action(
                            DrawableIds.ic_stop,
                            getString(RString.waitforgps_accuracy_dialog_action_negative),
                            pendingIntent
                        )
                    )
                }
                NOTIFICATION_ID_LOCATE_ME -> {
                    icon = DrawableIds.ic_locate_me
                    builder.setSmallIcon(icon)
                    extras.setAction(ACTION_LOCATE_ME_STOP)
                    val intent = Intent().setAction(extras.getAction())
                    val pendingIntent =
                        PendingIntent.getBroadcast(applicationContext, -1, intent, PendingIntentFlags.withImmutable(PendingIntent.FLAG_ONE_SHOT))
                    actionList.add(
                        NotificationCompat.Action(
                            DrawableIds.ic_stop,
                            getString(RString.waitforgps_accuracy_dialog_action_negative),
                            pendingIntent
                        )
                    )
                }
                else -> {
                    // Unknown codes fall back to the track-record icon and the stop-recording
                    // action.
                    icon = DrawableIds.ic_track_record
                    builder.setSmallIcon(icon)
                    extras.setAction(ACTION_STOP_TRACK_RECORD)
                    val intent = Intent().setAction(extras.getAction())
                    val pendingIntent =
                        PendingIntent.getBroadcast(applicationContext, -1, intent, PendingIntentFlags.withImmutable(PendingIntent.FLAG_ONE_SHOT))
                    actionList.add(
                        NotificationCompat.Action(
                            DrawableIds.ic_stop,
                            getString(RString.waitforgps_accuracy_dialog_action_negative),
                            pendingIntent
                        )
                    )
                }
            }

            val wearableExtender = NotificationCompat.WearableExtender()

            builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_stat_gps_locked))
            builder.setOngoing(true)
            builder.setContentTitle(msg)
            builder.setContentText(getString(LibStrings.working_in_background))
            // Tapping the notification body opens the start activity class that
            // IntentTargetResolver returns for this context.
            val targetActivityClass = IntentTargetResolver.get(
                applicationContext
            ).getStartActivityClass()
            val activityIntent = Intent(this@TrackingService, targetActivityClass)
            val intent = PendingIntent.getActivity(this@TrackingService, 0, activityIntent, PendingIntentFlags.withImmutable(0))
            builder.setContentIntent(intent)
            // The array follows the platform's vibration pattern format: wait, on, off, on, in
            // milliseconds.
            builder.setVibrate(longArrayOf(0, 100, 50, 100))
            actionList.forEach { builder.addAction(it) }

            builder.extend(wearableExtender)

            val notification = builder.build()
            val holder = NotificationHolder(notification)
            holder.setWearNotification(
                WearNotification(
                    code, msg, getString(LibStrings.working_in_background),
                    R.drawable.ic_stat_gps_locked, icon, arrayOf(extras)
                )
            )
            return holder
        } catch (e: Exception) {
            LogUtil.logException(e)
            return null
        }
    }


    /**
     * Builds the generic "service available" notification, which has no action buttons.
     * showForegroundNotification posts it whatever the mode.
     */
    private fun buildDefaultNotification(): NotificationHolder {
        val builder = createNotificationBuilder()
            .setSmallIcon(R.drawable.ic_stat_gps_locked)
            .setOngoing(true)
            .setContentTitle(getString(RString.tracking_service_available))
            .setContentText(getString(LibStrings.working_in_background))
        val ctx = applicationContext
        val defaultTargetActivityClass =
            IntentTargetResolver.get(ctx)
                .getStartActivityClass()
        builder.setContentIntent(
            PendingIntent.getActivity(ctx, 0, Intent(ctx, defaultTargetActivityClass), PendingIntent.FLAG_IMMUTABLE)
        )
        builder.extend(NotificationCompat.WearableExtender())

        return NotificationHolder(builder.build())
    }

    /**
     * The beep is played on the locate-me fix, on an initializing mode turning to running, on a
     * reached route point and at a detected stop. It goes through the throttle in playSound.
     */
    private fun playArrivedSound() {
        playSound(beepSoundId)
    }

    /**
     * The alert sound marks a finished route or a reached goto distance, and is throttled like the
     * beep.
     */
    private fun playStopSound() {
        playSound(alertSoundId)
    }

    /**
     * Sound requires beepOnFix, at least 2000 ms since the last sound, and granted audio focus,
     * which is released right after play starts. lastBeepMs moves only when the sound played, so a
     * refused focus request does not start the wait. For example, requests at 10000 and 11500 ms
     * play once. Vibration depends only on vibrateEnabled, outside the throttle.
     */
    private fun playSound(soundResId: Int) {
        if (beepOnFix) {
            val now = System.currentTimeMillis()
            if (now - lastBeepMs < 2000) return

            val result = requestAudioFocus()
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                soundPool?.play(soundResId, 1f, 1f, 1, 0, 1f)
                abandonAudioFocus()

                lastBeepMs = now
            }

        }
        if (vibrateEnabled) {
            PendingIntentFlags.vibrate(vibrator)
        }
    }

    /**
     * QUEUE_ADD appends to anything still being spoken, so successive instructions play in order.
     * Nothing happens before initTextToSpeech has run.
     */
    private fun speak(text: String?) {
        textToSpeech?.speak(text, TextToSpeech.QUEUE_ADD, null, null)
    }


    /**
     * Sums both fixes' accuracy radii and uses FALLBACK_GPS_ACCURACY (6 m) for a fix without one.
     * For example, 4 m plus a missing value gives 10 m.
     */
    private fun combinedAccuracy(loc0: Location, loc1: Location): Float {
        val acc0 = if (loc0.hasAccuracy()) loc0.accuracy else FALLBACK_GPS_ACCURACY
        val acc1 = if (loc1.hasAccuracy()) loc1.accuracy else FALLBACK_GPS_ACCURACY
        return acc0 + acc1
    }

    /**
     * A dist of -1 means the distance is computed here. With a combined accuracy of 10 m, 14 m
     * exceeds 13 and gives 3, 7 m reaches 6.6 and gives 2, and 5 m gives 1.
     */
    private fun calcAccuracyLevel(loc0: Location, loc1: Location, dist: Float): Int {
        val locDist = if (dist == -1f) loc0.distanceTo(loc1) else dist
        val combinedAccuracy = combinedAccuracy(loc0, loc1)
        return when {
            locDist > 1.3 * combinedAccuracy -> 3
            locDist >= 0.66 * combinedAccuracy -> 2
            else -> 1
        }
    }

    /**
     * On API 26 and later it builds a transient request that allows ducking and stores it, so
     * abandonAudioFocus can release the same object. Older versions use the stream-based call with
     * this service as the listener. Returns an AUDIOFOCUS_REQUEST_* code.
     */
    @Suppress("DEPRECATION")
    private fun requestAudioFocus(): Int {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            audioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .build()
            if (audioFocusRequest == null) return AudioManager.AUDIOFOCUS_REQUEST_FAILED

            audioManager.requestAudioFocus(audioFocusRequest!!)

        } else {
            audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_NOTIFICATION,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            )

        }

    }

    /**
     * Releases whichever form requestAudioFocus used. On API 26 and later without a stored
     * request, it falls back to the listener form.
     */
    @Suppress("DEPRECATION")
    private fun abandonAudioFocus() {
        val request = audioFocusRequest
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
            audioManager.abandonAudioFocusRequest(request)
        } else {
            audioManager.abandonAudioFocus(this)
        }
    }

    /**
     * Detaches the service from the orientation source set up in initLocationManager.
     */
    private fun removeLocationListener() {
        locationManagerWrapper?.removeListener(this)
    }

    /**
     * True only when the provider does not already report MSL and the geoid model finished loading
     * successfully.
     */
    private fun usesGeoidAltitude(): Boolean {
        val locType = locationProvider?.getAltitudeReference()
        return locType != AltitudeReference.MSL && altitudeModel?.getInitResult()?.isSuccess() == true
    }

    /**
     * The finally block clears gpsListening even if stopping throws, so a later startGpsListener
     * call is not blocked.
     */
    @Synchronized
    private fun stopGpsListener() {
        try {
            locationProvider?.stop()
        } finally {
            gpsListening = false
        }
    }

    override fun onAccuracyChanged(accuracy: Int) {}

    private fun onNotificationCancelled(code: Int) {

    }

    /**
     * The provider is stopped only when state is zero, so callers clear the locate-me bits first.
     * Any other mode that is still set keeps the provider running for that mode.
     */
    @Synchronized
    private fun stopLocating() {
        if (locating) {
            if (state == 0) {
                locationProvider?.stop()
            }
            locating = false
        }
    }

    /**
     * Stops the provider only when no bit other than paused remains. State 256 alone stops it,
     * while 256 or 512 = 768 keeps it running for goto.
     */
    private fun releaseGpsIfIdle() {
        if (gpsListening && !isRecordingState(state)) {
            stopGpsListener()
        }
    }

    private fun stopForegroundService() {
        // Passing true also removes the anchor notification that startForeground posted.
        stopForeground(true)
    }

    /**
     * If no mode with a notification is left, it leaves the foreground and resets both ids to -1.
     * Otherwise it cancels the separately posted notification and moves it onto the anchor when it
     * belongs to another mode. For example, with recording on the anchor and goto at 4, stopping
     * recording posts goto's notification on the anchor and records 4 as lastNotificationId.
     */
    private fun updateNotificationAfterCancel(code: Int) {
        val manager = getNotificationManagerService()

        if (!isTrackingActive()) {
            stopForegroundService()
            foregroundStarted = false
            lastNotificationIdAlt = -1
            lastNotificationId = lastNotificationIdAlt

            return
        }

        if (lastNotificationIdAlt != -1) {
            manager.cancel(lastNotificationIdAlt)

            if (lastNotificationIdAlt != code) {
                updateNotification(lastNotificationIdAlt)
                lastNotificationId = lastNotificationIdAlt
            }
        }
    }

    /**
     * Writes the five counters under the keys that restoreTrackState reads, then lets the provider
     * save its own state. apply writes asynchronously.
     */
    private fun saveTrackState() {
        val prefs = getPreferences().edit()
        prefs.putFloat("length", lengthTrack)
        prefs.putFloat("dist_track", distanceTrack)
        prefs.putFloat("speed_max", maxSpeed)
        prefs.putFloat("speed_avg_dist_old", avgSpeedDistOld)
        prefs.putLong("speed_avg_time_old", avgSpeedTimeOld)
        // The paused marker is kept only while paused, and restoreTrackState reads it.
        if (hasStateFlag(STATE_TRACK_RECORD_PAUSED)) {
            prefs.putBoolean("tr_paused", true)
        } else prefs.remove("tr_paused")
        prefs.apply()
        applicationContext?.let { locationProvider?.saveState(it) }
    }

    @Synchronized
    private fun clearStateFlag(stateFlag: Int) {
        // Example: state 640 (recording 128 plus goto 512) with flag 128 gives 640 and not 128,
        // which is 512.
        this.state = stateFlag.inv().and(state)
    }

    /**
     * Subtracts the geoid height at the fix when a model is available. An ellipsoid altitude of
     * 350 m with a geoid height of 48 m becomes 302 m MSL. Otherwise it keeps the raw value with
     * the provider's reference, or WGS84 if there is no provider.
     */
    private fun updateAltitude(loc: Location) {
        altitude = if (usesGeoidAltitude()) {
            Altitude(loc.altitude - (altitudeModel?.getGeoidHeight(loc.latitude, loc.longitude) ?: 0.0), AltitudeReference.MSL)
        } else Altitude(loc.altitude, locationProvider?.getAltitudeReference() ?: AltitudeReference.WGS84)
    }

    /**
     * Takes every stored waypoint between stopConfig.minDistance and stopConfig.maxDistance from
     * the fix as a stop candidate. With those at 1000 and 500000 m, a waypoint 800 m away is
     * skipped and one 1200 m away is kept.
     */
    private fun collectNearbyStops(loc: Location) {
        val stopsNearby = WayPointManager.getInstance(this).getWayPoints()
        val stopLocations = mutableListOf<StopLocation>()
        stopsNearby.forEach {
            val stopLoc = Location("")
            stopLoc.latitude = it.latitude
            stopLoc.longitude = it.longitude
            val dist = loc.distanceTo(stopLoc)
            if (dist >= stopConfig.minDistance && dist <= stopConfig.maxDistance) {
                stopLocations.add(StopLocation(stopLoc, it.name, it.id, dist))
            }
        }
        if (stopLocations.size > 1) {
            // Sorts nearest first, so firstOrNull in processLocationUpdate tests the closest
            // candidates before the others.
            stopLocations.sortWith(compareBy { it.getDistance() })
        }
        // An empty list is stored as null, which makes stop detection skip its check.
        binder.setStopLocations(if (stopLocations.isEmpty()) null else stopLocations)
    }

    /**
     * On the first call it only stores a copy of the fix as the anchor. After that, the GPS
     * heading and its accuracy level are updated, and the anchor moved, only when the fix lies
     * farther than the combined accuracy. Returns whether that happened.
     */
    private fun checkLocationMovedEnough(location: Location): Boolean {
        if (lastLocation == null) {
            lastLocation = Location(location)
            return false
        }
        lastLocation?.also { lastLoc ->
            val combinedAccuracy = combinedAccuracy(location, lastLoc)
            // With accuracies of 4 m each, the combined value is 8 m. A 10 m move updates the
            // heading with level 2, since 10 is not above 10.4 but does reach 5.28. A 6 m move
            // leaves the anchor in place, so slow drift adds up until it passes 8 m.
            val dist = location.distanceTo(lastLoc)

            if (dist > combinedAccuracy) {
                gpsDeltaOrientation.orientation = (
                    lastLoc.bearingTo(location)
                )
                gpsDeltaOrientation.accuracy = calcAccuracyLevel(location, lastLoc, dist)

                lastLoc.set(location)
                return true
            }
        }
        return false
    }

    /** True if any state bit other than the paused bit is set. */
    private fun isRecordingState(state: Int): Boolean {
        // Inverting 256 masks out only the paused bit. State 256 gives 0, so false, while 256 or 2
        // gives 2, so true.
        return state.and(STATE_TRACK_RECORD_PAUSED.inv()) > 0
    }

    /**
     * Keeps a Location copy of the target so distanceTo and bearingTo can be used against fixes.
     * The provider string is only a label.
     */
    private fun setRoutePoint(cPoint: AGeoPoint) {
        lastRoutePoint = cPoint

        val location = Location("trackingservice")
        location.latitude = cPoint.latitude
        location.longitude = cPoint.longitude
        routeTargetLocation = location

    }

    /**
     * Does nothing for null. It sends the fix with a copy of the compass heading only when the
     * compass accuracy is HIGH, and with no orientation otherwise. startLocateMe calls it on the
     * Main dispatcher, so the toast with provider, time and accuracy is created on the main
     * thread.
     */
    private fun notifyLastKnownLocation(loc: Location?, showToast: Boolean) {
        if (loc == null) return
        lastFixLocation = loc
        notifyLocationListeners(
            loc,
            if (magOrientation.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) orientationTrack.setFrom(magOrientation) else null
        )
        if (!showToast) return

        val builder = StringBuilder()
        builder.append(getString(RString.last_location_provider, ProviderNames.getProviderName(loc.provider)))
        builder.append("\n")
        builder.append(TimeFormatter.formatDateTime(loc.time))
        if (loc.hasAccuracy()) {
            builder.append("\n")
            val accuracyValue = UnitFormatter.formatAccuracy(loc.accuracy, unitFormat)
            builder.append(
                MessageFormatter.format(getString(RString.accuracy), ": ", accuracyValue.format(applicationContext))
            )
        }
        Toast.makeText(applicationContext, builder.toString(), Toast.LENGTH_LONG).show()
    }

    /**
     * Created once per service instance. The channel has no sound, because playSound produces the
     * audible cues itself. Lockscreen visibility is private.
     */
    private fun createNotificationChannel2() {
        if (channelCreated.not()) {
            val description = getString(RString.tracking_service_description)
            val CHANNEL_ID = "tracking_channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, description, importance)
            channel.lightColor = Color.BLUE
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.setSound(null, null)

            val notificationManager: NotificationManager = getNotificationManagerService()
            notificationManager.createNotificationChannel(channel)
            channelCreated = true
        }
    }


    /**
     * Channels exist only from API 26, so the channel is created only there. Older versions ignore
     * the channel id.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel2()
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
    }

    private fun getNotificationManagerService(): NotificationManager =
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Title used when updateNotification rebuilds a notification. Recording shows paused or track
     * record according to the paused bit, and locate-me and unknown codes get an empty title.
     */
    private fun getNotificationTitle(code: Int): String = when (code) {
        NOTIFICATION_ID_TRACK_RECORD -> if (hasStateFlag(STATE_TRACK_RECORD_PAUSED)) {
            getString(RString.paused)
        } else {
            getString(RString.track_record)
        }
        NOTIFICATION_ID_LOCATE_ME -> ""
        NOTIFICATION_ID_ROUTING, NOTIFICATION_ID_NAVIGATION -> getString(LibStrings.routing)
        NOTIFICATION_ID_GOTO -> getString(RString.activity_action_goto)
        else -> ""
    }

    private fun showStateNotificationRes(code: Int, msgId: Int) {
        val msg = getString(msgId)
        // Loads the string for msgId and shows a notification for the given mode code with that
        // text.
        showNotification(code, msg)
    }

    /**
     * The first mode started becomes the foreground notification on the anchor id and is recorded
     * as lastNotificationId. Later modes post the same default notification under their own code
     * and are recorded as lastNotificationIdAlt.
     */
    private fun showForegroundNotification(code: Int) {
        try {
            val holder = buildDefaultNotification()

            if (foregroundStarted.not()) {
                startForeground(
                    NOTIFICATION_ANCHOR_ID,
                    holder.getNotification()
                )
                lastNotificationId = code
                foregroundStarted = true
            } else {
                val manager = getNotificationManagerService()

                manager.notify(code, holder.getNotification())
                lastNotificationIdAlt = code
            }

            holder.getWearNotification()?.let { sendWearNotification(it) }


        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }

    private fun showNotification(code: Int, msg: String) {

        try {
            val holder = buildNotificationHolder(code, msg)
            holder?.also {
                // The mode that owns the anchor updates the foreground notification in place. Any
                // other mode gets its own id.
                val target = if (code == lastNotificationId) NOTIFICATION_ANCHOR_ID else code
                val manager = getNotificationManagerService()

                manager.notify(target, it.getNotification())

                holder.getWearNotification()?.let { sendWearNotification(it) }
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }

    /**
     * Created once. onInit is the engine's initialization callback.
     */
    private fun initTextToSpeech() {
        if (null == textToSpeech) {
            textToSpeech = TextToSpeech(this, this)
        }
    }

    /**
     * Always rebuilds onto the anchor id, using the title from getNotificationTitle.
     */
    private fun updateNotification(code: Int) {
        try {
            val msg = getNotificationTitle(code)
            val holder = buildNotificationHolder(code, msg)
            holder?.also {
                val manager = getNotificationManagerService()
                manager.notify(NOTIFICATION_ANCHOR_ID, it.getNotification())
                holder.getWearNotification()?.let { sendWearNotification(it) }
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }


    /**
     * Broadcasts the new and previous state only when they differ, then records the new one and
     * returns whether it broadcast. A throwing callback is logged and the remaining callbacks
     * still receive the call. processLocationUpdate uses the return value to decide on the fix
     * beep.
     */
    private fun notifyStateChanged(): Boolean {
        LogUtil.log("fireStateUpdate: $state")
        if (state != lastNotifiedState) {
            synchronized(callbacks) {
                try {
                    val ils = callbacks.beginBroadcast()
                    for (i in 0 until ils) {
                        try {
                            callbacks.getBroadcastItem(i).onStateChanged(state, lastNotifiedState)
                        } catch (e: Exception) {
                            LogUtil.logException(e)
                        }
                    }
                } finally {
                    callbacks.finishBroadcast()
                }
                lastNotifiedState = state
                return true
            }
        }
        return false
    }


    /**
     * Either argument may be null. A compass-only update passes a null location and leaves
     * lastLocationTime unchanged, so onOrientationChanged keeps its 3000 ms reference.
     */
    private fun notifyLocationListeners(location: Location?, orientation: Orientation?) {
        synchronized(callbacks) {
            try {
                val ils = callbacks.beginBroadcast()
                for (i in 0 until ils) {
                    try {
                        callbacks.getBroadcastItem(i).onLocationChanged(location, orientation)
                    } catch (e: Exception) {
                        LogUtil.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
        if (location != null) {
            lastLocationTime = location.time
        }
    }

    /**
     * newPoint tells listeners whether this fix was added to the recording.
     */
    private fun notifyTrackpointListeners(location: Location?, orientation: Orientation?, newPoint: Boolean) {
        synchronized(callbacks) {
            try {
                val ils = callbacks.beginBroadcast()
                for (i in 0 until ils) {
                    try {
                        callbacks.getBroadcastItem(i).onTrackLocationChanged(location, orientation, newPoint)
                    } catch (e: Exception) {
                        LogUtil.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Reports the id of a saved track through onTrackSaved once saveTrack has returned it.
     */
    private fun notifyTrackStarted(trackId: Long) {
        synchronized(callbacks) {
            try {
                val ils = callbacks.beginBroadcast()
                for (i in 0 until ils) {
                    try {
                        callbacks.getBroadcastItem(i).onTrackSaved(trackId)
                    } catch (e: Exception) {
                        LogUtil.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Sent when routing advances to the next target point of the route.
     */
    private fun notifyNewRoutePoint(newRoutePoint: AGeoPoint) {
        synchronized(callbacks) {
            try {
                val ils = callbacks.beginBroadcast()
                for (i in 0 until ils) {
                    try {
                        callbacks.getBroadcastItem(i).onNewRoutePoint(newRoutePoint)
                    } catch (e: Exception) {
                        LogUtil.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Forwards each navigation update, including the final one that reaches the destination.
     */
    private fun notifyNavigationUpdate(info: NavigationUpdateInfo) {
        synchronized(callbacks) {
            try {
                val ils = callbacks.beginBroadcast()
                for (i in 0 until ils) {
                    try {
                        callbacks.getBroadcastItem(i).onNavigationUpdate(info)
                    } catch (e: Exception) {
                        LogUtil.logException(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Binder returned from onBind. Its methods run on whichever thread calls them, while fixes are
     * processed on the executor, so both change the same fields.
     */
    inner class TrackingBinder : Binder() {

        /**
         * Candidate stops for the current recording, nearest first. collectNearbyStops fills it on
         * the first fix of a recording.
         */
        private var stopLocations: List<StopLocation>? = null

        /**
         * Stays -1 until startRoute finds route points.
         */
        private var followedRouteId: Long = -1
        /**
         * The goto waypoint's id is read on each call. The max speed is read once, when the binder
         * is created together with the service, and does not follow later changes.
         */
        private val wayPointId: Long get() = nextWayPoint?.id ?: -1
        private val maxSpeedAtBind = maxSpeed


        fun registerCallback(cb: TrackingServiceCallback) {
            synchronized(callbacks) {
                callbacks.register(cb)
            }
        }

        fun unregisterCallback(cb: TrackingServiceCallback) {
            synchronized(callbacks) {
                callbacks.unregister(cb)
            }
        }

        fun getAltitudeValue(): Altitude? = altitude

        fun getSpeedValue(): Float = distanceTrack

        fun getStateValue(): Int = state

        fun getFollowedRouteId() = followedRouteId

        fun getLastLocation(): Location? = lastFixLocation

        /**
         * Returns the service's own fix when it is younger than 300000 ms. An older fix is
         * replaced by the system's last known location if that one is newer. Otherwise, and when
         * there is no own fix at all, it returns the result of a further LastKnownLocationSource
         * lookup.
         */
        private fun findLastKnownLocation(): Location? {
            if (getLastLocation() != null) {
                val now = System.currentTimeMillis()
                if (now - getLastLocation()!!.time < 300000L) {
                    return getLastLocation()
                }
                val knownLocation = LastKnownLocationSource.getLastKnownLocation(this@TrackingService)
                if (knownLocation != null && knownLocation.time > getLastLocation()!!.time) {
                    return knownLocation
                }
            }
            return LastKnownLocationSource.getLastKnownLocation(this@TrackingService)
        }

        /**
         * Works only from paused. If goto or routing runs and the last fix is better than 200 m,
         * recording goes straight to running with a new stretch start. Otherwise it waits in
         * initializing for the next fix. Location.getAccuracy returns 0 for a fix without
         * accuracy, which passes the test.
         */
        fun resumeTracking(): Boolean {
            if (hasStateFlag(STATE_TRACK_RECORD_PAUSED)) {

                clearStateFlag(STATE_TRACK_RECORD_PAUSED)

                startGpsListener()

                val loc = getLastLocation()
                if (hasFlags(state, STATE_GOTO_RUNNING or STATE_ROUTING_RUNNING) && loc != null && loc.accuracy < MIN_FIXWAIT_ACCURACY) {
                    setStateFlag(STATE_TRACK_RECORD_RUNNING)
                    setTimeTrackStart(System.currentTimeMillis())
                    showStateNotificationRes(NOTIFICATION_ID_TRACK_RECORD, RString.track_record)
                } else setStateFlag(STATE_TRACK_RECORD_INITIALIZING)

                notifyStateChanged()
                return true
            }
            return false
        }

        /**
         * Works only while running. It adds the finished stretch to the accumulated time, so a
         * stretch from 1000000 to 1600000 ms adds 600000. It also releases the provider if nothing
         * else needs it and shows the paused notification.
         */
        fun pauseTracking(): Boolean {
            if (hasStateFlag(STATE_TRACK_RECORD_RUNNING)) {
                clearStateFlag(STATE_TRACK_RECORD_RUNNING)
                setStateFlag(STATE_TRACK_RECORD_PAUSED)

                releaseGpsIfIdle()
                trackRecorder?.pauseRecording()
                setTimeTrackSoFar(timeTrackSoFar + (System.currentTimeMillis() - timeTrackStart))
                notifyStateChanged()

                showStateNotificationRes(
                    NOTIFICATION_ID_TRACK_RECORD, RString.paused
                )

                return true
            }
            return false
        }

        fun getSpeedTrack(): Float = acceleration

        /**
         * Uses the GPS heading while moving and the compass heading while standing still. The
         * result is copied into the shared orientationResult object.
         */
        fun getOrientationValue(): Orientation {
            orientationResult.setFrom(
                if (isMoving) {
                    gpsDeltaOrientation
                } else magOrientation
            )
            return orientationResult
        }

        /**
         * Removes the given waypoint ids, and a list left empty becomes null. It locks the list
         * object itself, not the binder.
         */
        fun removeStopLocations(wpIds: Set<Long>) {
            if (wpIds.isEmpty()) return
            stopLocations?.also { allStopLocations ->
                synchronized(allStopLocations) {
                    val updated = allStopLocations.filter { wpIds.contains(it.getId()) == false }
                    stopLocations = if (updated.isEmpty()) null else updated

                    LogUtil.log("Updated Stop Locations: ")
                    updated.forEach {
                        LogUtil.log("StopLocation: $it")
                    }
                }
            }
        }

        fun getStopLocations(): List<StopLocation>? = stopLocations

        fun setStopLocations(locations: List<StopLocation>?) {
            stopLocations = locations
        }


        fun getLengthValue(): Float = lengthTrack


        /**
         * Ends locate-me, shows the foreground notification, zeroes the session counters and
         * starts the provider. Then it chooses the initial recording bit.
         */
        fun startTrackRecording() {
            resetStateAndNotify()

            showForegroundNotification(
                NOTIFICATION_ID_TRACK_RECORD
            )
            segmentDistance = 0f

            maxSpeedSession = 0f
            distanceTrack = 0f

            startTimeMs = 0L
            lastStopCheckLocation = null
            lastSegmentLocation = null

            startGpsListener()


            // Another running mode with a fix better than 200 m skips the initializing wait.
            // Otherwise the first fix processed promotes the bit and starts the stretch timer.
            val loc = getLastLocation()
            if (hasFlags(state, STATE_GOTO_RUNNING or STATE_ROUTING_RUNNING or STATE_NAVIGATION_RUNNING) &&
                loc != null && loc.accuracy < MIN_FIXWAIT_ACCURACY
            ) {
                setStateFlag(STATE_TRACK_RECORD_RUNNING)
                setTimeTrackSoFar(0L)
                setTimeTrackStart(System.currentTimeMillis())

            } else {
                setTimeTrackSoFar(0L)
                setStateFlag(STATE_TRACK_RECORD_INITIALIZING)
            }
            notifyStateChanged()
        }

        /**
         * Adds a final point, folds the open averaging segment into the stored totals, clears all
         * three recording bits and updates the notifications. Saving is left to
         * stopTrackRecordWithTitle.
         */
        fun stopTrackRecord() {
            val lastPoint = lastFixLocation
            // The whole state is compared with the paused bit, so the final point is skipped only
            // when paused is the sole bit set.
            if (lastPoint != null &&
                lastPoint != lastSegmentLocation &&
                state != STATE_TRACK_RECORD_PAUSED
            ) {
                trackRecorder?.addTrackPoint(
                    lastPoint, currentSpeed,
                    gpsDeltaOrientation.orientation, getAltitudeValue()
                )

            }

            // For example, a segment of 1500 m that started 600000 ms ago adds 1500 to
            // avgSpeedDistOld and 600000 to avgSpeedTimeOld.
            if (startTimeMs != 0L) {
                lastUpdateTimeMs = System.currentTimeMillis()

                avgSpeedDistOld += segmentDistance
                avgSpeedTimeOld += lastUpdateTimeMs - startTimeMs
                segmentDistance = 0f
                startTimeMs = 0L
                lastStopCheckLocation = null
                lastSegmentLocation = null


            }

            clearStateFlag(STATE_TRACK_RECORD_INITIALIZING)
            clearStateFlag(STATE_TRACK_RECORD_PAUSED)
            clearStateFlag(STATE_TRACK_RECORD_RUNNING)
            releaseGpsIfIdle()
            notifyStateChanged()

            updateNotificationAfterCancel(
                NOTIFICATION_ID_TRACK_RECORD
            )

        }

        /**
         * Stops synchronously, then saves on an IO coroutine. Callbacks hear about the track only
         * when saveTrack returns an id. Called from notification buttons and from stop detection
         * on the executor thread.
         */
        fun stopTrackRecordWithTitle(title: String?, notes: String? = null, category: String? = null) {

            stopTrackRecord()

            CoroutineScope(Dispatchers.IO).launch {
                val trackId = trackRecorder?.saveTrack(title, notes, category)
                trackId?.let { notifyTrackStarted(it) }
            }
        }

        fun getMaxSpeedSessionValue(): Float = maxSpeedSession

        /**
         * While running, the total is the open stretch plus what was accumulated before. A stretch
         * started 120000 ms ago with 600000 ms accumulated gives 720000. Paused or initializing
         * returns only the accumulated time, and no recording returns 0.
         */
        fun getTimeTrackTotal(): Long {
            return if (hasStateFlag(STATE_TRACK_RECORD_RUNNING)) {
                System.currentTimeMillis() - timeTrackStart + timeTrackSoFar
            } else if (hasStateFlag(STATE_TRACK_RECORD_PAUSED or STATE_TRACK_RECORD_INITIALIZING)) {
                timeTrackSoFar
            } else 0L
        }

        /**
         * Adds the stopped interval still in progress to the intervals summed by
         * processLocationUpdate. The open interval is counted only while the device is not moving.
         */
        fun getMovingTimeTotal(): Long {
            val extra = if (!isMoving && stoppedSinceMs > 0L) {
                System.currentTimeMillis() - stoppedSinceMs
            } else 0L
            return movingTimeMs + extra
        }

        /**
         * While one of these modes runs, the live segment is used once at least 1 s has passed, so
         * 1500 m over 600 s gives 2.5. The seconds are truncated integer division. Otherwise it
         * returns the ratio of the stored totals, or 0 when no time is stored.
         */
        fun getAverageSpeed(): Float {
            if (hasStateFlag(
                    STATE_TRACK_RECORD_RUNNING or STATE_GOTO_RUNNING or
                        STATE_ROUTING_RUNNING or STATE_LOCATE_ME_RUNNING
                ) && segmentDistance > 0f
            ) {
                val seconds = (System.currentTimeMillis() - startTimeMs) / 1000L
                if (seconds > 0L) return segmentDistance / seconds
            }
            return if (avgSpeedTimeOld == 0L) 0f else avgSpeedDistOld / (avgSpeedTimeOld / 1000L)
        }


        fun addWayPoint(lat: Double, lon: Double, name: String, wpId: Long): Boolean {
            // no goto while a route is followed
            if (
                !hasFlags(
                    state, STATE_ROUTING_INITIALIZING or
                        STATE_ROUTING_RUNNING
                )
            ) {
                // Ends locate-me before goto takes over the provider and notifications.
                resetStateAndNotify()

                showForegroundNotification(NOTIFICATION_ID_GOTO)

                startGpsListener()

                clearSpeedOverride()

                nextWayPoint = WayPoint(wpId, name, lat, lon, System.currentTimeMillis(), 12)
                setStateFlag(STATE_GOTO_INITIALIZING)
                notifyStateChanged()

                return true
            }

            return false
        }

        fun getNextStopLocation(): Location? {
            return nextWayPoint?.location
        }

        fun getDistanceValue(): Float = distanceToWaypoint

        /**
         * Adds the tracker's remaining distance from the current target to the distance to that
         * target, subtracts the sum from the total length, and clamps the result to 0 through the
         * total. A 10000 m route with 6000 m left after a target 500 m away gives 3500.
         */
        fun getRemainingDistance(): Float {
            val tracker = routeTracker
            return if (tracker == null) 0f else {
                val covered = (tracker.getRemainingDistanceFromTarget() + distanceToWaypoint).toFloat()
                Math.max(
                    0.0,
                    Math.min(
                        tracker.getTotalLength(),
                        tracker.getTotalLength() - covered
                    )
                ).toFloat()
            }
        }

        fun getRoutePointValue(): AGeoPoint? = lastRoutePoint

        fun getGotoWaypointId(): Long {
            return wayPointId
        }

        fun getBearingValue(): Float = bearingToWaypoint

        /**
         * Starts following the position. Returns 1 or 2 if another mode blocks it,
         * otherwise the result of [startLocating].
         */
        fun startLocateMe(): Int {

            if (hasStateFlag(
                    STATE_TRACK_RECORD_RUNNING or STATE_TRACK_RECORD_PAUSED or
                        STATE_GOTO_RUNNING or STATE_ROUTING_RUNNING
                )
            ) return 1

            // Returns 2 when locate-me is already initializing or running.
            if (hasStateFlag(STATE_LOCATE_ME_INITIALIZING or STATE_LOCATE_ME_RUNNING)) return 2

            clearSpeedOverride()

            // The last known location is shown on the main thread while startLocating goes ahead
            // on the calling thread.
            CoroutineScope(Dispatchers.Main).launch {
                notifyLastKnownLocation(findLastKnownLocation(), true)
            }

            return startLocating()
        }

        /**
         * Clears the locate-me bits, stops locating and cancels its notification. It returns
         * whether the state changed but does not call notifyStateChanged, which callers do after
         * setting their own bits.
         */
        private fun resetStateAndNotify(): Boolean {
            val s = state
            if (hasStateFlag(STATE_LOCATE_ME_INITIALIZING)) clearStateFlag(STATE_LOCATE_ME_INITIALIZING)
            if (hasStateFlag(STATE_LOCATE_ME_RUNNING)) clearStateFlag(
                STATE_LOCATE_ME_RUNNING
            )
            stopLocating()
            cancelNotification(NOTIFICATION_ID_LOCATE_ME)
            return s != state
        }

        /**
         * Zeroes distanceTrack only when no mode is running, so a running mode keeps its count.
         */
        private fun clearSpeedOverride() {
            if (hasStateFlag(
                    STATE_TRACK_RECORD_RUNNING or STATE_TRACK_RECORD_PAUSED or
                        STATE_GOTO_RUNNING or STATE_ROUTING_RUNNING or
                        STATE_NAVIGATION_RUNNING or STATE_LOCATE_ME_RUNNING
                )
            ) return
            distanceTrack = 0f
        }

        /**
         * Ends locate-me and starts navigation mode with a new Navigator for the route. When
         * startNavFromCurrentLoc is true, neither the foreground notification nor the provider is
         * started here. The running bit is set directly only if recording, goto or navigation is
         * already running with a fix better than 200 m.
         */
        fun startRouting(navRoute: NavRoute, startNavFromCurrentLoc: Boolean = false) {
            resetStateAndNotify()

            if (gpsAvailable) initTextToSpeech()

            if (!startNavFromCurrentLoc) {
                showForegroundNotification(NOTIFICATION_ID_NAVIGATION)
                startGpsListener()
            }
            this@TrackingService.navRoute = navRoute
            val lastLocFix = lastFixLocation
            setStateFlag(
                if (hasFlags(
                        state, STATE_TRACK_RECORD_RUNNING or STATE_GOTO_RUNNING or STATE_NAVIGATION_RUNNING
                    ) && lastLocFix != null && lastLocFix.accuracy < MIN_FIXWAIT_ACCURACY
                ) {
                    STATE_NAVIGATION_RUNNING
                } else STATE_NAVIGATION_INITIALIZING
            )
            navigationSource = Navigator(navRoute)
            notifyStateChanged()
        }

        /**
         * Refused while goto is set. The route has to have at least one point and a first target,
         * and only then does routing begin in its initializing state. Returns whether that
         * happened.
         */
        fun startRoute(routeId: Long): Boolean {
            if (hasStateFlag(STATE_GOTO_INITIALIZING or STATE_GOTO_RUNNING)) return false
            var started = false
            resetStateAndNotify()
            showForegroundNotification(NOTIFICATION_ID_ROUTING)
            val routePoints = RouteRepository.getInstance(this@TrackingService).getRoutePoints(routeId)
            if (routePoints != null && routePoints.size != 0) {
                // followedRouteId takes the route id, which getFollowedRouteId returns.
                followedRouteId = routeId
                clearSpeedOverride()
                routeTracker = RouteTracker(routePoints)
                val point: AGeoPoint? = routeTracker?.getTarget()
                if (point != null) {
                    setRoutePoint(point)
                    startGpsListener()
                    setStateFlag(STATE_ROUTING_INITIALIZING)
                    notifyStateChanged()
                    started = true
                }
            }
            return started
        }

        /**
         * Clears both locate-me bits, stops locating, broadcasts the change and removes the
         * locate-me notification.
         */
        fun stopLocateMe() {
            if (hasStateFlag(STATE_LOCATE_ME_INITIALIZING)) clearStateFlag(STATE_LOCATE_ME_INITIALIZING)
            if (hasStateFlag(STATE_LOCATE_ME_RUNNING)) clearStateFlag(STATE_LOCATE_ME_RUNNING)
            if (locating) stopLocating()
            notifyStateChanged()
            cancelNotification(NOTIFICATION_ID_LOCATE_ME)
        }

        /**
         * The goto waypoint's name takes precedence over the followed route's name.
         */
        fun getNextStopName(): String? {
            nextWayPoint?.name?.also {
                return it
            }
            routeTracker?.also {
                return it.getName()
            }
            return null
        }

        /**
         * Does nothing while recording runs. Otherwise it stops every other mode, sets state to 0,
         * which also drops paused or initializing recording bits, and stops the provider.
         */
        fun stopTracking() {

            if (hasStateFlag(STATE_TRACK_RECORD_RUNNING)) {
                return
            }

            if (hasStateFlag(STATE_NAVIGATION_INITIALIZING or STATE_NAVIGATION_RUNNING)) {
                stopNavigation()
            }

            if (hasStateFlag(STATE_ROUTING_INITIALIZING or STATE_ROUTING_RUNNING)) {
                stopRouting()
            }

            if (hasStateFlag(STATE_GOTO_INITIALIZING or STATE_GOTO_RUNNING)) {
                stopGoto()
            }

            if (hasStateFlag(STATE_LOCATE_ME_INITIALIZING or STATE_LOCATE_ME_RUNNING)) {
                stopLocateMe()
            }

            state = 0


            stopGpsListener()

        }

        /**
         * Stops only modes still waiting for their first fix. The state is read again before each
         * test because every stop changes it.
         */
        fun stopWaitingModes() {
            if (hasFlags(getStateValue(), STATE_LOCATE_ME_INITIALIZING)) {
                stopLocateMe()
            }
            if (hasFlags(getStateValue(), STATE_GOTO_INITIALIZING)) {
                stopGoto()
            }
            if (hasFlags(getStateValue(), STATE_TRACK_RECORD_INITIALIZING)) {
                stopTrackRecord()
            }
            if (hasFlags(getStateValue(), STATE_ROUTING_INITIALIZING)) {
                stopRouting()
            }
            if (hasFlags(getStateValue(), STATE_NAVIGATION_INITIALIZING)) {
                stopNavigation()
            }
        }

        @Synchronized
        fun stopGoto() {
            clearStateFlag(
                STATE_GOTO_INITIALIZING or STATE_GOTO_RUNNING
            )
            releaseGpsIfIdle()
            lastRawLocation = null

            notifyStateChanged()

            updateNotificationAfterCancel(NOTIFICATION_ID_GOTO)
        }

        /**
         * Delegates to resetTrackState, which the destination check in processLocationUpdate also
         * calls.
         */
        fun stopNavigation() {
            resetTrackState()
        }

        @Synchronized
        fun stopRouting() {
            // Dropping the tracker first makes the routing branch of processLocationUpdate skip
            // its work even before the bits are cleared.
            routeTracker = null
            clearStateFlag(STATE_ROUTING_INITIALIZING)
            clearStateFlag(STATE_ROUTING_RUNNING)
            releaseGpsIfIdle()
            notifyStateChanged()
            updateNotificationAfterCancel(NOTIFICATION_ID_ROUTING)
        }

        fun onNoop(a: Double, b: Double, c: Double, d: Double) {}

        fun getSpeedCurrentValue(): Float {
            return gpsDeltaOrientation.orientation
        }

        /**
         * which is a mask of the DO_RESET_* bits. 3 resets distance and time, and 15 resets all
         * four.
         */
        @Synchronized
        fun resetTrackValues(which: Int) {
            if (which.and(DO_RESET_DISTANCE) == DO_RESET_DISTANCE) {
                lastStopCheckLocation = null
                lengthTrack = 0f
            }
            if (which.and(DO_RESET_TIME) == DO_RESET_TIME) {
                lastStopCheckLocation = null
                avgSpeedDistOld = 0f
                segmentDistance = avgSpeedDistOld
                avgSpeedTimeOld = 0L
                startTimeMs = avgSpeedTimeOld
            }
            if (which.and(DO_RESET_MAX_SPEED) == DO_RESET_MAX_SPEED) {
                maxSpeed = 0f
            }
            if (which.and(DO_RESET_SPEED) == DO_RESET_SPEED) {
                trackSpeed = 0f
            }
        }

        /**
         * Navigation info is used when present. Otherwise the routing distance to the current
         * target is added to the remaining route length from it, or 0 without a route.
         */
        fun getDistanceToNext(): Float {
            return if (navigationInfo != null) navigationInfo!!.getRemainingDistance()
                .toFloat() else if (routeTracker == null) 0f else (routeTracker!!.getRemainingDistanceFromTarget() + distanceToWaypoint).toFloat()
        }

        fun getCurrentSpeedValue(): Float {
            return currentSpeed
        }

        fun getCallbackCount(): Float = maxSpeedAtBind


    }

    /**
     * Returns 2 when already locating, 0 after updates were requested, and 3 when there is no
     * provider, the provider is unavailable, or anything throws. The two preferences hold seconds
     * and metres as strings.
     */
    @Synchronized
    private fun startLocating(): Int {
        if (locating) return 2
        try {
            val minTimeStr = appPreferences.getString("cb_locate_me_size_min_time_list", null)
            val minDistStr = appPreferences.getString("cb_locate_me_size_min_dist_list", null)
            var minTimeMs = 0
            var minDistance = 0f
            try {
                // "5" becomes 5000 ms. A bad time string throws before the distance string is
                // read, leaving both at 0.
                if (minTimeStr != null) minTimeMs = minTimeStr.toInt() * 1000
                if (minDistStr != null) minDistance = minDistStr.toFloat()
            } catch (nfe: NumberFormatException) {
                LogUtil.logException(nfe)
            }
            val alwaysUseNetwork = appPreferences.getBoolean("cb_always_use_network", false)
            val ctx = applicationContext
            val provider = locationProvider ?: return 3
            val mode = LocationProvider.Mode.FollowPosition
            if (provider.isAvailable(ctx, mode)) {
                setStateFlag(STATE_LOCATE_ME_INITIALIZING)
                locating = true
                provider.requestUpdates(
                    ctx, this, mode,
                    LocationProvider.UpdateConfig(minTimeMs, minDistance, alwaysUseNetwork)
                )
                notifyStateChanged()
                return 0
            }
            return 3
        } catch (e: Exception) {
            LogUtil.logException(e)
            return 3
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Restored first, so the saved counters and the paused bit are in place before anything
        // else runs.
        restoreTrackState()

        val ctx = applicationContext
        locationProvider = CacheDirProvider.createLocationProvider(ctx)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        trackRecorder = TrackManager.getInstance(this)

        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        appPreferences = defaultSharedPreferences
        // Sounds are loaded only when beep-on-fix is on, with on as the default.
        beepOnFix = appPreferences.getBoolean(PREFS_KEY_BEEP_ON_FIX, true)
        if (beepOnFix) {
            initBeepSounds()
        }
        // A missing value gives -1 and a non-numeric one is logged and gives -1, which turns the
        // goto distance check off.
        gotoStopDist = try {
            appPreferences.getString(PREF_KEY_GOTO_STOP_DIST, "-1")?.toInt() ?: -1
        } catch (nfe: NumberFormatException) {
            LogUtil.logException(nfe)
            -1
        }
        // Unregistered in onDestroy.
        appPreferences.registerOnSharedPreferenceChangeListener(this)

        initLocationManager()


        // Maps notification-button broadcasts to the same binder methods that clients call.
        stateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                try {
                    when (intent.action ?: return) {

                        ACTION_LOCATE_ME_STOP -> binder.stopLocateMe()
                        ACTION_STOP_TRACK_RECORD -> binder.stopTrackRecordWithTitle(null)
                        ACTION_STOP_ROUTING -> binder.stopRouting()
                        ACTION_STOP_NAVIGATION -> binder.stopNavigation()
                        ACTION_STOP_GOTO -> binder.stopGoto()
                        ACTION_PAUSE_TRACK_RECORD -> binder.pauseTracking()
                        ACTION_CONTINUE_TRACK_RECORD -> binder.resumeTracking()
                        ACTION_START_TRACK_RECORD -> binder.startTrackRecording()
                    }
                } catch (e: RemoteException) {
                    LogUtil.logException(e)
                }

            }
        }

        val filter = IntentFilter()
        filter.addAction(ACTION_LOCATE_ME_STOP)
        filter.addAction(ACTION_STOP_GOTO)
        filter.addAction(ACTION_STOP_ROUTING)
        filter.addAction(ACTION_STOP_NAVIGATION)
        filter.addAction(ACTION_STOP_TRACK_RECORD)
        filter.addAction(ACTION_PAUSE_TRACK_RECORD)
        filter.addAction(ACTION_CONTINUE_TRACK_RECORD)
        PendingIntentFlags.registerReceiverCompat(this, stateReceiver!!, filter, false)

        vibrator = PendingIntentFlags.getVibrator(this)


        // The geoid model is loaded only for a provider reporting ellipsoid heights and when MSL
        // altitudes are enabled.
        if (locationProvider?.getAltitudeReference() == AltitudeReference.WGS84
            && appPreferences.getBoolean(PKEY_TS_ALTS_IN_MSL, false)
        ) {
            initAltitudeModel()
        }

    }

    /**
     * Unregisters, saves the counters, stops location and sensors, kills the callbacks and
     * releases audio, then cancels every notification id.
     */
    override fun onDestroy() {
        stateReceiver?.let { unregisterReceiver(it) }
        appPreferences.unregisterOnSharedPreferenceChangeListener(this)
        saveTrackState()
        stopGpsListener()
        locationProvider?.stop()
        removeLocationListener()
        callbacks.kill()
        soundPool?.release()
        textToSpeech?.let {
            it.stop()
            it.shutdown()
        }
        val manager = getNotificationManagerService()
        manager.cancel(NOTIFICATION_ANCHOR_ID)
        manager.cancel(NOTIFICATION_ID_TRACK_RECORD)
        manager.cancel(NOTIFICATION_ID_ROUTING)
        manager.cancel(NOTIFICATION_ID_GOTO)
        manager.cancel(NOTIFICATION_ID_LOCATE_ME)
        manager.cancel(6)
        manager.cancel(NOTIFICATION_ID_NAVIGATION)
        // After shutdown, onLocationsUpdated submits no more work.
        executor.shutdown()
        // The final state is stored in the default preferences under "ts_state_onpause".
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt("ts_state_onpause", state)
            .apply()
        super.onDestroy()
    }


    /**
     * A single stream is enough for short cues. SoundPool.load works asynchronously, so a play
     * right after startup may be silent.
     */
    private fun initBeepSounds() {

        try {
            val builder = SoundPool.Builder()
            builder.setMaxStreams(1)
            val attrBuilder = AudioAttributes.Builder().apply {
                setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            }
            builder.setAudioAttributes(attrBuilder.build())

            val soundPool = builder.build()
            this.alertSoundId =
                soundPool.load(applicationContext, R.raw.alert, 1)
            this.beepSoundId =
                soundPool.load(applicationContext, R.raw.beep, 1)
            this.soundPool = soundPool
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }


    /**
     * Always stores the compass reading. While locate-me runs with medium or high accuracy, it
     * also sends a compass-only update at most every 300 ms and only when no location went out in
     * the last 3000 ms. With a fix at 10000 ms, readings are sent from 13001 ms onward.
     */
    override fun onOrientationChanged(orientationDeg: Float, accuracy: Int) {
        magOrientation.update(orientationDeg, accuracy)            //-- keep magnetic sensor updated
        if (hasStateFlag(STATE_LOCATE_ME_RUNNING)) {
            if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH ||
                accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
            ) {
                val now = System.currentTimeMillis()
                if (now - lastLocationTime > 3000L && now - lastOrientationUpdateMs >= 300L) {
                    notifyLocationListeners(null, magOrientation)
                    lastOrientationUpdateMs = now
                }
            }
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {}

    /**
     * LifecycleService.onBind must be called so the lifecycle records the bind event.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    override fun onInit(status: Int) {

    }

    /**
     * The main-thread handler for toasts is created here. START_STICKY asks the system to recreate
     * the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        handler = Handler(Looper.getMainLooper())
        return START_STICKY
    }

    /**
     * Swaps the location provider only while no mode is running, so an active mode keeps the
     * provider it started. Turning MSL altitudes off drops the geoid model.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (prefs == null || key == null) return
        when (key) {
            PREFS_KEY_BEEP_ON_FIX -> {
                beepOnFix = prefs.getBoolean(PREFS_KEY_BEEP_ON_FIX, true)
            }

            PREF_KEY_LOC_PROVIDER_TYPEID -> {
                if (state == 0) {
                    val locProviderTypeId =
                        prefs.getString(PREF_KEY_LOC_PROVIDER_TYPEID, DEFAULT_LOCATION_PROVIDER_TYPE)
                            ?: DEFAULT_LOCATION_PROVIDER_TYPE

                    if (locProviderTypeId != locationProvider?.getTypeId()) {
                        val ctx: Context = this@TrackingService
                        locationProvider = CacheDirProvider.createLocationProvider(ctx)
                    }

                }
            }

            PKEY_TS_ALTS_IN_MSL -> {
                if (prefs.getBoolean(PKEY_TS_ALTS_IN_MSL, false)) {
                    initAltitudeModel()
                } else {
                    altitudeModel = null
                }
            }
        }
    }


    /**
     * Ends navigation mode: removes its notification, clears its bits, releases the provider if
     * idle, broadcasts, moves any remaining notification onto the anchor and drops the navigator.
     */
    private fun resetTrackState() {
        cancelNotification(NOTIFICATION_ID_NAVIGATION)
        clearStateFlag(
            STATE_NAVIGATION_INITIALIZING or
                STATE_NAVIGATION_RUNNING
        )

        releaseGpsIfIdle()

        notifyStateChanged()
        updateNotificationAfterCancel(NOTIFICATION_ID_NAVIGATION)
        navigationSource = null
        navRoute = null
    }

    /**
     * Cancels the posted notification for code and then calls onNotificationCancelled.
     */
    private fun cancelNotification(code: Int) {
        val manager = getNotificationManagerService()
        manager.cancel(code)
        onNotificationCancelled(code)
    }

    /**
     * Source of compass readings delivered to onOrientationChanged.
     */
    private fun initLocationManager() {
        val lm = LocationManagerWrapper(applicationContext)
        lm.addListener(this)
        locationManagerWrapper = lm
    }

    /**
     * A failed load drops the model again, which makes usesGeoidAltitude return false.
     */
    private fun initAltitudeModel() {
        altitudeModel = AltitudeModel(this, callback = {
            if (!it.isSuccess()) altitudeModel = null
        })
    }

    /**
     * True if any of the given bits is set in state, not all of them. For example, state 2 with
     * bits 256 or 2 gives true.
     */
    private fun hasFlags(state: Int, stateBits: Int): Boolean {
        return state.and(stateBits) > 0
    }

    /**
     * Same any-bit test against the service's current state.
     */
    private fun hasStateFlag(stateBits: Int): Boolean {
        return stateBits.and(state) > 0
    }

    /** True while any mode is active that keeps a notification. */
    private fun isTrackingActive(): Boolean {
        return hasStateFlag(
            STATE_TRACK_RECORD_INITIALIZING or STATE_GOTO_INITIALIZING or STATE_ROUTING_INITIALIZING or
                STATE_NAVIGATION_INITIALIZING or STATE_TRACK_RECORD_RUNNING or STATE_GOTO_RUNNING or
                STATE_ROUTING_RUNNING or STATE_NAVIGATION_RUNNING
        )
    }

    @Synchronized
    private fun setStateFlag(stateFlag: Int) {
        // Example: state 512 with flag 128 becomes 640.
        this.state = stateFlag.or(state)
    }

    private fun getPreferences(): SharedPreferences {
        return prefsLazy.value
    }

    /**
     * Each state bit is a distinct power of two, so modes combine with or and are tested with and.
     */
    companion object {
        private const val STATE_TRACK_RECORD_INITIALIZING = 2
        private const val STATE_LOCATE_ME_INITIALIZING = 4
        private const val STATE_GOTO_INITIALIZING = 16
        private const val STATE_ROUTING_INITIALIZING = 32
        private const val STATE_NAVIGATION_INITIALIZING = 64
        private const val STATE_TRACK_RECORD_RUNNING = 128
        private const val STATE_TRACK_RECORD_PAUSED = 256
        private const val STATE_GOTO_RUNNING = 512
        private const val STATE_ROUTING_RUNNING = 1024
        private const val STATE_NAVIGATION_RUNNING = 2048
        private const val STATE_LOCATE_ME_RUNNING = 4096

        /**
         * Id of the foreground notification. Its content is replaced by whichever mode owns
         * lastNotificationId.
         */
        private const val NOTIFICATION_ANCHOR_ID = 11

        private const val NOTIFICATION_ID_LOCATE_ME = 5
        private const val NOTIFICATION_ID_TRACK_RECORD = 1
        private const val NOTIFICATION_ID_NAVIGATION = 2
        private const val NOTIFICATION_ID_GOTO = 4
        private const val NOTIFICATION_ID_ROUTING = 3

        private const val ACTION_STOP_TRACK_RECORD = "com.miberen.mapapp.ts_stop_trackrecord"
        private const val ACTION_CONTINUE_TRACK_RECORD = "com.miberen.mapapp.ts_continue_trackrecord"
        private const val ACTION_PAUSE_TRACK_RECORD = "com.miberen.mapapp.ts_pause_trackrecord"
        private const val ACTION_LOCATE_ME_STOP = "com.miberen.mapapp.ts_stop_locate_me"
        private const val ACTION_STOP_GOTO = "com.miberen.mapapp.ts_stop_goto"
        private const val ACTION_STOP_ROUTING = "com.miberen.mapapp.ts_stop_routing"
        private const val ACTION_STOP_NAVIGATION = "com.miberen.mapapp.ts_stop_navigation"
        private const val ACTION_START_TRACK_RECORD = "com.miberen.mapapp.ts_start_trackrecord"

        private const val CHANNEL_ID = "tracking_channel"

        private const val PREFS_KEY_BEEP_ON_FIX = "cb_beep_on_fix"
        private const val PREF_KEY_GOTO_STOP_DIST = "pref_goto_stop_dist"
        private const val PKEY_TS_ALTS_IN_MSL = "pkey_ts_alts_in_msl"
        private const val PREF_KEY_LOC_PROVIDER_TYPEID = "location_provider_typeid"
        private const val DEFAULT_LOCATION_PROVIDER_TYPE = "ALocationProviderALM"

        /**
         * Units are metres, and metres per second for the two speed limits. MIN_FIXWAIT_ACCURACY
         * is the largest accuracy radius that skips the initializing wait.
         */
        private const val MIN_FIXWAIT_ACCURACY = 200f
        private const val MIN_SPEED = 0.8f
        private const val MAX_SPEED_DELTA = 300f
        private const val MIN_MOVE_DIST = 4f
        private const val FALLBACK_GPS_ACCURACY = 6f

        /**
         * Bits for resetTrackValues, combinable with or.
         */
        private const val DO_RESET_DISTANCE = 1
        private const val DO_RESET_TIME = 2
        private const val DO_RESET_MAX_SPEED = 4
        private const val DO_RESET_SPEED = 8
    }


    /**
     * Runs on the provider's callback thread. The first locate-me fix promotes that mode here,
     * with beep, notification and broadcast, before processing. Locate-me fixes get the light
     * processLastLocation, and all other fixes get the full processLocationUpdate, both queued on
     * the executor.
     */
    override fun onLocationsUpdated(lastLocation: Location, locations: List<Location>) {
        LogUtil.log("locationUpdate()")
        val ctx = applicationContext
        LogUtil.log("state: ${RouteActions.stateToString(ctx, state)}")

        if (executor.isShutdown || executor.isTerminated) return

        if (hasStateFlag(STATE_LOCATE_ME_INITIALIZING.or(STATE_LOCATE_ME_RUNNING))) {
            if (hasStateFlag(STATE_LOCATE_ME_INITIALIZING)) {
                clearStateFlag(STATE_LOCATE_ME_INITIALIZING)
                setStateFlag(STATE_LOCATE_ME_RUNNING)
                playArrivedSound()
                showNotification(
                    NOTIFICATION_ID_LOCATE_ME,
                    getString(CoreStrings.waitfog_set_location_string)
                )

                LogUtil.log("onLocationChangedLocateMeAsync: $state")
                notifyStateChanged()
            }

            executor.submit(Runnable { processLastLocation(lastLocation) })
        } else {
            executor.submit(Runnable { processLocationUpdate(lastLocation) })
        }
    }

    /**
     * Light path for locate-me: filters speed, stores the fix and sends it with the GPS heading
     * while moving, otherwise with the compass heading if its accuracy is HIGH, and with none
     * otherwise.
     */
    private fun processLastLocation(loc: Location) {
        updateSpeedFromLocation(loc)
        lastFixLocation = loc
        notifyLocationListeners(loc, if (isMoving) gpsDeltaOrientation else if (magOrientation.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) magOrientation else null)
        previousLocation = loc
    }

    /**
     * Full per-fix pass on the executor. It promotes initializing modes, filters speed, counts
     * moving intervals and distance, updates altitude and the goto, route or navigation target,
     * records track points, detects stops, notifies listeners and checks the goto distance. Any
     * exception is logged and ends the pass.
     */
    private fun processLocationUpdate(location: Location) {
        LogUtil.log("onLocationChangedAsync()")
        try {
            val initLocateMe = hasStateFlag(STATE_LOCATE_ME_INITIALIZING)
            val initRecord = hasStateFlag(STATE_TRACK_RECORD_INITIALIZING)
            val initGoto = hasStateFlag(STATE_GOTO_INITIALIZING)
            val initRouting = hasStateFlag(STATE_ROUTING_INITIALIZING)
            val initNavigation = hasStateFlag(STATE_NAVIGATION_INITIALIZING)


            // The first fix turns every waiting mode to running. Recording also collects candidate
            // stops from this fix and starts its stretch timer.
            if (initLocateMe || initRecord || initGoto || initRouting || initNavigation) {
                if (initRecord) {
                    collectNearbyStops(location)

                    clearStateFlag(STATE_TRACK_RECORD_INITIALIZING)
                    setStateFlag(STATE_TRACK_RECORD_RUNNING)

                    setTimeTrackStart(System.currentTimeMillis())

                    showStateNotificationRes(
                        NOTIFICATION_ID_TRACK_RECORD,
                        RString.track_record
                    )

                }
                if (initGoto) {
                    clearStateFlag(STATE_GOTO_INITIALIZING)
                    setStateFlag(STATE_GOTO_RUNNING)

                    showStateNotificationRes(NOTIFICATION_ID_GOTO, RString.activity_action_goto)
                }
                if (initRouting) {
                    clearStateFlag(STATE_ROUTING_INITIALIZING)
                    setStateFlag(STATE_ROUTING_RUNNING)
                    showStateNotificationRes(NOTIFICATION_ID_ROUTING, LibStrings.routing)
                }
                if (initNavigation) {
                    clearStateFlag(STATE_NAVIGATION_INITIALIZING)
                    setStateFlag(STATE_NAVIGATION_RUNNING)
                    showStateNotificationRes(NOTIFICATION_ID_NAVIGATION, LibStrings.routing)
                }

                // Beeps only when the state broadcast actually changed and no mode was running in
                // the previously broadcast state. Promoting recording while goto was already
                // running, with previous state 512, stays silent.
                val prevNotifiedState = lastNotifiedState
                if (notifyStateChanged() && beepOnFix && !hasFlags(
                        prevNotifiedState,
                        STATE_TRACK_RECORD_RUNNING.or(STATE_GOTO_RUNNING)
                            .or(STATE_ROUTING_RUNNING).or(STATE_NAVIGATION_RUNNING)
                    )
                ) {
                    playArrivedSound()
                }
            }

            val inNavigating = hasStateFlag(STATE_GOTO_RUNNING) && nextWayPoint != null

            val recordIsRunning = hasStateFlag(STATE_TRACK_RECORD_RUNNING)

            lastFixLocation = location
            rawSpeed = location.speed


            val provSpeed = location.speed

            // Acceleration uses currentSpeed before it is refreshed below, so it compares this
            // fix's provider speed with the filtered speed of the previous fix. The time gap is
            // converted to seconds, e.g. 2500 ms gives 2.5.
            previousLocation?.also {
                acceleration =
                    (provSpeed - currentSpeed) / ((location.time - it.time) / 1000f)
            }


            // Same filter as updateSpeedFromLocation: below 0.8 gives 0, up to below 300 is taken
            // as reported, and higher keeps the previous speed.
            if (provSpeed < MIN_SPEED) {
                currentSpeed = 0f
            } else if (provSpeed < MAX_SPEED_DELTA) {
                currentSpeed = provSpeed
            }

            isMoving = currentSpeed > 0
            // Only transitions count. Stopping at 10000 ms sets stoppedSinceMs, and moving again
            // at 25000 ms adds 15000 to movingTimeMs.
            if (wasMoving != isMoving) {
                val nowMs = System.currentTimeMillis()
                if (!isMoving) {

                    stoppedSinceMs = nowMs
                } else if (stoppedSinceMs > 0L) {

                    movingTimeMs += nowMs - stoppedSinceMs
                }
                wasMoving = isMoving
            }
            // Without a recording, distance is counted from an anchor fix only while moving and
            // only in steps over MIN_MOVE_DIST. The first such fix just becomes the anchor.
            if (!recordIsRunning) {
                lastStopCheckLocation?.also {
                    if (isMoving) {
                        val dist = location.distanceTo(it)
                        if (dist > MIN_MOVE_DIST) {
                            distanceTrack += dist
                            lengthTrack += dist
                            segmentDistance += dist

                            lastStopCheckLocation = location
                        }
                    }
                } ?: run { lastStopCheckLocation = location }
            }

            // The first fix after a reset opens a new averaging segment.
            if (startTimeMs == 0L) {
                startTimeMs = System.currentTimeMillis()
            }

            maxSpeed = max(currentSpeed, maxSpeed)
            maxSpeedSession = max(currentSpeed, maxSpeedSession)

            checkLocationMovedEnough(location)

            updateAltitude(location)

            // Goto takes precedence. Otherwise routing or navigation updates the target. Only one
            // of the three branches runs per fix.
            if (inNavigating) {
                nextWayPoint?.also {
                    bearingToWaypoint = location.bearingTo(it.location)
                    distanceToWaypoint = location.distanceTo(it.location)
                }
            } else if (hasStateFlag(STATE_ROUTING_RUNNING)) {
                val tracker = routeTracker
                if (tracker != null && routeTargetLocation != null) {
                    try {
                        // A reached target either advances to the tracker's next point with a beep
                        // and a callback, or ends routing with the alert sound, a notification
                        // update and a toast.
                        if (tracker.hasReachedTarget(location)) {
                            if (tracker.isFinished().not()) {
                                val routePoint: AGeoPoint? = tracker.getTarget()
                                if (routePoint != null) {
                                    setRoutePoint(routePoint)

                                    playArrivedSound()
                                    notifyNewRoutePoint(routePoint)
                                }
                            } else {
                                clearStateFlag(STATE_ROUTING_RUNNING)


                                releaseGpsIfIdle()
                                notifyStateChanged()
                                playStopSound()
                                updateNotificationAfterCancel(NOTIFICATION_ID_ROUTING)
                                showToastResource(
                                    RString.message_routing_finished,
                                    Toast.LENGTH_LONG
                                )
                            }
                        }
                        routeTargetLocation?.also { target ->
                            bearingToWaypoint = location.bearingTo(target)
                            distanceToWaypoint = location.distanceTo(target)
                        }
                    } catch (e: Exception) {
                        LogUtil.logException(e)
                    }
                }
            } else if (hasStateFlag(STATE_NAVIGATION_RUNNING)) {
                val info: NavigationUpdateInfo? =
                    navigationSource?.update(applicationContext, location)
                if (info != null) {
                    navigationInfo = info
                    // Reaching the destination ends navigation through resetTrackState before the
                    // final voice instruction and update are sent.
                    if (info.isDestinationReached()) {
                        resetTrackState()
                        showToastResource(LibStrings.message_reached_goto_stop, 0)
                        speak(getString(LibStrings.message_reached_goto_stop))
                    } else {
                        info.isOffRoute()
                    }
                    val voiceInfo = info.getVoiceInstruction()
                    voiceInfo?.let { speak(it) }
                    notifyNavigationUpdate(info)
                }

                routeTargetLocation?.also { target ->
                    bearingToWaypoint = location.bearingTo(target)
                    distanceToWaypoint = location.distanceTo(target)
                }

            }

            var isNewPoint = false
            // A point is added on the first fix of a recording and then whenever the fix is at
            // least MIN_MOVE_DIST from the last recorded point. Only such steps add to the
            // distances.
            if (recordIsRunning) {
                val dist = lastSegmentLocation?.distanceTo(location) ?: 0f
                if (lastSegmentLocation == null || dist >= MIN_MOVE_DIST) {
                    trackRecorder?.addTrackPoint(
                        location,
                        rawSpeed,
                        gpsDeltaOrientation.orientation,
                        altitude
                    )
                    distanceTrack += dist
                    lengthTrack += dist
                    segmentDistance += dist
                    lastSegmentLocation = location
                    isNewPoint = true
                }

                val stops = binder.getStopLocations()
                // Stops are checked only after at least minDistance metres and minTimeMs of the
                // current stretch. The first candidate that matches, in nearest-first order, ends
                // and saves the recording, with the arrival text as its notes.
                if (stops != null &&
                    distanceTrack >= stopConfig.minDistance &&
                    System.currentTimeMillis() - timeTrackStart >= stopConfig.minTimeMs
                ) {
                    val atStop = stops.firstOrNull { isAtStop(it, location, previousLocation) }
                    if (atStop != null) {
                        val notificationText = getString(
                            RString.you_reached_the_stop,
                            StopDurationFormatter.ellipsize(atStop.getName2(), 24)
                        )
                        binder.stopTrackRecordWithTitle(
                            null,
                            notificationText
                        )
                        showToastMessage(notificationText, 0)
                        playArrivedSound()
                    }
                }
            }
            LogUtil.log("isMoving: $isMoving")
            // The GPS heading is used while moving or when the compass is not at HIGH accuracy,
            // and the compass heading otherwise.
            val orientation = if (isMoving
                || magOrientation.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH
            ) gpsDeltaOrientation else magOrientation

            notifyTrackpointListeners(location, orientation, isNewPoint)

            nextWayPoint?.also { wayPoint ->
                if (gotoStopDist != -1 && hasStateFlag(STATE_GOTO_RUNNING) &&
                    location.distanceTo(wayPoint.location) < gotoStopDist
                ) {
                    clearStateFlag(STATE_GOTO_RUNNING)
                    notifyStateChanged()
                    playStopSound()
                    updateNotificationAfterCancel(NOTIFICATION_ID_GOTO)
                    showToastResource(RString.message_reached_goto_dist, 0)
                    releaseGpsIfIdle()
                }
            }

            // Updated last, so the acceleration and stop checks above saw the fix before this one.
            previousLocation = location

        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }


    /**
     * A fix within stopRadius counts directly. Otherwise, given a previous fix and a stop no
     * farther than maxStopDistance, it counts when the segment between the two fixes passes within
     * stopRadius of the stop. Fixes 20 m from a stop on either side of a path passing it 5 m away
     * therefore count as arrival.
     */
    private fun isAtStop(stopLocation: StopLocation, location: Location, previousLocation: Location?): Boolean {
        val distance = location.distanceTo(stopLocation.getLocation())

        if (distance <= stopConfig.stopRadius) {
            return true
        } else {


            if (previousLocation == null) return false

            if (distance > stopConfig.maxStopDistance) return false

            tmpPoint1.updatePoint(stopLocation.getLocation())
            tmpPoint2.updatePoint(previousLocation)
            tmpPoint3.updatePoint(location)

            val distToLine = stopChecker.distanceToSegment(tmpPoint1, tmpPoint2, tmpPoint3)
            return distToLine <= stopConfig.stopRadius
        }

    }

    /**
     * Starts updates in track-record mode once and sets gpsListening after the call. A throwing
     * start is logged and leaves gpsListening false, so the next call tries again.
     */
    @Synchronized
    private fun startGpsListener() {
        LogUtil.log("TrackingService#initGPSListener()")
        if (gpsListening) return

        try {
            locationProvider?.let { lp ->
                val ctx = applicationContext
                lp.startUpdates(
                    ctx, this,
                    LocationProvider.Mode.TrackRecord
                )
            }
            gpsListening = true
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }

    /**
     * Named arguments set every field, so the order of the constructor parameters does not matter
     * at the call site.
     */
    private class StopDetectionConfig(
        val stopRadius: Float,
        val minDistance: Double,
        val minTimeMs: Long,
        val maxDistance: Float,
        val maxStopDistance: Float
    )

    /**
     * Candidate stop built from a waypoint. The distance is measured from the fix at collection
     * time and is not updated later.
     */
    class StopLocation(
        private val loc: Location,
        private val stopName: String,
        private val stopId: Long,
        private val dist: Float
    ) {
        fun getDistance(): Float = dist
        fun getLocation(): Location = loc
        fun getName2(): String = stopName
        fun getId(): Long = stopId
        override fun toString(): String = stopName
    }

    /**
     * Reads the counters that saveTrackState wrote, defaulting to zero. A stored paused marker
     * sets the paused bit before any mode starts.
     */
    private fun restoreTrackState() {
        val prefs = getPreferences()
        lengthTrack = prefs.getFloat("length", 0f)
        distanceTrack = prefs.getFloat("dist_track", 0f)
        maxSpeed = prefs.getFloat("speed_max", 0f)
        avgSpeedDistOld = prefs.getFloat("speed_avg_dist_old", 0f)
        avgSpeedTimeOld = prefs.getLong("speed_avg_time_old", 0L)
        if (prefs.getBoolean("tr_paused", false)) {
            setStateFlag(STATE_TRACK_RECORD_PAUSED)
        }

    }
}
