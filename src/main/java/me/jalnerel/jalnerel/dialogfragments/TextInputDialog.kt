/*
 * Asks the user for one line of text in an AlertDialog and passes it to an OnCompletionListener.
 * onCreateDialog builds the input field, the custom title and the two buttons. OK sends non-blank
 * text to onComplete and closes on a true result; blank text shows a toast and closes, and Cancel
 * calls onCancel. onDismiss then hides the keyboard, relying on the input field created in
 * onCreateDialog.
 */
package me.jalnerel.jalnerel.dialogfragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.text.SceneNameFilterEditText

class TextInputDialog(
    val title: String = "",
    private val initialText: String? = null,
    var textCallback: OnCompletionListener? = null,
    val message: String? = "") : DialogFragment()  {

    private lateinit var input: SceneNameFilterEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the framework (a rotation, a restored process), the dialog has lost its
        // title, text and callback, so it closes at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        input = SceneNameFilterEditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            this.setText(this@TextInputDialog.initialText)
            // Puts the cursor after the initial text. With no initial text the field is empty and
            // the cursor goes to 0.
            this.setSelection(this.text?.length ?: 0)
            this.init()
        }



        val alertDialog = AlertDialog.Builder(context, R.style.MovableTextDialog)
            .setCustomTitle(getTitleTextView())
            .setMessage(message)
            .setPositiveButton(R.string.ok,DialogInterface.OnClickListener() { _, _ ->
                if (textCallback == null || input.text.toString().isBlank()) {
                    if (input.text.toString().isBlank() == true) {
                        Helpers.sendCustomToast(R.string.nameCannotBeEmpty)
                    }
                    dialog?.dismiss()
                    return@OnClickListener
                } else {
                    // dismiss is called here only when onComplete returns true.
                    if (textCallback?.onComplete(input.text.toString()) == true) {
                        dialog?.dismiss()
                    }
                }


            })
            .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
                dialog.cancel()
                textCallback?.onCancel()
            })
            .create()

        // The field is set after create() with 20dp of spacing on the left and right and none
        // above or below.
        alertDialog.setView(input, Helpers.dpToPx(20), 0, Helpers.dpToPx(20),0,)
        alertDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )


        return alertDialog

    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        this.dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Requires the fragment still to have a context; the !! makes a missing one throw here.
        val imm: InputMethodManager = (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)!!
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown explicitly.
        imm.hideSoftInputFromWindow(input.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    fun getTitleTextView(): TextView {
        val titleTextView =
            LayoutInflater.from(context).inflate(
                R.layout.component_text_input_dialog_title,
                null
            ) as TextView
        titleTextView.text = title
        // The title gets 6dp of bottom padding only when a message follows it; with the default
        // empty message it gets none.
        val paddingBottom =
            if (!message.isNullOrEmpty()) Helpers.dpToPx(
                6
            ) else 0
        titleTextView.setPadding(
            Helpers.dpToPx(22),
            Helpers.dpToPx(22),
            Helpers.dpToPx(22),
            paddingBottom
        )
        return titleTextView
    }

    /**
     * Replaces any callback given to the constructor.
     */
    fun setListener(listener: OnCompletionListener) {
        this.textCallback = listener
    }

    interface OnCompletionListener {
        /**
         * The returned Boolean decides whether the OK handler calls dismiss.
         */
        fun onComplete(text: String): Boolean
        fun onCancel()
    }

}
