package app.intent

/**
 * The classes registered as intent targets (see com.miberen.mapapp.IntentTargetResolver.loadTargets).
 */
class IntentTargets(val targets: List<Class<*>>) {

    /** The targets that [filter] accepts. */
    fun process(filter: TargetFilter): List<Class<*>> = targets.filter { filter.accept(it) }
}
