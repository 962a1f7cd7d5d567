/*
 * Small helpers the reader activity uses for window insets, colours, brightness, themes, bar
 * motion and tip events. The bar animations slide a bar by its own height: top bars between 0 and
 * -1, bottom bars between 1 and 0, each over the platform's short animation time. The tip
 * functions switch to the main dispatcher, running at once if already on it, so bridge calls from
 * web view threads can touch the activity and the pager's shared flag.
 */
package com.elvavia.pdfreader.ui.extension

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.core.content.res.ResourcesCompat
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.articlefragment.PagerRecyclerView
import com.pspdfkit.configuration.theming.ThemeMode
import com.pspdfkit.ui.settings.SettingsModePicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun setUpWindowInsetsListener(view: View, listener: View.OnApplyWindowInsetsListener) =
    view.setOnApplyWindowInsetsListener(listener)

/**
 * With a null theme, the colour is resolved without theme attributes.
 */
fun colorFromResource(resources: Resources, id: Int): Int = ResourcesCompat.getColor(resources, id, null)

/** From 0 (dark) to 1 (full); -1 follows the system. */
fun Window.changeScreenBrightness(brightness: Float) {
    // The attributes are changed and then assigned back, because the window applies new attributes
    // only when they are set.
    attributes = attributes.apply { screenBrightness = brightness }
}

/** A theme chosen in the settings goes to the reader's accessibility model. */
class ConfigurationInterface(private val activity: ReaderActivity) : SettingsModePicker.OnModeChangedListener {
    /**
     * Only theme changes are forwarded, to the accessibility view model's updateAppearance.
     */
    override fun onThemeChanged(themeMode: ThemeMode) = activity.accessibilityViewModel.updateAppearance(themeMode)
}

/** Moves a bar by its own height, from `from` to `to` (0 is in place). */
open class BarAnimation(context: Context, from: Float, to: Float) : TranslateAnimation(
    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
    Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to
) {
    init {
        // Uses the platform's short animation time, read from resources, so all four bars move at
        // the same speed.
        duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    }
}

/**
 * The top bar leaves by moving up its own height and comes back from there. The bottom bar comes
 * back from below and leaves downward.
 */
class TopBarUpAnimation(context: Context) : BarAnimation(context, 0f, -1f)
class TopBarDownAnimation(context: Context) : BarAnimation(context, -1f, 0f)
class BottomBarUpAnimation(context: Context) : BarAnimation(context, 1f, 0f)
class BottomBarDownAnimation(context: Context) : BarAnimation(context, 0f, 1f)

/** A tip's action: a pending bar toggle is cancelled. */
internal suspend fun tipAction(activity: ReaderActivity) = withContext(Dispatchers.Main.immediate) {
    /**
     * tapOnAction runs on the main thread even though the bridge call came from a web view thread.
     */
    activity.readerInterface.tapOnAction()
}

/** While a tip shows, the pager takes swipes at once. */
internal suspend fun tipShow(activity: ReaderActivity) = withContext(Dispatchers.Main.immediate) {
    // bypassWebviewGesture lives on PagerRecyclerView itself, so it is shared by every pager
    // rather than held per activity.
    PagerRecyclerView.bypassWebviewGesture = true
}

/** Once a tip is hidden, the pager leaves swipes to the page again until the page reaches its edge. */
internal suspend fun tipHide(activity: ReaderActivity) = withContext(Dispatchers.Main.immediate) {
    PagerRecyclerView.bypassWebviewGesture = false
}
