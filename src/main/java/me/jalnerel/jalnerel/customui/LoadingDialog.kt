/*
 * Dialog with no title that shows a message in the dialog_loading layout. The companion show
 * builds it, displays it and returns it so the caller can dismiss it later.
 */
package me.jalnerel.jalnerel.customui

import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import me.jalnerel.jalnerel.R

class LoadingDialog(context: Context?, val message: String) : AppCompatDialog(context) {

    companion object {
        fun show(context: Context?, message: String): LoadingDialog {
            val dialog = LoadingDialog(context, message)
            dialog.show()
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature must be requested before setContentView adds content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loading)

        findViewById<TextView>(R.id.textView)!!.text = message
    }
}
