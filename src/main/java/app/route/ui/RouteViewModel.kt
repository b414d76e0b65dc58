package app.route.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84

import routeapi.RouteProvider
import routeapi.RouteResult
import routeservice.RouteService
import routing.RouteSegment

/**
 * Follows the "routeprovider_id" preference for as long as this model lives.
 */
class RouteViewModel(app: Application) : AndroidViewModel(app),
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val isLoading = MutableLiveData(false)
    private val routeList = MutableLiveData<List<RouteSegment>>()
    private val routeData = MutableLiveData<RouteSegment>()
    private val routeId = MutableLiveData<Long>()
    private val progress = MutableLiveData(0)
    private val error = MutableLiveData<String>()
    private val hasRoute = MutableLiveData(false)
    private val routeState = MutableLiveData<RouteResult>()

    private val limit = 5

    private val prefs = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

    private var listening = false

    /**
     * Registered here and removed in onCleared. The listening flag records that removal is needed.
     */
    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
        listening = true
    }

    fun getRouteId(): MutableLiveData<Long> {
        return routeId
    }

    fun getError(): MutableLiveData<String> {
        return error
    }

    fun getRouteState(): MutableLiveData<RouteResult> {
        return routeState
    }
    fun getHasRoute(): MutableLiveData<Boolean> = hasRoute

    fun getRouteData(): MutableLiveData<RouteSegment> {
        return routeData
    }

    fun getProgress() = progress


    fun getRouteList(): MutableLiveData<List<RouteSegment>> {
        return routeList
    }

    fun loadRoute(ctx: Context, box: BBox84? = null) {
        // setValue requires the main thread, so call this from there.
        error.value = "No route service available"
    }

    fun initRouteService(ctx: Context) {
        // The application context is passed so that the service cannot keep an activity alive.
        RouteService.initialize(ctx.applicationContext)
        error.value = "No Route service"
    }

    fun getRouteProvider(): RouteProvider? = null


    fun requestRoute(ctx: Context, startPoint: AGeoPoint, endPoint: AGeoPoint) {
    }

    fun updateRouteOptions(provider: RouteProvider) {
    }

    private fun getCurrentRoute(): RouteSegment? {
        return routeState.value?.let { null }
    }

    /**
     * Must be called on the main thread, because both values are set with setValue.
     */
    fun setProgress(i: Int) {
        progress.value = i
        routeData.value = getCurrentRoute()
    }

    override fun onCleared() {
        if (listening) {
            val context = getApplication<Application>()
            // The default preferences of the same context resolve to the instance registered in
            // init.
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            sharedPref.unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onCleared()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key, as sent when preferences are cleared, is ignored.
        if (sharedPreferences == null || key == null) return

        when (key) {
            "routeprovider_id" -> {
                val providerId = sharedPreferences.getString(key, null)
                // If the key was removed, getString yields null and the current provider is kept.
                providerId?.let {
                    RouteService.selectProvider(getApplication<Application>().applicationContext, it)
                }
            }
        }
    }
}
