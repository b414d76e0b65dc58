/*
 * Draws a step-by-step tutorial overlay on top of other views: a dimmed scrim, optionally with a
 * padded hole around a target rectangle, plus a rounded speech bubble of text. The focus
 * rectangles are given in screen coordinates and are shifted into view coordinates by the screen
 * offset captured in onSizeChanged. start() supplies the hints, the colors and the finish
 * callback. Each tap then advances one hint until the last, when the callback fires. onDraw picks
 * a drawing routine from the current hint's focus rect and position code.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.DimenIds
import res.BaseDimens

class TutorialView(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {

    /**
     * Resolves the overlay, bubble and text colors and the text size from app resources when
     * constructed.
     */
    class DefaultHintStyle(ctx: Context) : TutorialView.HintStyle(
        ContextCompat.getColor(ctx, ColorIds.tutorialOverlay),
        ContextCompat.getColor(ctx, ColorIds.tutorialHintBackground),
        ContextCompat.getColor(ctx, ColorIds.tutorialHintText),
        ctx.resources.getDimension(DimenIds.tutorialTextSize)
    )

    /**
     * Receives the tap made while the last hint is showing, and every later tap as well.
     */
    interface OnFinishListener {
        fun onFinished()
    }

    /**
     * A single tutorial step, parcelable so that a list of hints can be passed through a Bundle or
     * Intent.
     */
    class Hint private constructor(
        val message: String,
        private var arrowEnabled: Boolean,
        val position: Int,
        val focusRect: RectF?
    ) : Parcelable {

        val isArrowEnabled: Boolean
            get() = arrowEnabled

        /**
         * The arrow is enabled exactly when a focus rect is given, so a hint with no target never
         * draws an arrow.
         */
        @JvmOverloads
        constructor(message: String, focusRect: RectF? = null, position: Int = 0) : this(
            message,
            focusRect != null,
            position,
            focusRect
        )

        /**
         * Reads fields in the same order writeToParcel writes them; a null message becomes an
         * empty string.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readInt() > 0,
            parcel.readInt(),
            parcel.readParcelable(Hint::class.java.classLoader)
        )

        /**
         * Called from onTouchEvent before the view is invalidated for this hint; the body here is
         * empty.
         */
        fun onPrepare() {
        }

        fun onDeactivate() {
        }

        fun onActivate() {
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The order message, arrow flag as 0/1, position, focusRect must match the private Parcel
         * constructor.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(message)
            dest.writeInt(if (arrowEnabled) 1 else 0)
            dest.writeInt(position)
            dest.writeParcelable(focusRect, 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Hint> = object : Parcelable.Creator<Hint> {
                override fun createFromParcel(parcel: Parcel): Hint {
                    return Hint(parcel)
                }

                override fun newArray(size: Int): Array<Hint?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Holds the colors and text size that start() copies into the three paints.
     */
    abstract class HintStyle(
        private val overlayColor: Int,
        private val boxColor: Int,
        val textColor: Int,
        val textSize: Float
    ) {

        val scrimColor: Int
            get() = overlayColor

        val bubbleColor: Int
            get() = boxColor
    }

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Set by start(); while null, onDraw draws nothing.
     */
    private var hints: ArrayList<Hint>? = null
    private var hintIndex = 0
    private var currentHint: Hint? = null
    private var finishListener: OnFinishListener? = null
    private var style: HintStyle? = null
    /**
     * Until start() is called, touches are handed to the default View handling.
     */
    private var started = false

    private val cornerRadius: Float
    private val padding: Int
    private val hintPadding: Float
    private val gap: Float
    private val maxTextWidth: Int

    private val textPaint = TextPaint().apply {
        isAntiAlias = true
    }

    private val bubblePaint: Paint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(BaseDimens.strokeWidth)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val scrimPaint = Paint().apply {
        style = Paint.Style.FILL
    }

    private val arrowPath = Path()
    /**
     * The view's on-screen offset, used by toLocalX/toLocalY; it stays 0,0 until the first
     * onSizeChanged.
     */
    private val location = IntArray(2)

    init {
        val res = ctx.resources
        padding = res.getDimensionPixelSize(DimenIds.tutorialFocusPadding)
        hintPadding = res.getDimension(DimenIds.tutorialHintPadding)
        gap = res.getDimension(DimenIds.tutorialHintGap)
        maxTextWidth = res.getDimensionPixelSize(DimenIds.tutorialMaxTextWidth)
        cornerRadius = res.getDimension(DimenIds.tutorialCornerRadius)
    }

    private fun drawHint(canvas: Canvas, hint: Hint) {
        if (hint.focusRect != null) {
            // positions 2 and 3 place the hint above or below the focus rect
            when (hint.position) {
                3, 2 -> drawHintAboveOrBelow(canvas, hint)
                else -> drawHintWithFocus(canvas, hint)
            }
        } else {
            // With no focus, the bubble is centered horizontally and its top sits one third of the
            // way down; width 1080 and no cap give textWidth 712 and x = 540 - 356 = 184.
            val textWidth = getTextWidth()
            val x = centerX - (textWidth shr 1)
            val y = viewHeight * 0.33f

            drawTextBox(canvas, hint.message, x, y, textWidth)
        }
    }

    /**
     * Draw the given [text] in a centered box at the given position.
     */
    private fun drawTextBox(canvas: Canvas, text: String, left: Float, top: Float, textWidth: Int) {
        canvas.save()
        val layout =
            StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false)
        val rect = RectF(left, top, left + layout.width, top + layout.height)
        // A negative inset grows the box by hintPadding on every side, so the text keeps a margin
        // inside the bubble.
        rect.inset(-hintPadding, -hintPadding)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bubblePaint)
        // The layout draws at its own origin, so the canvas is moved to the text's top-left;
        // save/restore undoes this for later drawing.
        canvas.translate(left, top)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun drawHintWithFocus(canvas: Canvas, hint: Hint) {
        val textWidth = getTextWidth()

        canvas.save()

        val layout = StaticLayout(
            hint.message, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER,
            1f, 1f, false
        )
        // The bubble rect starts at the text origin and, after the inset, spans -hintPadding to
        // size+hintPadding, so it sits hintPadding outside the text on all sides.
        val rect = RectF(0f, 0f, layout.width.toFloat(), layout.height.toFloat())
        rect.inset(-hintPadding, -hintPadding)

        val x: Float
        val y: Float
        // Only position 1 gets a computed placement; for the other codes that reach here the
        // bubble is drawn at the view origin.
        when (hint.position) {
            1 -> { // hint left of the focus rect
                // The bubble's right edge ends up gap + hintPadding left of the focus rect, which
                // leaves room for the arrow tip.
                x = toLocalX(hint.focusRect!!.left - rect.width()) - gap
                // Adding hintPadding offsets the inset rect's negative top, so the bubble's
                // vertical center lines up with the focus center.
                y = toLocalY(hint.focusRect.centerY() - rect.height() / 2f) + hintPadding
            }

            else -> {
                x = 0f
                y = 0f
            }
        }

        canvas.translate(x, y)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bubblePaint)
        layout.draw(canvas)
        canvas.restore()

        if (hint.isArrowEnabled) {
            arrowPath.reset()

            when (hint.position) {
                1 -> {
                    // arrowX is the bubble's right edge; the triangle's tip is hintPadding further
                    // right and its base is 2 * hintPadding tall.
                    val arrowX = x + rect.width() - hintPadding
                    val arrowY = toLocalY(hint.focusRect!!.centerY())
                    arrowPath.moveTo(arrowX + hintPadding, arrowY)
                    arrowPath.lineTo(arrowX, arrowY - hintPadding)
                    arrowPath.lineTo(arrowX, arrowY + hintPadding)
                }
            }

            arrowPath.close()

            canvas.drawPath(arrowPath, bubblePaint)
        }
    }

    private fun drawHintAboveOrBelow(canvas: Canvas, hint: Hint) {
        var dir = 0
        var clipped = false
        val textWidth = getTextWidth()

        canvas.save()

        val layout = StaticLayout(
            hint.message, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER,
            1f, 1f, false
        )
        val rect = RectF(0f, 0f, layout.width.toFloat(), layout.height.toFloat())
        rect.inset(-hintPadding, -hintPadding)

        // The text is centered on the focus rect, then clamped so the bubble stays gap +
        // hintPadding from either view edge.
        var x = hint.focusRect!!.centerX() - layout.width.toFloat() / 2f
        if (x - hintPadding <= 0f) {
            x = gap + hintPadding
        } else if (x + layout.width + 2 * hintPadding >= viewWidth - hintPadding) {
            x = viewWidth - gap - hintPadding - layout.width.toFloat()
        }

        // First tries below the focus. With viewHeight 1000, focus bottom 900, gap 10, text height
        // 100 and hintPadding 10, y is 910 and 910 + 120 >= 990, so the bubble moves above the
        // focus.
        var y = hint.focusRect.bottom + gap
        if (y + layout.height + 2 * hintPadding >= viewHeight - hintPadding) {
            dir = 1
            y = hint.focusRect.top - layout.height - hintPadding - gap
            // If there is no room above either, the bubble is pinned near the top and may cover
            // the focus, so the arrow is skipped.
            if (y <= hintPadding) {
                clipped = true
                y = gap
            }
        }

        if (dir == 0) {
            // A bubble below the focus gets a second gap, which leaves space for the upward arrow
            // between the bubble and the focus.
            y += gap
        }

        val localX = toLocalX(x)
        val localY = toLocalY(y)

        canvas.translate(localX, localY)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bubblePaint)
        layout.draw(canvas)
        canvas.restore()

        if (hint.isArrowEnabled && !clipped) {
            arrowPath.reset()

            when (dir) {
                1 -> { // hint above the focus rect
                    // The tip touches the focus rect's top edge and the base lies along the
                    // bubble's bottom edge, hintPadding below the text.
                    arrowPath.moveTo(toLocalX(hint.focusRect.centerX()), toLocalY(hint.focusRect.top))
                    arrowPath.lineTo(
                        toLocalX(hint.focusRect.centerX() - hintPadding),
                        toLocalY(y + layout.height + hintPadding)
                    )
                    arrowPath.lineTo(
                        toLocalX(hint.focusRect.centerX() + hintPadding),
                        toLocalY(y + layout.height + hintPadding)
                    )
                }

                0 -> { // hint below the focus rect
                    val arrowX = toLocalX(hint.focusRect.centerX())
                    // arrowY is the bubble's top edge; the tip points up another hintPadding
                    // toward the focus.
                    val arrowY = toLocalY(y) - hintPadding
                    arrowPath.moveTo(arrowX, arrowY - hintPadding)
                    arrowPath.lineTo(arrowX - hintPadding, arrowY)
                    arrowPath.lineTo(arrowX + hintPadding, arrowY)
                }
            }

            arrowPath.close()

            canvas.drawPath(arrowPath, bubblePaint)
        }
    }

    /**
     * Leaves a hole the size of the focus rect plus padding on each side, filled around it by four
     * scrim bands: the full-width bands above and below, then the side bands between them.
     */
    private fun drawOverlay(canvas: Canvas, rect: RectF) {
        val left = toLocalX(rect.left - padding)
        val top = toLocalY(rect.top - padding)
        val right = left + rect.width() + 2 * padding
        val bottom = top + rect.height() + 2 * padding

        canvas.drawRect(0.0f, 0.0f, viewWidth, top, scrimPaint)
        canvas.drawRect(0.0f, bottom, viewWidth, viewHeight, scrimPaint)
        canvas.drawRect(0.0f, top, left, bottom, scrimPaint)
        canvas.drawRect(right, top, viewWidth, bottom, scrimPaint)
    }

    private fun toLocalX(x: Float): Float {
        return x - location[0]
    }

    private fun toLocalY(y: Float): Float {
        return y - location[1]
    }

    /**
     * Must be called before touches advance anything; onDraw starts with the hint at the current
     * index, which is 0 on a fresh view.
     */
    fun start(hints: ArrayList<Hint>, style: HintStyle, callback: OnFinishListener) {
        this.hints = hints
        this.style = style
        this.finishListener = callback

        with(textPaint) {
            textSize = style.textSize
            color = style.textColor
        }

        bubblePaint.color = style.bubbleColor
        scrimPaint.color = style.scrimColor

        started = true
        invalidate()
    }

    /**
     * Text wraps at 66% of the view width, capped at maxTextWidth; 1080 gives 712, or maxTextWidth
     * if that is smaller.
     */
    private fun getTextWidth(): Int {
        var w = (viewWidth * 0.66f).toInt()
        if (w > maxTextWidth) {
            w = maxTextWidth
        }
        return w
    }

    override fun onDraw(canvas: Canvas) {
        // Hints with a focus rect dim only the area around it; hints without one dim the whole
        // view.
        val hint = hints?.get(hintIndex)
        if (hint != null) {
            if (hint.focusRect != null) {
                drawOverlay(canvas, hint.focusRect)
            } else {
                style?.also {
                    canvas.drawColor(it.scrimColor)
                }
            }

            drawHint(canvas, hint)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldW: Int, oldH: Int) {
        // The screen offset is read here, so focus rects only map correctly after the view has
        // been sized.
        getLocationOnScreen(location)
        viewWidth = width.toFloat()
        viewHeight = height.toFloat()
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!started) {
            return super.onTouchEvent(event)
        }

        when (event.action) {
            MotionEvent.ACTION_UP -> {
                val hints = this.hints!!
                val hintSize = hints.size

                // With three hints, taps move the index from 0 to 1 and then to 2; a tap on the
                // last hint calls onFinished and leaves the index unchanged.
                if (hintIndex < hintSize - 1) {
                    currentHint?.onDeactivate()

                    hintIndex++
                    val hint = if (hintIndex < hintSize) hints[hintIndex] else null

                    hint?.onPrepare()

                    // The deactivate, prepare, redraw and activate order lets each hint's hooks
                    // run around the frame that shows it.
                    postInvalidate()

                    hint?.onActivate()
                    currentHint = hint
                } else {
                    finishListener!!.onFinished()
                }
            }
        }

        // Consuming every event, ACTION_DOWN included, is what makes the view receive the matching
        // ACTION_UP.
        return true
    }
}
