/*
 * Shows WMS capabilities details for one layer in a dialog. onCreateView binds every view, reads
 * the hide flags and layer id from the arguments, and only then calls loadCapabilities with the
 * URL argument. loadCapabilities reads the document on the IO dispatcher, then fills the service
 * and layer fields on the main thread and switches the ViewSwitcher to child 1. The hide flags and
 * layerId are shared state set in onCreateView and read later by the coroutine. onDestroyView
 * cancels the in-flight load.
 */
package app.capabilities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import app.R
import res.CommonStrings
import app.coords.TextViewHelper
import com.miberen.mapapp.view.TitledGroupView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A dialog that shows capabilities details about a layer.
 */
class LayerInfoDialogFragment : DialogFragment() {

    companion object {

        /**
         * Argument keys: newInstance only puts the URL and the layer id, so both hide flags read
         * as false unless the bundle is built elsewhere.
         */
        private const val ARG_CAPABILITIES_URL = "capsUrl"
        private const val ARG_LAYER_ID = "layerId"
        private const val ARG_HIDE_NAMES = "hideNames"
        private const val ARG_HIDE_SERVICE_GROUP = "hideServiceGroup"

        /** The dialog of the layer [layerId] of the service whose capabilities are at [capsUrl]. */
        fun newInstance(capsUrl: String, layerId: String) = LayerInfoDialogFragment().apply {
            // Values go through the Fragment arguments bundle, which is kept when the system
            // recreates the fragment.
            arguments = Bundle().apply {
                putString(ARG_CAPABILITIES_URL, capsUrl)
                putString(ARG_LAYER_ID, layerId)
            }
        }
    }

    private lateinit var viewSwitcher: ViewSwitcher

    private lateinit var groupService: TitledGroupView
    private lateinit var containerServiceName: View
    private lateinit var tvServiceName: TextView
    private lateinit var tvServiceTitle: TextView
    private lateinit var tvServiceAbstract: TextView
    private lateinit var tvServiceAccessConstraints: TextView
    private lateinit var tvServiceFees: TextView
    private lateinit var tvServiceContactMail: TextView

    private lateinit var groupLayer: TitledGroupView
    private lateinit var containerLayerName: View
    private lateinit var tvLayerName: TextView
    private lateinit var tvLayerTitle: TextView
    private lateinit var tvLayerAbstract: TextView
    private lateinit var tvLayerCRS: TextView

    private var layerId: String? = null
    private var hideNames: Boolean = false
    private var hideServiceGroup = false

    /**
     * A scope on the main dispatcher. onDestroyView cancels only its children, so the scope's own
     * Job stays active and a recreated view can launch again.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    private fun loadCapabilities(url: String) {
        coroutineScope.launch {
            // The read runs off the main thread and may return null; the views are touched only
            // after withContext resumes on Main.
            val capsInfo = withContext(Dispatchers.IO) {
                WmsCapabilitiesReader().readCapabilities(url)
            }

            // When the read returned null, no field is filled, but child 1 is still shown below.
            capsInfo?.let { caps ->

                if (!hideServiceGroup) {
                    caps.service?.let { service ->
                        setText(tvServiceName, service.name)
                        setText(tvServiceTitle, service.title)
                        // Passing true renders this text as HTML through TextViewHelper.
                        setText(tvServiceAbstract, service.abstractText, true)
                        setText(tvServiceAccessConstraints, service.accessConstraints, true)
                        setText(tvServiceFees, service.fees, true)
                        setText(tvServiceContactMail, service.contactMail, true)
                    }
                }

                // If neither the requested layer nor a root layer exists, the whole layer group is
                // hidden instead of showing empty fields.
                selectLayer(caps, layerId)?.let { layer ->
                    setText(tvLayerName, layer.name)
                    setText(tvLayerTitle, layer.title)
                    setText(tvLayerAbstract, layer.abstractText, true)
                    setText(tvLayerCRS, layer.joinCrs())
                } ?: run {
                    groupLayer.visibility = View.GONE
                }
            }

            // Runs on every path, whether or not a document was read.
            viewSwitcher.displayedChild = 1
        }
    }

    /**
     * Returns the layer with the given id, falling back to the root layer.
     */
    private fun selectLayer(capsInfo: CapabilitiesDocument, layerId: String?): CapabilitiesDocument.Capabilities.LayerInfo? {
        // For example, an id "roads" that findLayer does not match falls back to rootLayer, and a
        // document without capabilities gives null.
        capsInfo.capabilities?.let { caps ->

            if (layerId != null) {
                val li = caps.findLayer(layerId)
                if (li != null) {
                    return li
                }
            }

            return caps.rootLayer
        }

        return null
    }

    private fun setText(tv: TextView, txt: String?, fromHtml: Boolean = false) {
        // Every field gets the localized not_available string as its fallback text.
        TextViewHelper.setText(tv, txt, getString(CommonStrings.not_available), fromHtml)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_layer_info, container, false)

        viewSwitcher = view.findViewById(R.id.viewswitcher)

        groupService = view.findViewById(R.id.group_service)
        containerServiceName = view.findViewById(R.id.container_service_name)
        tvServiceName = view.findViewById(R.id.tv_service_name)
        tvServiceTitle = view.findViewById(R.id.tv_service_title)
        tvServiceAbstract = view.findViewById(R.id.tv_service_abstract)
        tvServiceAccessConstraints = view.findViewById(R.id.tv_service_access_constraints)
        tvServiceFees = view.findViewById(R.id.tv_service_fees)
        tvServiceContactMail = view.findViewById(R.id.tv_service_contact_mail)

        groupLayer = view.findViewById(R.id.group_layer)
        containerLayerName = view.findViewById(R.id.container_layer_name)
        tvLayerName = view.findViewById(R.id.tv_layer_name)
        tvLayerTitle = view.findViewById(R.id.tv_layer_title)
        tvLayerAbstract = view.findViewById(R.id.tv_layer_abstract)
        tvLayerCRS = view.findViewById(R.id.tv_layer_crs)

        // The hide flags and layerId must be assigned before loadCapabilities, because the
        // coroutine reads these fields when it fills the views.
        arguments?.also { args ->

            hideServiceGroup = args.getBoolean(ARG_HIDE_SERVICE_GROUP, false)
            if (hideServiceGroup) {
                groupService.visibility = View.GONE
            }

            hideNames = args.getBoolean(ARG_HIDE_NAMES, false)
            if (hideNames) {
                containerServiceName.visibility = View.GONE
                containerLayerName.visibility = View.GONE
            }

            layerId = args.getString(ARG_LAYER_ID)
            // Without a URL nothing is loaded and the switcher stays on its initial child.
            args.getString(ARG_CAPABILITIES_URL)?.also {
                loadCapabilities(it)
            }
        }


        return view
    }

    override fun onDestroyView() {
        // Children are cancelled before the view is torn down, so a pending load cannot write into
        // views that belong to the destroyed layout.
        coroutineScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }
}
