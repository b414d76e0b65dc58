/*
 * Shows a route's instructions as a list under an animated map of the route. onCreate reads the
 * route id from the arguments and creates the repository and routing helper. onCreateView then
 * loads the route info, points and instructions, fills in the length label and the title, and
 * attaches the adapter. Tapping a row draws the section from the instruction's segmentIndex to its
 * pointIndex on the map and animates along those points, so routePoints must already be loaded
 * when a row is tapped.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.views.RouteSignView
import app.coords.DistanceFormatter
import app.coords.UnitFormatter
import app.routes.RouteRepository

class RouteInstructionsFragment : Fragment() {

    /**
     * Stays -1 when the arguments lack "route_id", and that value is still passed to the
     * repository.
     */
    private var routeId: Long = -1

    private lateinit var routeMan: RouteRepository

    /**
     * Filled in onCreateView before the adapter exists; subList and the click handler both
     * dereference it with !!.
     */
    private var routePoints: ArrayList<AGeoPoint>? = null

    private lateinit var routingUtils: RoutingHelper

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView

    /**
     * Cut out a part of the complete list of route points.
     *
     * @param start Start index.
     * @param end End index.
     * @return The part of the route points.
     */
    private fun subList(start: Int, end: Int): ArrayList<AGeoPoint> {
        // The capacity is only a size hint: the inclusive loop below adds end - start + 1 points,
        // e.g. start 3 and end 5 give points 3, 4 and 5.
        val cnt = (end - start)
        val l = ArrayList<AGeoPoint>(cnt)
        // Both bounds must be valid indices into routePoints, or the access throws.
        for (i in start..end) {
            l.add(routePoints!![i])
        }
        return l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeMan = RouteRepository.getInstance(ctx)
        // A missing arguments bundle and a missing key both fall back to -1.
        routeId = arguments?.getLong("route_id", -1) ?: -1

        routingUtils = RoutingHelper(ctx)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_simple_list, container, false)
        recyclerView = rootView.findViewById(android.R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        val ctx = requireContext()

        val tvRouteLength: TextView = rootView.findViewById(R.id.tv_route_length)
        // getRouteInfo must return route info for this id, or the !! below throws.
        val ri = routeMan.getRouteInfo(routeId)
        routePoints = routeMan.getRoutePoints(routeId)
        tvRouteLength.text =
            UnitFormatter.formatDistanceDefault(ri!!.distance, null).format(ctx)
        // A blank name leaves the activity title as it was.
        if (!ri.name.isBlank()) {
            activity?.title = ri.name
        }

        emptyView = rootView.findViewById(android.R.id.empty)

        val instructions = routeMan.getRouteInstructions(routeId)
        // Without instructions no adapter is set, and the map does not show the route.
        if (instructions != null) {
            val fmapFrament =
                childFragmentManager.findFragmentById(R.id.animated_map_view_fragment) as AnimatedMapViewFragment
            fmapFrament.showRoute(routeId, true)

            val inflater = requireActivity().layoutInflater
            val adapter =
                InstructionAdapter(
                    ctx,
                    inflater,
                    instructions
                ) { clickedRouteInstruction ->
                    val pointsSubList =
                        subList(clickedRouteInstruction.segmentIndex, clickedRouteInstruction.pointIndex)
                    val routeSection = routingUtils.createSectionOverlay(
                        routePoints!!, clickedRouteInstruction.segmentIndex, clickedRouteInstruction.pointIndex
                    )
                    // The section overlay is set before the animation starts along the same
                    // points.
                    fmapFrament.getOverlayManager().setOverlay(routeSection)
                    fmapFrament.animateRoute(pointsSubList)
                }
            recyclerView.adapter = adapter
        }

        return rootView
    }

    private class InstructionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indexText: TextView = itemView.findViewById(R.id.tv_index)

        val nameText: TextView = itemView.findViewById(R.id.tv_name)

        val timeText: TextView = itemView.findViewById(R.id.tv_time)

        val distanceText: TextView = itemView.findViewById(R.id.tv_distance)

        val numberText: TextView = itemView.findViewById(R.id.tv_number)

        val extraText: TextView = itemView.findViewById(R.id.tv_extra)

        val routeSign: RouteSignView = itemView.findViewById(R.id.route_sign_view)
    }

    private class InstructionAdapter(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val instructions: List<RouteInstruction>,
        private val onClickCallback: (RouteInstruction) -> Unit
    ) : RecyclerView.Adapter<InstructionViewHolder>() {

        /**
         * A single formatter is reused for the distance of every row.
         */
        private val formatter = DistanceFormatter()

        fun bindInstruction(holder: InstructionViewHolder, position: Int) {
            val instruction = instructions[position]
            // The displayed index is one-based, so position 0 reads "1.".
            holder.indexText.text = (position + 1).toString() + "."
            holder.nameText.text = instruction.text
            holder.timeText.text =
                UnitFormatter.formatElapsedTimeText(instruction.elapsed)
            holder.distanceText.text =
                UnitFormatter.formatDistanceDefault(instruction.distance, formatter).format(context)
            // A null label becomes an empty string, so a recycled row does not keep the previous
            // row's text.
            holder.extraText.text = instruction.turnType.getLabel(context) ?: ""
            holder.numberText.text =
                "${instruction.segmentIndex} - ${instruction.pointIndex}"
            holder.routeSign.setTurnInstruction(instruction)
            // The listener is set again on every bind, so a recycled view reports the instruction
            // it currently shows.
            holder.itemView.setOnClickListener { onClickCallback(instruction) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstructionViewHolder {
            return InstructionViewHolder(
                inflater.inflate(R.layout.row_route_instruction, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return instructions.size
        }

        override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
            bindInstruction(holder, position)
        }
    }
}
