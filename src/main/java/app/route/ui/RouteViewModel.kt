/*
 * Keeps the route screen's state as LiveData and runs route calculations on the IO dispatcher with
 * the route provider selected in RouteProviderManager. requestRoute posts the full result to
 * routeState. It then calls setProgress, which posts the alternative at index progress to
 * routeData. Failures go to error, and a success clears it. The provider is looked up again on
 * each call, and a change of the "routeprovider_id" preference selects another provider in the
 * manager. The preference listener registered in init is removed in onCleared.
 */
package app.route.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager

import app.routing.RouteProviderManager
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84

import geo.Route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import routeapi.RouteProvider
import routeapi.RouteResult
import routing.RouteType
import java.io.IOException

class RouteViewModel(app: Application) : AndroidViewModel(app),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * routeId holds the number of alternatives in the last result, and progress holds the index of
     * the one shown.
     */
    private val isLoading = MutableLiveData(false)
    private val routeList = MutableLiveData<List<RouteType>>()
    private val routeData = MutableLiveData<Route>()
    private val routeId = MutableLiveData<Long>()
    private val progress = MutableLiveData(0)
    private val error = MutableLiveData<String>()
    private val hasRoute = MutableLiveData(false)
    private val routeState = MutableLiveData<RouteResult>()

    /**
     * Passed unchanged to every calculate call.
     */
    private val limit = 5

    /**
     * Used by requestRoute until setRouteType changes it.
     */
    private var routeType = RouteType.CAR

    private val prefs = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

    /**
     * Set in init, so onCleared knows the listener is registered.
     */
    private var listening = false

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

    fun getRouteData(): MutableLiveData<Route> {
        return routeData
    }

    fun getProgress() = progress


    fun getRouteList(): MutableLiveData<List<RouteType>> {
        return routeList
    }

    /**
     * Posts the route types of the selected route service, or an error without one.
     */
    fun loadRoute(ctx: Context, box: BBox84? = null) {
        // The provider's routeTypes feed the spinner through routeList.
        val provider = getRouteProvider()
        if (provider == null) {
            error.value = "No route service available"
        } else {
            routeList.value = provider.routeTypes
        }
    }

    fun initRouteService(ctx: Context) {
        // Only reports a missing provider; it does not select one.
        if (RouteProviderManager.getInstance(ctx.applicationContext).getSelectedProvider() == null) {
            error.value = "No Route service"
        }
    }

    fun getRouteProvider(): RouteProvider? = RouteProviderManager.instanceOrNull()?.getSelectedProvider()

    fun getSelectedRouteType(): RouteType = routeType

    fun setRouteType(type: RouteType) {
        routeType = type
    }

    /**
     * Calculates the route from [startPoint] to [endPoint] of the selected route type in the
     * background. The result, its number of alternatives and the first alternative are posted;
     * a failure posts its reason as error.
     */
    fun requestRoute(ctx: Context, startPoint: AGeoPoint, endPoint: AGeoPoint) {
        // Without a provider nothing is launched, and isLoading keeps its value.
        val provider = getRouteProvider() ?: run {
            error.value = "No route service available"
            return
        }
        // The context and type are captured before launch, so a later setRouteType cannot change
        // this request.
        val appCtx = ctx.applicationContext
        val type = routeType
        isLoading.value = true
        hasRoute.value = false
        viewModelScope.launch {
            // An IOException is returned as a value instead of thrown, so the code below decides
            // between result and error; other exceptions are not caught.
            val result = withContext(Dispatchers.IO) {
                try {
                    provider.calculate(appCtx, listOf(startPoint, endPoint), type, limit)
                } catch (e: IOException) {
                    e
                }
            }
            // viewModelScope resumes on the main dispatcher, so setting .value directly is allowed
            // here.
            isLoading.value = false
            if (result is RouteResult) {
                // The error is cleared first; the fragment's error observer skips null.
                error.value = null
                routeState.value = result
                routeId.value = result.routes.size.toLong()
                // Selects the first alternative and posts it to routeData, which the fragment
                // shows.
                setProgress(0)
                hasRoute.value = true
            } else {
                // Reached only with the caught IOException; its message fills the failure text.
                error.value = appCtx.getString(StringIds.routeCalculationFailed, (result as Exception).message)
            }
        }
    }

    fun updateRouteOptions(provider: RouteProvider) {
    }

    private fun getCurrentRoute(): Route? {
        // An index past the alternatives gives null, for example progress 2 with two routes.
        // Without a result it is also null, and a null progress counts as 0.
        return routeState.value?.let { it.routes.getOrNull(progress.value ?: 0) }
    }

    /**
     * Changing the index posts the matching alternative again, so observers of routeData follow
     * it.
     */
    fun setProgress(i: Int) {
        progress.value = i
        routeData.value = getCurrentRoute()
    }

    override fun onCleared() {
        // Reads the same default preferences as prefs, through the application context.
        if (listening) {
            val context = getApplication<Application>()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            sharedPref.unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onCleared()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the "routeprovider_id" key is handled. A missing value leaves the selection
        // unchanged.
        if (sharedPreferences == null || key == null) return

        when (key) {
            "routeprovider_id" -> {
                val providerId = sharedPreferences.getString(key, null)
                providerId?.let {
                    // Changes the selection in the manager only; routeList is not reloaded here.
                    RouteProviderManager.getInstance(getApplication<Application>().applicationContext).selectProvider(it)
                }
            }
        }
    }
}
