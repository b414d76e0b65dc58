/*
 * Renders one PDF page to a bitmap through the RenderTask base and calls a callback once the base
 * class has handled the result.
 */
package com.miberen.mapapp

import tasks.RenderTask
import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import pdf.PdfPage

/**
 * Rendering task to render a PDF page.
 */
class PdfPageRenderTask(
    fragAct: FragmentActivity,
    private val pdfPage: PdfPage,
    private val finishedCallback: () -> Unit
) : RenderTask(fragAct) {

    override fun onBitmapRendered(bitmap: Bitmap?) {
        super.onBitmapRendered(bitmap)
        // Runs after the base handling, even when the bitmap is null.
        finishedCallback()
    }

    override fun renderBitmap(): Bitmap? {
        return pdfPage.render()
    }
}
