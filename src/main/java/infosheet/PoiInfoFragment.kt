package infosheet

import android.content.Context
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import app.parse.ParseResult
import com.miberen.mapapp.R

/**
 * Sheet for what a WMS server answered about the long-pressed point (GetFeatureInfo): each
 * feature's type as a heading with its properties, or the raw answer when none was read.
 */
class PoiInfoFragment : InfoSheetFragment<ParseResult>() {

    private var result: ParseResult? = null

    override val initialInfo: ParseResult?
        get() = result

    /** The answer to show once the sheet is added. */
    fun setPoi(result: ParseResult) {
        this.result = result
    }

    override fun showFeatureInfo(ctx: Context, featureInfo: ParseResult) {
        result = featureInfo
        tvTitle.setText(R.string.infosheet_feature_info)
        tvDetails.text = if (featureInfo.features.isEmpty()) {
            featureInfo.raw
        } else {
            buildSpannedString {
                featureInfo.features.forEachIndexed { i, feature ->
                    if (i > 0) append("\n\n")
                    bold { append(feature.type) }
                    feature.properties.forEach { append("\n${it.key}: ${it.value}") }
                }
            }
        }
        contentChanged()
    }
}
