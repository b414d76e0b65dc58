package dialog

import app.dialog.NameInputDialogFragment

/**
 * Asks the name a route is stored under (arguments as [NameInputDialogFragment]: "title",
 * "name.sug", "bt.neg.txt", "cnclbl", "action", "xtra"). The route itself is handed over by
 * com.miberen.mapapp.RouteTransfer; the activity stores it when it gets the name.
 */
class StoreRouteDialogFragment : NameInputDialogFragment()
