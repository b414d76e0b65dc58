package util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.coords.DialogHelper
import app.coords.NetworkChecker
import app.dialog.ConfirmDialogFragment
import com.miberen.mapapp.R

/**
 * Whether the tiles of a cached map can be downloaded now.
 */
object DownloadPreconditions {

    /**
     * True when the device is online on a network that is not metered. Otherwise a dialog in the
     * activity [ctx] says why and false is returned; over mobile data the dialog asks whether to
     * download anyway, and a yes comes back as [actionCode] with the cached map's id as the extra
     * "_id".
     */
    fun check(ctx: Context, id: Long, actionCode: Int): Boolean {
        val args = Bundle()
        args.putInt("action", actionCode)
        if (!NetworkChecker.isNetworkAvailable(ctx)) {
            args.putString("msg", ctx.getString(R.string.download_needs_network))
        } else if ((ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered) {
            args.putString("msg", ctx.getString(R.string.download_over_mobile_data))
            args.putString("bt.pos.txt", ctx.getString(R.string.download))
            args.putString("bt.neg.txt", ctx.getString(R.string.cancel))
            args.putParcelable("returnData", Intent().putExtra("_id", id))
        } else {
            return true
        }
        DialogHelper.showDialogFragment(ctx as FragmentActivity, ConfirmDialogFragment().apply { arguments = args })
        return false
    }
}
