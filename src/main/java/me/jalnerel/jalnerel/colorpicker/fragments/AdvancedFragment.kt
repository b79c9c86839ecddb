/*
 * Lets the user edit one RGB color through three seek bars and four text fields, all reading and
 * writing currentColor on a ColorPickerViewModel shared at activity scope. setUpViewModel, run
 * from onAttach, obtains the ViewModel and installs an observer that pushes each new color back
 * into all seven inputs, and onViewCreated then wires the listeners. Input from a bar or a field
 * rebuilds the color from the edited channel plus the other channels of the current value. It sets
 * accessoryWrite first, then currentColor, then raises updateColorWheel, and updatePicker as well
 * for fields. Finished drags and typed values also produce a logging event.
 */
package me.jalnerel.jalnerel.colorpicker.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.Color.blue
import android.graphics.Color.green
import android.graphics.Color.red
import android.graphics.Color.rgb
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.Helpers.clamp
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.colorpicker.R
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import java.util.HashMap

class AdvancedFragment : ServiceBoundFragment() {
  private lateinit var vm: ColorPickerViewModel

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    // attachToRoot is false because the fragment host adds the returned view to container itself.
    return inflater.inflate(R.layout.fragment_advanced_pager, container, false)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The ViewModel is fetched here, before onViewCreated, so vm is initialised by the time any
    // listener below uses it.
    setUpViewModel()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // set up listeners
    val seekBarListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
          override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // The observer in setUpViewModel sets progress in code, which also fires this
            // callback; returning here keeps that echo from writing currentColor again.
            if (!fromUser) return
            val currentColorValue: Int? = vm.currentColor.value
            // LiveData setValue notifies active observers synchronously, so accessoryWrite
            // observers run before the currentColor observers triggered below.
            vm.accessoryWrite.value = 1
            // Each bar replaces one channel and keeps the others from the current color, with rgb
            // forcing alpha to 255; e.g. red at 200 over 0xFF1020FF gives 0xFFC820FF. With no
            // color set yet, the fallback 0xFF yields red 0, green 0 and blue 255.
            when (seekBar.id) {
              R.id.redSeekBar ->
                  vm.currentColor.value =
                      rgb(progress, green(currentColorValue ?: 0xFF),
                          blue(currentColorValue ?: 0xFF))
              R.id.greenSeekBar ->
                  vm.currentColor.value =
                      rgb(red(currentColorValue ?: 0xFF), progress,
                          blue(currentColorValue ?: 0xFF))
              R.id.blueSeekBar ->
                  vm.currentColor.value =
                      rgb(red(currentColorValue ?: 0xFF), green(currentColorValue ?: 0xFF), progress)
            }
            vm.updateColorWheel.value = true
          }

          override fun onStartTrackingTouch(seekBar: SeekBar) {}
          // Logs once per completed drag rather than per progress step, with detail naming the
          // dragged channel.
          override fun onStopTrackingTouch(seekBar: SeekBar) {
            val map = HashMap<String, Any>()
            when (seekBar.id) {
              R.id.blueSeekBar -> {
                map["detail"] = "b"
              }
              R.id.greenSeekBar -> {
                map["detail"] = "g"
              }
              R.id.redSeekBar -> {
                map["detail"] = "r"
              }
            }
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(map, "BASIC_SCENE_CREATOR", "advanced_selected")
          }
        }

    val focusListener =
        object : View.OnFocusChangeListener {
          override fun onFocusChange(v: View?, hasFocus: Boolean) {
            // Hides the keyboard only on focus loss, but onColorChanged runs on both gain and
            // loss, committing whatever text the field holds.
            if (!hasFocus) {
              val inputManager =
                  activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
              inputManager.hideSoftInputFromWindow(v?.windowToken, 0)
            }
            onColorChanged(v as TextView)
          }
        }

    requireView().findViewById<SeekBar>(R.id.redSeekBar).setOnSeekBarChangeListener(seekBarListener)
    requireView()
        .findViewById<SeekBar>(R.id.greenSeekBar)
        .setOnSeekBarChangeListener(seekBarListener)
    requireView()
        .findViewById<SeekBar>(R.id.blueSeekBar)
        .setOnSeekBarChangeListener(seekBarListener)
    requireView()
        .findViewById<EditText>(R.id.redColourValueEditText)
        .setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
              // Done, Next and IME_NULL (hardware Enter) commit the field; clearFocus then fires
              // focusListener, which hides the keyboard and calls onColorChanged once more.
              // Returning false leaves the action to the default handling.
              override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_NULL) {
                  onColorChanged(v)
                  v.clearFocus()
                  return false
                }
                return false
              }
            })
    requireView()
        .findViewById<EditText>(R.id.greenColourValueEditText)
        .setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
              // Same commit-on-action handling as the red field.
              override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_NULL) {
                  onColorChanged(v)
                  v.clearFocus()
                  return false
                }
                return false
              }
            })
    requireView()
        .findViewById<EditText>(R.id.blueColourValueEditText)
        .setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
              // Same commit-on-action handling as the red field.
              override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_NULL) {
                  onColorChanged(v)
                  v.clearFocus()
                  return false
                }
                return false
              }
            })
    requireView()
        .findViewById<EditText>(R.id.hexColourValueEditText)
        .setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
              // Same handling for the hex field, whose text onColorChanged parses as base 16.
              override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_NULL) {
                  onColorChanged(v)
                  v.clearFocus()
                  return false
                }
                return false
              }
            })
    // All four text fields share one focus listener; onColorChanged tells them apart by view id.
    requireView().findViewById<EditText>(R.id.redColourValueEditText).onFocusChangeListener =
        focusListener
    requireView().findViewById<EditText>(R.id.greenColourValueEditText).onFocusChangeListener =
        focusListener
    requireView().findViewById<EditText>(R.id.blueColourValueEditText).onFocusChangeListener =
        focusListener
    requireView().findViewById<EditText>(R.id.hexColourValueEditText).onFocusChangeListener =
        focusListener
  }

  // Share the activity-scoped ViewModel and mirror the current color into the inputs
  fun setUpViewModel() {
    // Keyed to the activity, so other fragments of the same activity get this same instance;
    // activity!! throws if called while detached.
    vm = ViewModelProvider(activity!!).get(ColorPickerViewModel::class.java)
    // Observed with the fragment as lifecycle owner, so callbacks arrive only while it is at least
    // STARTED, after onViewCreated has made requireView valid.
    vm.currentColor.observe(
        this,
        object : Observer<Int?> {
          override fun onChanged(color: Int?) {
            // setText here does not reach onColorChanged, which runs only from editor actions and
            // focus changes; color!! throws if currentColor is ever set to null.
            requireView()
                .findViewById<EditText>(R.id.redColourValueEditText)
                .setText(red(color!!).toString())
            requireView()
                .findViewById<EditText>(R.id.greenColourValueEditText)
                .setText(green(color).toString())
            requireView()
                .findViewById<EditText>(R.id.blueColourValueEditText)
                .setText(blue(color).toString())
            // Masking drops the alpha byte, so 0xFFFF8000 shows as FF8000, the same six digits the
            // hex branch of onColorChanged parses back.
            requireView()
                .findViewById<EditText>(R.id.hexColourValueEditText)
                .setText(String.format("%06X", (0xFFFFFF and color)))
            // Setting progress fires onProgressChanged with fromUser false, which returns at once.
            requireView().findViewById<SeekBar>(R.id.redSeekBar).progress = red(color)
            requireView().findViewById<SeekBar>(R.id.greenSeekBar).progress = green(color)
            requireView().findViewById<SeekBar>(R.id.blueSeekBar).progress = blue(color)
          }
        })
  }

  /**
   * Rebuilds the color from the edited field and the current color's other channels, then logs and
   * raises updatePicker and updateColorWheel; v must be an EditText or the cast throws.
   */
  private fun onColorChanged(v: TextView) {
    val map = HashMap<String, Any>()
    val editText: EditText = v as EditText
    val textFieldValue: String = editText.text.toString()
    val currentColorValue: Int? = vm.currentColor.value
    vm.accessoryWrite.value = 1
    when (editText.id) {
      R.id.redColourValueEditText -> {
        // An empty field sets the channel to 0; otherwise the decimal text goes through clamp with
        // bounds 0 and 0xFF, and rgb makes the result opaque.
        vm.currentColor.value =
            rgb(
                if (textFieldValue.isNotEmpty()) clamp(textFieldValue.toInt(), 0, 0xFF) else 0,
                green(currentColorValue ?: 0xFF),
                blue(currentColorValue ?: 0xFF))
        map["detail"] = 'r'
      }
      R.id.greenColourValueEditText -> {
        vm.currentColor.value =
            Color.rgb(
                red(currentColorValue ?: 0xFF),
                if (textFieldValue.isNotEmpty()) clamp(textFieldValue.toInt(), 0, 0xFF) else 0,
                blue(currentColorValue ?: 0xFF))
        map["detail"] = 'g'
      }
      R.id.blueColourValueEditText -> {
        vm.currentColor.value =
            Color.rgb(
                red(currentColorValue ?: 0xFF),
                green(currentColorValue ?: 0xFF),
                if (textFieldValue.isNotEmpty()) clamp(textFieldValue.toInt(), 0, 0xFF) else 0)
        map["detail"] = "b"
      }
      R.id.hexColourValueEditText -> {
        // An empty hex field leaves the color unchanged, and this branch adds no detail to the log
        // map. For "FF8000", parsing gives 0xFF8000 and subtracting 0x1000000 gives -0x8000, which
        // as an Int is 0xFFFF8000, the same color with alpha 255.
        if (textFieldValue.isNotEmpty()) {
          // clamp to 24-bit RGB, then make it fully opaque
          vm.currentColor.value =
              clamp(textFieldValue.toInt(16), 0, 0xFFFFFF) - 0x1000000
        }
      }
    }
    // Logged under BASIC_SCENE_CREATOR with the manual-input event name, apart from the
    // advanced_selected event the seek bars send.
    JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
        map, "BASIC_SCENE_CREATOR", "BASIC_SCENE_CREATOR_advance_manual_input")
    // Raised after currentColor is set, so their observers find the new color already stored.
    vm.updatePicker.value = true
    vm.updateColorWheel.value = true
  }
}
