/*
 * Lays a dimmed tutorial overlay over another screen and steps it through the dashboard, palette
 * creator, scene creator and one-color-fill flows. The inflated layout holds a top overlay, a
 * bottom overlay, a title, two sub texts, a next button and a skip label. Most step methods resize
 * the two overlays so that one band of the screen stays uncovered, then set strings and move the
 * text. Callers create the view with a step and a TutorialViewListener, call the step methods in
 * order, and receive next and skip taps through the listener. Many steps change only some views,
 * so each relies on the state the previous step left.
 */
package me.jalnerel.jalnerel.customui

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.dashboard.LockableNestedScrollView
import me.jalnerel.jalnerel.fragments.dashboard.DashboardFragment

/**
 * A RelativeLayout so it can sit over a screen. Every child lookup goes through findViewById on
 * this view, which works only once setUpViews has inflated the layout into it.
 */
class TutorialView : RelativeLayout {

    /**
     * Step number passed to the listener on each next tap. Nothing else in this class reads it,
     * and the XML constructor leaves it at 0 until a caller assigns it.
     */
    var tutorialStep: Int = 0
    /**
     * Readable from outside but writable only here. It starts at 0, and the next button sets it
     * back to 0 after the listener returns.
     */
    var tutorialObjective: Int = 0
        private set
    /**
     * Backing field for fadingAnimation. It is built once in setUpViews, so it is non-null for any
     * constructed instance. This class only configures the animation and starts it on no view.
     */
    private var fadingAnimationValue: AlphaAnimation? = null

    /**
     * Exposes the animation as a plain Animation. setUpViews itself goes through this getter to
     * set the repeat mode and count, which works because the backing field was assigned just
     * before.
     */
    val fadingAnimation: Animation?
        get() = fadingAnimationValue

    private var eventLabelString: String? = null

    /**
     * Both click handlers read this with !!, so a tap on next or skip throws NullPointerException
     * while it is null. The XML constructor leaves it null, so setTutorialListener must run before
     * the user can tap.
     */
    private var listener: TutorialViewListener? = null

    /**
     * Used when inflating from XML. tutorialStep stays 0 and listener stays null.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setUpViews(context)
    }

    /**
     * Passes null attrs to the superclass. Stores the step and listener before setUpViews builds
     * the children.
     */
    constructor(context: Context, tutorialStep: Int, listener: TutorialViewListener) : super(context, null) {
        this.tutorialStep = tutorialStep
        this.listener = listener
        setUpViews(context)
    }

    /**
     * Like the constructor above, but keeps the XML attributes.
     */
    constructor(context: Context, attrs: AttributeSet, tutorialStep: Int, listener: TutorialViewListener) : super(context, attrs) {
        this.tutorialStep = tutorialStep
        this.listener = listener
        setUpViews(context)
    }

    /**
     * Overwrites any earlier label, and nothing in this class clears it.
     */
    fun seteventLabelString(eventLabelString: String) {
        this.eventLabelString = eventLabelString
    }

    /**
     * The click handlers read the field at tap time, so a listener set here applies to the very
     * next tap, even after setup.
     */
    fun setTutorialListener(listener: TutorialViewListener) {
        this.listener = listener
    }

    /**
     * Every constructor calls this. It must run before any step method, because those methods find
     * their views inside the layout inflated here.
     */
    private fun setUpViews(context: Context) {
        // Passing this as root attaches the layout's views as children of this view. All step
        // methods look up topOverlay, bottomOverlay, titleTutorial, subText1, subText2,
        // nextButtonTutorial and skipTextView by id in this layout.
        View.inflate(context, R.layout.component_aurora_tutorial, this)

        // Fades from full opacity down to 30 percent. With the settings below, it then fades back
        // up.
        fadingAnimationValue = AlphaAnimation(1f, 0.3f)
        fadingAnimationValue?.duration = 500
        // REVERSE with INFINITE plays each cycle forward then backward: 1 to 0.3 in 500 ms, then
        // 0.3 to 1 in 500 ms, repeating until cancelled.
        fadingAnimation?.repeatMode = Animation.REVERSE
        fadingAnimation?.repeatCount = Animation.INFINITE

        // The ?. call skips wiring when the layout has no nextButtonTutorial. The skip label below
        // is wired with a plain call.
        findViewById<TextView>(R.id.nextButtonTutorial)?.setOnClickListener {
            // The listener runs first and the reset second. A listener that reads
            // tutorialObjective during the callback still sees the old value, and the value is 0
            // once the callback returns.
            listener!!.tutorialDoneButtonClicked(tutorialStep)
            tutorialObjective = 0
        }

        // Only forwards the tap and changes no field, so removing the overlay is up to the
        // listener.
        findViewById<TextView>(R.id.skipTextView).setOnClickListener {
            listener!!.tutorialSkipButtonClicked()
        }
    }

    /**
     * Shows a toast through Helpers and leaves every overlay view as it is.
     */
    fun showUnavailableToast() {
        Helpers.sendCustomToast(R.string.tutorialUnavailable)
    }

    /**
     * Callback pair for the two buttons. The done callback receives the step held by this view at
     * tap time.
     */
    interface TutorialViewListener {
        fun tutorialDoneButtonClicked(tutorialStep: Int)

        fun tutorialSkipButtonClicked()
    }

    /**
     * The fragment's view must exist, else view!! throws, and its scroll view and app bar must be
     * laid out, else their heights read 0. Worked: scrollView 2000, appBar 300 and height 100 give
     * bottomOverlay 2000 - 300 - 300 - 100 = 1300 and topOverlay 300 - 100 = 200.
     */
    fun startColorPicker(dashboardFragment: DashboardFragment, rootLayout: RelativeLayout, height: Int) {
        findViewById<View>(R.id.bottomOverlay).visibility = VISIBLE
        // Nothing clamps this result, and a value of -1 or -2 would be read as MATCH_PARENT or
        // WRAP_CONTENT.
        findViewById<View>(R.id.bottomOverlay).layoutParams.height =
                dashboardFragment.view!!.findViewById<LockableNestedScrollView>(R.id.scrollView).height -
                        dashboardFragment.view!!.findViewById<AppBarLayout>(R.id.appBarLayout).height -
                        dashboardFragment.view!!.findViewById<AppBarLayout>(R.id.appBarLayout).height - height

        findViewById<View>(R.id.topOverlay).layoutParams.height = dashboardFragment.view!!.findViewById<AppBarLayout>(R.id.appBarLayout).height - height

        // Places the title 350 dp down from the top of its parent, converted to pixels by
        // Helpers.dpToPx.
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(350).toFloat()
        findViewById<TextView>(R.id.titleTutorial).setText(R.string.oneFillTutorialStep1Title)

        // Posted so it runs after the title is laid out with its new text and reports its current
        // height. If dpToPx(30) gave 90 and the title sat at y 1050 with height 120, subText1
        // would land at 1050 + 120 + 90 = 1260. Most steps below repeat this, some with a 10 or 15
        // dp gap.
        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.oneFillTutorialStep1Text1)

        findViewById<TextView>(R.id.subText2).visibility = View.GONE

        // Sets the next button's bottom edge height pixels above this view's bottom. With this
        // view 1920 tall, a 150 px button and height 100, y = 1920 - 150 - 100 = 1670. If read
        // before layout, this.height is 0 and the result is negative.
        findViewById<TextView>(R.id.nextButtonTutorial).y = this.height - findViewById<TextView>(R.id.nextButtonTutorial).height.toFloat() - height
    }

    /**
     * Hides topOverlay but still gives it a height from the fragment's topLayout. A GONE view
     * keeps its layout params, so later steps can read that height back. The next button is hidden
     * for this step.
     */
    fun startPaletteCreator(dashboardFragment: DashboardFragment, height: Int) {
        findViewById<View>(R.id.topOverlay).visibility = View.GONE
        findViewById<View>(R.id.topOverlay).layoutParams.height = dashboardFragment.topLayout.height - height
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(100).toFloat()
        findViewById<TextView>(R.id.titleTutorial).setText(R.string.paletteCreatorTutorialStep1Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.paletteCreatorTutorialStep1Text1)
        findViewById<TextView>(R.id.subText2).visibility = View.GONE
        findViewById<TextView>(R.id.nextButtonTutorial).visibility = View.GONE
        // Moves the skip label down by height pixels through translation, so its layout slot stays
        // where it was.
        findViewById<TextView>(R.id.skipTextView).translationY = height.toFloat()
    }

    /**
     * Dims the whole screen by giving topOverlay the root's full height and removing
     * bottomOverlay. The next label is set back to R.string.next because the complete steps change
     * it to the finish text on this same view.
     */
    fun dashboardIntro(rootLayout: RelativeLayout) {
        findViewById<View>(R.id.topOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.topOverlay).layoutParams.height = rootLayout.height
        findViewById<View>(R.id.bottomOverlay).visibility = View.GONE

        findViewById<TextView>(R.id.titleTutorial).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(200).toFloat()
        findViewById<TextView>(R.id.titleTutorial).setText(R.string.dashboardTutorialStep1Title)
        findViewById<TextView>(R.id.subText1).visibility = View.VISIBLE

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.dashboardTutorialStep1Text1)

        findViewById<TextView>(R.id.subText2).visibility = View.GONE
        findViewById<TextView>(R.id.nextButtonTutorial).setText(R.string.next)
    }

    /**
     * Worked: topOverlayHeight 400, bottomOverlayHeight 2000 and height 100 give topOverlay 300
     * and bottomOverlay 2000 - 400 - 400 - 100 = 1100. topOverlayHeight is subtracted twice in the
     * bottom formula.
     */
    fun dashboardColorFill(dashboardFragment: DashboardFragment, topOverlayHeight: Int, bottomOverlayHeight: Int, height: Int) {
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.topOverlay).layoutParams.height = topOverlayHeight - height
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = bottomOverlayHeight - topOverlayHeight - topOverlayHeight - height
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(350).toFloat()
        findViewById<TextView>(R.id.titleTutorial).setText(R.string.dashboardTutorialStep2Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.dashboardTutorialStep2Text1)

        // Shows the next button again for flows where an earlier step hid it, as
        // startPaletteCreator does.
        findViewById<TextView>(R.id.nextButtonTutorial).visibility = View.VISIBLE
    }

    /**
     * Keeps topOverlay at whatever height the previous step set. Only bottomOverlay is recomputed,
     * with the same formula as dashboardColorFill.
     */
    fun dashboardQuickEdit(dashboardFragment: DashboardFragment, topOverlayHeight: Int, bottomOverlayHeight: Int, height: Int) {
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = bottomOverlayHeight - topOverlayHeight - topOverlayHeight - height
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(350).toFloat()
        findViewById<TextView>(R.id.titleTutorial).setText(R.string.dashboardTutorialStep3Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.dashboardTutorialStep3Text1)

        findViewById<TextView>(R.id.nextButtonTutorial).visibility = View.VISIBLE
    }

    /**
     * Same overlay arithmetic as dashboardQuickEdit. Only the strings and the log line differ.
     */
    fun dashboardSwitchDevices(dashboardFragment: DashboardFragment, topOverlayHeight: Int, bottomOverlayHeight: Int, height: Int) {
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = bottomOverlayHeight - topOverlayHeight - topOverlayHeight - height
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(350).toFloat()

        // Logs the requested overlay heights from their layout params beside this view's measured
        // height. These can disagree until the next layout pass.
        Log.d("4.0tut", "top height: ${findViewById<View>(R.id.topOverlay).layoutParams.height} bottom height: ${findViewById<View>(R.id.bottomOverlay).layoutParams.height}, height: ${this.height}")

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.dashboardTutorialStep4Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.dashboardTutorialStep4Text1)

        findViewById<TextView>(R.id.nextButtonTutorial).visibility = View.VISIBLE
    }

    /**
     * Unlike the neighbouring steps, bottomOverlay here is bottomOverlayHeight plus 7 dp, and
     * topOverlay also gains 7 dp. With topOverlayHeight 400, height 100 and dpToPx(7) = 21,
     * topOverlay is 321. The next button keeps the visibility the previous step gave it.
     */
    fun dashboardQuickControls(dashboardFragment: DashboardFragment, topOverlayHeight: Int, bottomOverlayHeight: Int, height: Int) {
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.topOverlay).layoutParams.height = topOverlayHeight - height + Helpers.dpToPx(7)
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = bottomOverlayHeight + Helpers.dpToPx(7)
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(150).toFloat()

        Log.d("4.0tut", "top height: ${findViewById<View>(R.id.topOverlay).layoutParams.height} bottom height: ${findViewById<View>(R.id.bottomOverlay).layoutParams.height}, height: ${this.height}")

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.dashboardTutorialStep5Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.dashboardTutorialStep5Text1)
    }

    /**
     * The 50 and 25 added here are raw pixels, not dp. Worked: topOverlayHeight 400 and a 168 px
     * toolbar give topOverlay 618, and a 150 px next button gives bottomOverlay 175. The
     * fragment's view must exist, else view!! throws.
     */
    fun dashboardScenes(dashboardFragment: DashboardFragment, topOverlayHeight: Int, bottomOverlayHeight: Int, height: Int) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = topOverlayHeight + dashboardFragment.view!!.findViewById<Toolbar>(R.id.toolbar).height + 50
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = findViewById<TextView>(R.id.nextButtonTutorial).height+ 25
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(100).toFloat()

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.dashboardTutorialStep6Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.dashboardTutorialStep6Text1)
    }

    /**
     * Only moves the title and swaps the strings. Both overlays keep the sizes the previous step
     * set.
     */
    fun dashboardScenesOptions(dashboardFragment: DashboardFragment, topOverlayHeight: Int, bottomOverlayHeight: Int, height: Int) {
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(100).toFloat()

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.dashboardTutorialStep7Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.dashboardTutorialStep7Text1)
    }

    /**
     * Hides topOverlay and sizes bottomOverlay from the toolbar's bottom edge, which is measured
     * in the toolbar's own parent. This view 1920 tall with the toolbar bottom at 400 gives 1520.
     */
    fun dashboardGroupScenes(dashboardFragment: DashboardFragment, bottomOverlayHeight: Int, height: Int) {
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.topOverlay).visibility = View.GONE
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = this.height - dashboardFragment.view!!.findViewById<Toolbar>(R.id.toolbar).bottom
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(250).toFloat()

        Log.d("4.0tut", "top height: ${findViewById<View>(R.id.topOverlay).layoutParams.height} bottom height: ${findViewById<View>(R.id.bottomOverlay).layoutParams.height}, height: ${this.height}")

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.dashboardTutorialStep8Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.dashboardTutorialStep8Text1)
    }

    /**
     * Subtracts topOverlay's stored height even when an earlier step hid it, since a GONE view
     * keeps its layout params. Worked: 1920 - 618 - 500 - 40 = 762. This step does not show
     * topOverlay, so it stays in whatever visibility it had.
     */
    fun dashboardRooms(dashboardFragment: DashboardFragment, bottomOverlayHeight: Int, height: Int) {
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = this.height - findViewById<View>(R.id.topOverlay).layoutParams.height - bottomOverlayHeight - 40
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(250).toFloat()

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.dashboardTutorialStep9Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.dashboardTutorialStep9Text1)
    }

    /**
     * Mirrors dashboardIntro's full dim, but sets the next button to the finish text. It makes the
     * skip label INVISIBLE, which, unlike GONE, keeps its space in the layout.
     */
    fun dashboardComplete(rootLayout: RelativeLayout, height: Int) {
        findViewById<View>(R.id.topOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.topOverlay).layoutParams.height = rootLayout.height
        findViewById<View>(R.id.bottomOverlay).visibility = View.GONE

        findViewById<TextView>(R.id.titleTutorial).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(200).toFloat()
        findViewById<TextView>(R.id.titleTutorial).setText(R.string.dashboardTutorialStep10Title)
        findViewById<TextView>(R.id.subText1).visibility = View.VISIBLE

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.dashboardTutorialStep10Text1)

        findViewById<TextView>(R.id.nextButtonTutorial).setText(R.string.auroraTutorialFinishText)

        findViewById<TextView>(R.id.skipTextView).visibility = View.INVISIBLE
    }

    /**
     * Leaves one band uncovered: topOverlay spans the tab indicator's bottom plus the toolbar
     * height plus 50 px, and bottomOverlay spans tabBarHeight pixels. topOverlay's visibility is
     * left as it was, and the next button is hidden.
     */
    fun startSceneCreator(tabBarHeight: Int, dashboardFragment: DashboardFragment, rootLayout: RelativeLayout, height: Int) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = dashboardFragment.view!!.findViewById<TabLayout>(R.id.viewPagerIndicator).bottom + dashboardFragment.view!!.findViewById<Toolbar>(R.id.toolbar).height + 50
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = tabBarHeight
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(100).toFloat()
        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep1Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep1Text)

        findViewById<TextView>(R.id.subText2).visibility = View.GONE

        findViewById<TextView>(R.id.nextButtonTutorial).visibility = View.GONE
    }

    /**
     * Like each scene-creator step below, this first replaces the view's own layout params with
     * fresh MATCH_PARENT ones. That drops any rules or margins the parent had set, and assigning
     * the property requests a new layout. Worked: a 1920 px root and a 200 px fab give
     * bottomOverlay 1720.
     */
    fun sceneCreatorPaletteSelect(rootLayout: RelativeLayout, fabHeight: Int) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.topOverlay).layoutParams.height = Helpers.dpToPx(150)
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = rootLayout.height - fabHeight

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialPaletteTitle)
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(50).toFloat()
        findViewById<TextView>(R.id.subText1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(15)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialPaletteText)

        findViewById<TextView>(R.id.nextButtonTutorial).visibility = View.GONE
    }

    /**
     * Dims the whole screen before the editing steps. The posted runnable measures the title only
     * after this method has set both strings.
     */
    fun sceneCreatorIntro(rootLayout: RelativeLayout) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.topOverlay).layoutParams.height = rootLayout.height
        findViewById<View>(R.id.bottomOverlay).visibility = View.GONE

        findViewById<TextView>(R.id.titleTutorial).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep2Title)
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(200).toFloat()
        findViewById<TextView>(R.id.subText1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep2Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }

        findViewById<TextView>(R.id.subText2).visibility = View.GONE
    }

    /**
     * Leaves a band uncovered from topContainer's bottom, in its parent's coordinates, down to 10
     * dp above the next button's height from the bottom. The caller supplies the title's y as
     * textHeight.
     */
    fun sceneCreatorPaintView(topContainer: LinearLayout, textHeight: Int) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = topContainer.bottom
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = findViewById<TextView>(R.id.nextButtonTutorial).height + Helpers.dpToPx(10)
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep3Title)
        findViewById<TextView>(R.id.titleTutorial).y = textHeight.toFloat()

        // Setting subText1 before or after the post makes no difference, because the runnable runs
        // only after this method returns.
        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep3Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }
    }

    /**
     * Uses the same overlay band as sceneCreatorPaintView, but never sets bottomOverlay's
     * visibility. It depends on an earlier step having shown it.
     */
    fun sceneCreatorTransformTool(topContainer: LinearLayout, textHeight: Int) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = topContainer.bottom
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = findViewById<TextView>(R.id.nextButtonTutorial).height + Helpers.dpToPx(10)

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep4Title)
        findViewById<TextView>(R.id.titleTutorial).y = textHeight.toFloat()

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep4Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }
    }

    /**
     * Same band and layout as sceneCreatorTransformTool, with the paint-tool strings.
     */
    fun sceneCreatorPaintTool(topContainer: LinearLayout, textHeight: Int) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = topContainer.bottom
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = findViewById<TextView>(R.id.nextButtonTutorial).height + Helpers.dpToPx(10)

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep5Title)
        findViewById<TextView>(R.id.titleTutorial).y = textHeight.toFloat()

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep5Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }
    }

    /**
     * Same band and layout as sceneCreatorTransformTool, with the fill-tool strings.
     */
    fun sceneCreatorFillTool(topContainer: LinearLayout, textHeight: Int) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = topContainer.bottom
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = findViewById<TextView>(R.id.nextButtonTutorial).height + Helpers.dpToPx(10)

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep6Title)
        findViewById<TextView>(R.id.titleTutorial).y = textHeight.toFloat()

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep6Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }
    }

    /**
     * Same band and layout as sceneCreatorTransformTool, with the brightness strings.
     */
    fun sceneCreatorBrightness(topContainer: LinearLayout, textHeight: Int) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = topContainer.bottom
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = findViewById<TextView>(R.id.nextButtonTutorial).height + Helpers.dpToPx(10)

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep7Title)
        findViewById<TextView>(R.id.titleTutorial).y = textHeight.toFloat()

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep7Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }
    }

    /**
     * Gives topOverlay topContainer's top and then hides it. bottomOverlay takes the brightness
     * view's bottom edge, measured in that view's parent.
     */
    fun sceneCreatorClosingPaintView(topContainer: LinearLayout, brightnessView: View) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = topContainer.top
        findViewById<View>(R.id.topOverlay).visibility = View.GONE
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = brightnessView.bottom

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep8Title)
        // Reads the next button's current y before the button is hidden below, so hiding it does
        // not affect this value. With the button at 1670, the title goes to 1170.
        findViewById<TextView>(R.id.titleTutorial).y = findViewById<TextView>(R.id.nextButtonTutorial).y - 500f
        // dont show top overlay

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep8Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }

        findViewById<TextView>(R.id.nextButtonTutorial).visibility = View.GONE // hide next button at bottom
    }

    /**
     * Shows topOverlay again after sceneCreatorClosingPaintView hid it. Worked: a 300 px motion
     * container and dpToPx(20) = 60 give topOverlay 360. A recycler bottom of 1500 and dpToPx(10)
     * = 30 give bottomOverlay 1500 - 300 - 30 = 1170.
     */
    fun sceneCreatorMotionView(recyclerView: View, motionTypeContainer: View, textHeight: Int) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = motionTypeContainer.height + Helpers.dpToPx(20)
        findViewById<View>(R.id.topOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = recyclerView.bottom - motionTypeContainer.height - Helpers.dpToPx(10)

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep9Title)
        findViewById<TextView>(R.id.titleTutorial).y = textHeight.toFloat()

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep9Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }

        findViewById<TextView>(R.id.nextButtonTutorial).visibility = View.VISIBLE
    }

    /**
     * Uses the skip label's height as the title's y. subText1 follows the title with no gap.
     * subText2 is shown here and placed 250 px above the next button.
     */
    fun sceneCreatorSelectMotionView(topContainer: LinearLayout, paintFragmentRootLayout: LinearLayout, motionTypeContainer: View, recyclerView: View) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = recyclerView.top + motionTypeContainer.height
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = topContainer.height

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep10Title)
        findViewById<TextView>(R.id.titleTutorial).y = findViewById<TextView>(R.id.skipTextView).height.toFloat()

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep10Text1)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height
            // Runs inside the post, so the next button's y is read after the pending layout rather
            // than at call time.
            findViewById<TextView>(R.id.subText2).y = findViewById<TextView>(R.id.nextButtonTutorial).y - 250f
        }

        findViewById<TextView>(R.id.subText2).setText(R.string.sceneCreatorTutorialStep10Text2)
        findViewById<TextView>(R.id.subText2).visibility = View.VISIBLE
    }

    /**
     * Worked: a 1920 px root, an 800 px topContainer and a 150 px seek bar container give
     * topOverlay 1120 and bottomOverlay 650. Hides subText2 again after
     * sceneCreatorSelectMotionView showed it.
     */
    fun sceneCreatorLayeredScene(rootLayout: RelativeLayout, brightnessSeekBarContainer: RelativeLayout, topContainer: LinearLayout, textHeight: Int) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = rootLayout.height - topContainer.height
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = topContainer.height - brightnessSeekBarContainer.height

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep11Title)
        // Places the title 50 px above the caller's textHeight.
        findViewById<TextView>(R.id.titleTutorial).y = textHeight - 50f
        findViewById<TextView>(R.id.subText2).visibility = View.GONE

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep11Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }
    }

    /**
     * Same band and layout as sceneCreatorTransformTool, with the eraser strings.
     */
    fun sceneCreatorEraserTool(topContainer: LinearLayout, textHeight: Int) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = topContainer.bottom
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = findViewById<TextView>(R.id.nextButtonTutorial).height + Helpers.dpToPx(10)

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep12Title)
        findViewById<TextView>(R.id.titleTutorial).y = textHeight.toFloat()

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep12Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }
    }

    /**
     * Same band and layout as sceneCreatorTransformTool, with the clean-tool strings.
     */
    fun sceneCreatorCleanTool(topContainer: LinearLayout, textHeight: Int) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = topContainer.bottom
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = findViewById<TextView>(R.id.nextButtonTutorial).height + Helpers.dpToPx(10)

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep13Title)
        findViewById<TextView>(R.id.titleTutorial).y = textHeight.toFloat()

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep13Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }
    }

    /**
     * Dims the whole screen. topOverlay's visibility is not set here, so it appears only if an
     * earlier step, such as sceneCreatorMotionView, left it visible.
     */
    fun sceneCreatorEnd(rootLayout: RelativeLayout) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).layoutParams.height = rootLayout.height
        findViewById<View>(R.id.bottomOverlay).visibility = View.GONE

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.sceneCreatorTutorialStep14Title)
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(200).toFloat()

        findViewById<TextView>(R.id.subText1).setText(R.string.sceneCreatorTutorialStep14Text)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(10)
        }

        findViewById<TextView>(R.id.subText2).visibility = View.GONE
    }

    /**
     * Resets this view's layout params and dims the whole screen for the one-color-fill flow.
     */
    fun oneColorFillIntro(rootLayout: RelativeLayout) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.topOverlay).layoutParams.height = rootLayout.height
        findViewById<View>(R.id.bottomOverlay).visibility = View.GONE

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.oneFillTutorialStep2Title)
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(200).toFloat()
        findViewById<TextView>(R.id.subText1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.subText1).setText(R.string.oneFillTutorialStep2Text1)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }

        findViewById<TextView>(R.id.subText2).visibility = View.GONE
    }

    /**
     * Uncovers exactly the tab strip: topOverlay reaches the strip's y, truncated to Int, and
     * bottomOverlay covers from the strip's bottom to the root's bottom. There is no post, so
     * subText1 keeps the y computed for the previous title.
     */
    fun oneColorFillColorsTab(rootLayout: RelativeLayout, customTabStrip: CustomTabStrip) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = customTabStrip.y.toInt()
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = rootLayout.height - customTabStrip.bottom

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.oneFillTutorialStep3Title)
        findViewById<TextView>(R.id.subText1).setText(R.string.oneFillTutorialStep3Text1)
    }

    /**
     * Uncovers from the tab strip's bottom to the palette's bottom. With the title gone, subText1
     * goes straight to 50 dp without a post, because its position no longer depends on the title.
     */
    fun oneColorFillSelectColor(rootLayout: RelativeLayout, customTabStrip: CustomTabStrip, paletteView: PaletteView) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = customTabStrip.bottom
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = rootLayout.height - paletteView.bottom

        findViewById<TextView>(R.id.titleTutorial).visibility = View.GONE
        findViewById<TextView>(R.id.subText1).y = Helpers.dpToPx(50).toFloat()
        findViewById<TextView>(R.id.subText1).setText(R.string.oneFillTutorialStep4Text1)
    }

    /**
     * Only swaps the sub text. Overlays and positions carry over from the previous step.
     */
    fun oneColorFillAdjustBrightness() {
        findViewById<TextView>(R.id.subText1).setText(R.string.oneFillTutorialStep5Text1)
    }

    /**
     * Shows the title again after a step that hid it. The title keeps its last y, and subText1 is
     * placed 30 dp under it once the title is laid out.
     */
    fun oneColorFillWhitesTab(customTabStrip: CustomTabStrip, rootLayout: RelativeLayout) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = customTabStrip.y.toInt()
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = rootLayout.height - customTabStrip.bottom

        findViewById<TextView>(R.id.titleTutorial).visibility = View.VISIBLE

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.oneFillTutorialStep6Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.oneFillTutorialStep6Text1)
    }

    /**
     * Same overlay band and text placement as oneColorFillSelectColor, with the temperature
     * string.
     */
    fun oneColorFillAdjustTemp(customTabStrip: CustomTabStrip, rootLayout: RelativeLayout, paletteView: PaletteView) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = customTabStrip.bottom
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = rootLayout.height - paletteView.bottom

        findViewById<TextView>(R.id.titleTutorial).visibility = View.GONE
        findViewById<TextView>(R.id.subText1).y = Helpers.dpToPx(50).toFloat()
        findViewById<TextView>(R.id.subText1).setText(R.string.oneFillTutorialStep7Text1)
    }

    /**
     * Same steps as oneColorFillWhitesTab, with the advanced-tab strings.
     */
    fun oneColorFillAdvancedTab(customTabStrip: CustomTabStrip, rootLayout: RelativeLayout) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = customTabStrip.y.toInt()
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = rootLayout.height - customTabStrip.bottom

        findViewById<TextView>(R.id.titleTutorial).visibility = View.VISIBLE

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.oneFillTutorialStep8Title)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }
        findViewById<TextView>(R.id.subText1).setText(R.string.oneFillTutorialStep8Text1)
    }

    /**
     * Leaves the title's and sub text's visibility and positions untouched. It depends on the
     * previous step leaving the title visible, and it reuses subText1's last y.
     */
    fun oneColorFillComplete(rootLayout: RelativeLayout) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = rootLayout.height
        findViewById<View>(R.id.bottomOverlay).visibility = View.GONE

        findViewById<TextView>(R.id.titleTutorial).setText(R.string.allDone)
        findViewById<TextView>(R.id.subText1).setText(R.string.oneFillTutorialStep9Text1)
        findViewById<TextView>(R.id.nextButtonTutorial).setText(R.string.auroraTutorialFinishText)
    }

    /**
     * Palette-creator version of the full-screen intro, with a 30 dp gap under the title.
     */
    fun paletteCreatorIntro(rootLayout: RelativeLayout) {
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<View>(R.id.topOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.topOverlay).layoutParams.height = rootLayout.height
        findViewById<View>(R.id.bottomOverlay).visibility = View.GONE

        findViewById<TextView>(R.id.titleTutorial).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleTutorial).setText(R.string.paletteCreatorTutorialStep3Title)
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(200).toFloat()
        findViewById<TextView>(R.id.subText1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.subText1).setText(R.string.paletteCreatorTutorialStep3Text1)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }

        findViewById<TextView>(R.id.subText2).visibility = View.GONE
    }

    /**
     * Hides the title and uncovers from the tab strip's bottom to the palette's bottom, the same
     * band as oneColorFillSelectColor.
     */
    fun paletteCreatorAdjustColor(customTabStrip: CustomTabStrip, rootLayout: RelativeLayout, paletteView: PaletteView) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = customTabStrip.bottom
        findViewById<View>(R.id.bottomOverlay).visibility = View.VISIBLE
        findViewById<View>(R.id.bottomOverlay).layoutParams.height = rootLayout.height - paletteView.bottom

        findViewById<TextView>(R.id.titleTutorial).visibility = View.GONE
        findViewById<TextView>(R.id.subText1).y = Helpers.dpToPx(50).toFloat()
        findViewById<TextView>(R.id.subText1).setText(R.string.paletteCreatorTutorialStep4Text1)
    }

    /**
     * Moves only topOverlay, to 10 dp above the palette's top. bottomOverlay keeps its earlier
     * height.
     */
    fun paletteCreatorAddColor(paletteView: PaletteView) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = paletteView.top - Helpers.dpToPx(10)

        findViewById<TextView>(R.id.subText1).y = Helpers.dpToPx(250).toFloat()
        findViewById<TextView>(R.id.subText1).setText(R.string.paletteCreatorTutorialStep5Text1)
    }

    /**
     * Changes only the text. Overlays stay as the previous step left them.
     */
    fun paletteCreatorRearrangePalette() {
        findViewById<TextView>(R.id.subText1).setText(R.string.paletteCreatorTutorialStep6Text1)
    }

    /**
     * Returns topOverlay to the tab strip's bottom. bottomOverlay is unchanged.
     */
    fun paletteCreatorDeleteColor(customTabStrip: CustomTabStrip) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = customTabStrip.bottom

        findViewById<TextView>(R.id.subText1).y = Helpers.dpToPx(50).toFloat()
        findViewById<TextView>(R.id.subText1).setText(R.string.paletteCreatorTutorialStep7Text1)
    }

    /**
     * Accepts any ViewGroup as the root, since only its height is read. Shows the title again
     * after paletteCreatorAdjustColor hid it.
     */
    fun paletteCreatorComplete(rootLayout: ViewGroup) {
        findViewById<View>(R.id.topOverlay).layoutParams.height = rootLayout.height
        findViewById<View>(R.id.bottomOverlay).visibility = View.GONE

        findViewById<TextView>(R.id.titleTutorial).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleTutorial).setText(R.string.allDone)
        findViewById<TextView>(R.id.titleTutorial).y = Helpers.dpToPx(200).toFloat()

        findViewById<TextView>(R.id.subText1).setText(R.string.tutorialsCanBeFoundInExplore)

        findViewById<TextView>(R.id.titleTutorial).post {
            findViewById<TextView>(R.id.subText1).y = findViewById<TextView>(R.id.titleTutorial).y + findViewById<TextView>(R.id.titleTutorial).height + Helpers.dpToPx(30)
        }

        findViewById<TextView>(R.id.nextButtonTutorial).setText(R.string.auroraTutorialFinishText)
    }

    /**
     * Step numbers are grouped by flow and reuse the same values across groups. For example, 1
     * names the dashboard intro, the palette creator intro and the one-color-fill intro, so a
     * number has meaning only together with its flow.
     */
    companion object {
        private const val TAG = "TutorialView"

        // master tutorial stages
        const val TUTORIAL_FIRST_OBJECTIVE = 0
        const val TUTORIAL_SECOND_OBJECTIVE = 1
        const val TUTORIAL_THIRD_OBJECTIVE = 2

        /**
         * 16 is above every step value declared below, the largest of which is 15.
         */
        const val TUTORIAL_FINISHED = 16

        // dashboard stages
        const val TUTORIAL_DASHBOARD_INTRO_STEP = 1
        const val TUTORIAL_DASHBOARD_SCENE_STEP = 2
        const val TUTORIAL_DASHBOARD_QUICK_CONTROLS_STEP = 3
        const val TUTORIAL_DASHBOARD_1_FILL_STEP = 4
        const val TUTORIAL_DASHBOARD_QUICK_EDIT_STEP = 5
        const val TUTORIAL_DASHBOARD_AURORA_SWIPE_STEP = 6
        const val TUTORIAL_DASHBOARD_SCENE_OPTIONS_STEP = 7
        const val TUTORIAL_DASHBOARD_GROUP_SCENES_STEP = 8
        const val TUTORIAL_DASHBOARD_ROOMS_STEP = 9
        const val TUTORIAL_DASHBOARD_COMPLETE_STEP = 10

        // palette creator stages
        const val TUTORIAL_PALETTE_CREATOR_INTRO_STEP = 1
        const val TUTORIAL_PALETTE_CREATOR_ADJUST_COLOR_STEP = 2
        const val TUTORIAL_PALETTE_CREATOR_ADD_COLOR_STEP = 3
        const val TUTORIAL_PALETTE_CREATOR_REARRANGE_PALETTE_STEP = 4
        const val TUTORIAL_PALETTE_CREATOR_DELETE_COLOR_STEP = 5
        const val TUTORIAL_PALETTE_CREATOR_COMPLETE_STEP = 6
        const val TUTORIAL_PALETTE_INTRO_STEP = 6
        const val TUTORIAL_PALETTE_OPTIONS_STEP = 7

        // scene creator stages
        const val TUTORIAL_SINGLE_PAINT_STEP = 4
        const val TUTORIAL_TWO_FINGER_ROTATION_STEP = 3
        const val TUTORIAL_FINGER_PAINT_STEP = 5
        const val TUTORIAL_BRIGHTNESS_STEP = 8
        const val TUTORIAL_MOTION_OPTIONS_STEP = 12

        const val TUTORIAL_PAINT_MODE_TAB_STEP = 2
        const val TUTORIAL_EFFECT_INTRO_STEP = 1

        // one fill editor
        const val TUTORIAL_ONE_COLOR_FILL_INTRO_STEP = 1
        const val TUTORIAL_ONE_COLOR_FILL_COLORS_TAB_STEP = 2
        const val TUTORIAL_ONE_COLOR_FILL_SELECT_COLOR_STEP = 3
        const val TUTORIAL_ONE_COLOR_FILL_ADJUST_BRIGHTNESS_STEP = 4
        const val TUTORIAL_ONE_COLOR_FILL_WHITES_TAB_STEP = 5
        const val TUTORIAL_ONE_COLOR_FILL_ADJUST_TEMP_STEP = 6
        const val TUTORIAL_ONE_COLOR_FILL_ADVANCED_TAB_STEP = 7
        const val TUTORIAL_ONE_COLOR_FILL_COMPLETE_STEP = 8

        // dynamic effect stages
        const val TUTORIAL_DYNAMIC_OPTIONS_STEP = 9
        const val TUTORIAL_DYNAMIC_OPTIONS_BRIGHTNESS_STEP = 10
        const val TUTORIAL_DYNAMIC_SELECT_STEP = 11

        const val TUTORIAL_MORE_MOTIONS_STEP = 13

        const val TUTORIAL_RHYTHM_STEP = 14
        const val TUTORIAL_FINISHED_STEP = 15

        /**
         * Declared as val rather than const val, so Java code reaches them through a getter on
         * Companion, not as static fields.
         */
        val CURRENT_AURORA_UUID_EXTRA = "CURRENT_AURORA_UUID_EXTRA"
        val CURRENT_AURORA_IS_REACHABLE = "CURRENT_AURORA_IS_REACHABLE"
    }

    enum class ButtonState {
        GREEN,
        WHITE_BORDERED,
        INVISIBLE
    }
}
