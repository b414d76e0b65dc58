/*
 * Shows an elevation profile in a dialog. onCreateView inflates the layout, binds the profile view
 * and three text views, reads "elevId" and "showNums" from the arguments, and starts
 * loadElevation. loadElevation runs the repository lookup on Dispatchers.IO inside the view
 * lifecycle scope, then hands the data set to the profile view. That view's callback fills the
 * distance, min/max and gain/loss texts and redraws the profile. showNumbers is shared between the
 * argument parsing and that callback, which reads it when onComputed fires.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.coords.UnitFormatter
import data.ElevationDataSet
import app.routes.ElevationRepository
import com.miberen.mapapp.ui.ElevationProfileView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * DialogFragment to display an elevation profile.
 */
open class ElevationProfileDialogFragment : DialogFragment() {

   companion object

   private lateinit var elevView: ElevationProfileView
   private lateinit var tvDist: TextView
   private lateinit var tvAltMinMax: TextView
   private lateinit var tvGainLoss: TextView

   /**
    * Defaults to true; when false, the info block is hidden and onComputed leaves the text views
    * untouched.
    */
   private var showNumbers = true


   /**
    * Load the elevation for the given id.
    *
    * @param elevId the id of the elevation that should be displayed.
    */
   private fun loadElevation(elevId: Long) {
      // Returns without loading anything when the fragment is not attached to a context.
      val ctx = context ?: return

      // Tied to the view lifecycle, so the coroutine is cancelled once the fragment's view is
      // destroyed.
      viewLifecycleOwner.lifecycleScope.launch {

         val elevation = withContext(Dispatchers.IO) { ElevationRepository.getInstance(ctx).getElevationDataSet(elevId) }

         // A null result leaves the profile view and the text fields unchanged.
         elevation?.let {
            elevView.setElevationDataSet(it, object : ElevationDataSet.Callback {
               override fun onComputed(elevationDataSet: ElevationDataSet) {
                  // Texts are filled only when the set has data and numbers are shown; invalidate
                  // runs in either case.
                  if (elevationDataSet.hasData() && showNumbers) {
                     tvDist.text = UnitFormatter.formatDistanceDefault(elevationDataSet.getTotalDistance(), null).format(ctx)
                     tvAltMinMax.text = StringUtil.concat(
                        UnitFormatter.formatElevation(elevationDataSet.getMinElevation(), null).format(ctx),
                        " / ",
                        UnitFormatter.formatElevation(elevationDataSet.getMaxElevation(), null).format(ctx)
                     )
                     tvGainLoss.text = StringUtil.concat(
                        "↗",
                        UnitFormatter.formatElevation(elevationDataSet.getElevationGain(), null).format(ctx),
                        " ",
                        "↘",
                        UnitFormatter.formatElevation(elevationDataSet.getElevationLoss(), null).format(ctx)
                     )
                  }

                  elevView.invalidate()
               }

               override fun onFailed() {}
            })
         }
      }
   }

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      val rootView = inflater.inflate(R.layout.d_elevation_profile_view, container, false)

      this.elevView = rootView.findViewById(R.id.elevation)
      tvDist = rootView.findViewById(R.id.elevation_dist_tv)
      tvAltMinMax = rootView.findViewById(R.id.elevation_alt_minmax)
      tvGainLoss = rootView.findViewById(R.id.elevation_gainloss)

      val args: Bundle? = this.arguments

      if (args != null) {
         if (args.containsKey("elevId")) {
            loadElevation(args.getLong("elevId"))
         }

         if (args.containsKey("showNums")) {
            this.showNumbers = args.getBoolean("showNums")
         }
      }

      // Hides the whole info container, so the unused text views take no space.
      if (!showNumbers) {
         rootView.findViewById<View>(R.id.elevation_infos_ll).visibility = View.GONE
      }
      return rootView
   }
}
