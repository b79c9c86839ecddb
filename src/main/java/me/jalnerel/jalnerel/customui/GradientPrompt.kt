/*
 * Compound view that inflates a prompt layout with a title, description, action button and close
 * icon into itself. Every constructor ends in init, which reads the starting texts from XML
 * attributes. Callers can later replace the texts and the button style in one call through
 * buildGradientPromptAttributes, which also makes the view visible, and can attach click handlers
 * to the action button and the close icon.
 */
package me.jalnerel.jalnerel.customui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import me.jalnerel.jalnerel.R

class GradientPrompt : ConstraintLayout {

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a = context.obtainStyledAttributes(
                attrs, R.styleable.GradientPrompt, defStyle, 0)

        // Values are read by index from the GradientPrompt styleable array. getString returns null
        // when an attribute is absent, so that text ends up empty.
        val title = a.getString(2)
        val description = a.getString(1)
        val actionBtnText = a.getString(0)

        // Recycle only after all reads, since a recycled TypedArray must not be used again.
        a.recycle()


        // This attaches the layout's children to this view, so the findViewById calls below and in
        // the setters only work after this line.
        View.inflate(context, R.layout.component_gradient_prompt, this)

        findViewById<TextView>(R.id.titleTextView).text = title
        findViewById<TextView>(R.id.descriptionTextView).text = description
        findViewById<Button>(R.id.actionButton).text = actionBtnText
    }

    fun buildGradientPromptAttributes(
            title : String,
            descriptionText: String,
            buttonText: String,
            isActionBtnTextAllCaps: Boolean,
            actionBtnBackgroundColorId : Int,
            actionBtnTextColorId : Int
    ) {
        setTitleText(title)
        setDescriptionText(descriptionText)
        setActionButtonText(buttonText)
        setActionButtonStyle(isActionBtnTextAllCaps, actionBtnBackgroundColorId, actionBtnTextColorId)
        visibility = View.VISIBLE
    }

    fun setActionOnClickListener(listener: OnClickListener) {
        findViewById<Button>(R.id.actionButton).setOnClickListener(listener)
    }

    fun setCloseOnClickListener(listener: OnClickListener) {
        findViewById<ImageView>(R.id.closeIconImageView).setOnClickListener(listener)
    }

    private fun setTitleText(text: String) {
        findViewById<TextView>(R.id.titleTextView).text = text
    }

    private fun setDescriptionText(text: String) {
        findViewById<TextView>(R.id.descriptionTextView).text = text
    }

    private fun setActionButtonText(text: String) {
        findViewById<Button>(R.id.actionButton).text = text
    }

    /**
     * The two Int arguments go straight to setBackgroundColor and setTextColor, and the label is
     * always set to bold.
     */
    private fun setActionButtonStyle(isAllCaps : Boolean, backgroundColorId : Int, textColorId : Int) {
        findViewById<Button>(R.id.actionButton).setBackgroundColor(backgroundColorId)
        findViewById<Button>(R.id.actionButton).setTextColor(textColorId)
        findViewById<Button>(R.id.actionButton).isAllCaps = isAllCaps
        findViewById<Button>(R.id.actionButton).typeface = Typeface.DEFAULT_BOLD
    }
}
