package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The app's progress bar.
 */
class AProgressbar(ctx: Context, attrs: AttributeSet?) : ProgressBar(ctx, attrs)
