/*
 * A horizontal bottom navigation bar that builds one icon-over-label tab per item and highlights a
 * single selected tab. setItems replaces all tab views and the parallel entries list, and each
 * tab's click is routed into select. select restyles every entry against the chosen id and then
 * reports it through onSelect. Call select after setItems to highlight a tab.
 */
package com.midara.gepu.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.midara.gepu.R

class QniBottomNav @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * id is what select compares and what onSelect receives; icon is tinted with the active or
     * idle color.
     */
    data class Item(val id: Int, @DrawableRes val icon: Int, val label: String)

    /**
     * Called with the chosen id by select when notify is true, which covers every tab click.
     */
    var onSelect: ((Int) -> Unit)? = null
    /**
     * Lazy, so the color is looked up on first use, when setItems or select first tints a tab.
     */
    private val colorActive   by lazy { ContextCompat.getColor(context, R.color.primary) }
    private val colorIdle     by lazy { ContextCompat.getColor(context, R.color.nav_unselected) }
    /**
     * Holds each tab's views so select can restyle them directly, without walking the view
     * hierarchy.
     */
    private data class Entry(val id: Int, val root: LinearLayout, val pill: FrameLayout, val icon: ImageView, val text: TextView)
    private val entries = mutableListOf<Entry>()
    /**
     * -1 means no tab has been selected yet.
     */
    private var currentId = -1

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setBackgroundColor(ContextCompat.getColor(context, R.color.nav_bg))
        elevation = dp(12f).toFloat()
        val pad = dp(6f)
        setPadding(0, pad, 0, pad)

        // Bottom padding becomes the system bar's bottom inset plus the base pad, which keeps the
        // tabs above the navigation bar; the insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, ins ->
            val b = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, pad, 0, b.bottom + pad)
            ins
        }
    }

    fun setItems(items: List<Item>) {
        // Views and entries are cleared together so the list always matches the tabs on screen.
        removeAllViews(); entries.clear()
        items.forEach { item ->
            val root = LinearLayout(context).apply {
                orientation = VERTICAL; gravity = Gravity.CENTER
                // Zero width with weight 1 gives every tab an equal share of the bar.
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                isClickable = true; isFocusable = true
            }
            val pill = FrameLayout(context).apply {
                layoutParams = LayoutParams(dp(46f), dp(27f)).apply { gravity = Gravity.CENTER_HORIZONTAL }
                setBackgroundResource(R.drawable.bg_nav_pill)
                // The pill keeps its background but hides it at alpha 0 until its tab is selected.
                background.alpha = TRANSPARENT
            }
            val iv = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(dp(23f), dp(23f), Gravity.CENTER)
                setImageResource(item.icon)
                setColorFilter(colorIdle)
            }
            pill.addView(iv)
            val tv = TextView(context).apply {
                text = item.label
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                setTextColor(colorIdle)
                gravity = Gravity.CENTER
                includeFontPadding = false
                paint.isFakeBoldText = true
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(3f) }
            }
            root.addView(pill); root.addView(tv)
            root.setOnClickListener { select(item.id) }
            addView(root)
            entries += Entry(item.id, root, pill, iv, tv)
        }
    }

    fun select(id: Int, notify: Boolean = true) {
        // Re-selecting the current id does nothing, so repeated clicks never fire onSelect twice.
        if (currentId == id) return
        currentId = id
        entries.forEach { e ->
            val on = e.id == id
            e.icon.setColorFilter(if (on) colorActive else colorIdle)
            e.text.setTextColor(if (on) colorActive else colorIdle)
            // 0xFF is fully opaque, which shows the pill only behind the active tab.
            e.pill.background?.alpha = if (on) 0xFF else TRANSPARENT
            e.root.isSelected = on
        }
        if (notify) onSelect?.invoke(id)
    }

    fun getSelectedId() = currentId

    /**
     * The pixel value is truncated, for example 6dp at density 2.625 gives 15.75, which becomes
     * 15px.
     */
    private fun dp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    private companion object { const val TRANSPARENT = 0 }
}
