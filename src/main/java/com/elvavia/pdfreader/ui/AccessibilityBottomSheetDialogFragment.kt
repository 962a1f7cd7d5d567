/*
 * Shows a bottom sheet of reading controls for theme, screen brightness, font size, the dys font
 * switch and text-to-speech, and passes the user's changes to an AccessibilityViewModel. onStart
 * fills each control from the view model's current model value, from the private "READER" shared
 * preferences or from the host window, and then attaches its listener. Theme, font and TTS changes
 * go to the view model's update methods. Brightness is written straight to the host activity's
 * window. onDestroy detaches the listeners and releases the stepper, and refreshBtnTTS lets
 * outside code set the TTS button's state.
 */
package com.elvavia.pdfreader.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.viewmodel.AccessibilityViewModel
import com.elvavia.pdfreader.ui.extension.changeScreenBrightness
import com.elvavia.pdfreader.ui.extension.colorFromResource
import com.pspdfkit.configuration.theming.ThemeMode
import com.pspdfkit.ui.settings.SettingsModePickerItem

open class AccessibilityBottomSheetDialogFragment(
    val viewModel: AccessibilityViewModel
) : BottomSheetDialogFragment() {

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(this.requireContext(), this.theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.pdfreader_bottom_sheet_dialog_fragment, container, false)
        return root
    }

    override fun onDestroy() {
        dialog?.dismiss()
        // The listeners are cleared before super.onDestroy, while view may still be non-null;
        // every call here uses safe calls, so a missing view makes them no-ops.
        view?.findViewById<SeekBar?>(R.id.brightnessBar)?.setOnSeekBarChangeListener(null)
        view?.findViewById<SettingsModePickerItem?>(R.id.pspdf__theme_night_button)?.setOnClickListener(null)
        view?.findViewById<SettingsModePickerItem?>(R.id.pspdf__theme_default_button)?.setOnClickListener(null)
        view?.findViewById<AppCompatButton?>(R.id.tts)?.setOnClickListener(null)
        view?.findViewById<Stepper?>(R.id.stepper)?.release()
        super.onDestroy()
    }

    /**
     * Reads the model's current appearance and activates the matching button. If the model value
     * is null, both comparisons are false and neither button stays active.
     */
    private fun syncThemeButtons() {
        view?.findViewById<SettingsModePickerItem?>(R.id.pspdf__theme_default_button)
            ?.isActivated = viewModel.model().value?.appearance == ThemeMode.DEFAULT
        view?.findViewById<SettingsModePickerItem?>(R.id.pspdf__theme_night_button)
            ?.isActivated = viewModel.model().value?.appearance == ThemeMode.NIGHT
    }

    /**
     * Sets both buttons at once so they stay mutually exclusive right after the click, without
     * waiting for the model to change.
     */
    private fun onDefaultThemeClicked(fragment: AccessibilityBottomSheetDialogFragment, view: View) {
        viewModel.updateAppearance(ThemeMode.DEFAULT)
        view.isActivated = true
        fragment.view?.findViewById<SettingsModePickerItem?>(R.id.pspdf__theme_night_button)?.isActivated = false
    }

    private fun onNightThemeClicked(fragment: AccessibilityBottomSheetDialogFragment, view: View) {
        viewModel.updateAppearance(ThemeMode.NIGHT)
        view.isActivated = true
        fragment.view?.findViewById<SettingsModePickerItem?>(R.id.pspdf__theme_default_button)?.isActivated = false
    }

    override fun onStart() {
        super.onStart()

        // The section is shown only in ARTICLE mode. Any other mode, or a null model, hides it
        // with GONE so it takes no space.
        view?.findViewById<View>(R.id.xml_accessibility)?.let {
            it.visibility = when(viewModel.model().value?.modeType) {
                ModeType.ARTICLE -> View.VISIBLE
                else -> View.GONE
            }
        }

        dialog?.run {
            // The sheet has a transparent background and no dimming, so the page behind it stays
            // fully visible.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val behavior = BottomSheetBehavior.from(findViewById<FrameLayout>(R.id.design_bottom_sheet))
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // With a peek height of 0 and skipCollapsed set, the sheet moves between expanded and
            // hidden and never rests at a collapsed height.
            behavior.peekHeight = 0
            behavior.skipCollapsed = true
        }

        view?.findViewById<SettingsModePickerItem?>(R.id.pspdf__theme_default_button)
            ?.setOnClickListener { onDefaultThemeClicked(this, it) }

        view?.findViewById<SettingsModePickerItem?>(R.id.pspdf__theme_night_button)
            ?.setOnClickListener { onNightThemeClicked(this, it) }

        // Listeners are attached in onStart, so each start attaches them again. The setup methods
        // clear the old listener before setting a new one.
        context?.let { safeContext ->
            syncThemeButtons()
            setupBrightnessBar()
            setupFontSizeStepper(safeContext)
            setupDysSwitch(safeContext)
            setupTtsButton()
        }
    }

    fun refreshBtnTTS(isActive: Boolean) {
        view?.findViewById<AppCompatButton?>(R.id.tts)
            ?.isActivated = isActive
        updateTtsButtonTint()
    }

    private fun onDysToggled(fragment: AccessibilityBottomSheetDialogFragment, view: View) {
        // The switch's checked state is read after the click has toggled it, so it already holds
        // the new value.
        fragment.viewModel.updateFontsDys(fragment.requireView().findViewById<SwitchCompat>(R.id.switch_dys).isChecked)
    }

    private fun setupFontSizeStepper(
        safeContext: Context
    ) {
        view?.findViewById<Stepper?>(R.id.stepper)?.apply {
            // The stepper starts at the stored "FONT_SIZE" value, or at 15 if none is stored. Each
            // change the listener reports goes to updateFontSize.
            size = safeContext.getSharedPreferences("READER", Context.MODE_PRIVATE)
                .getInt("FONT_SIZE", 15)
            numericStepperListener { viewModel.updateFontSize(it) }
        }
    }

    private fun setupDysSwitch(
        safeContext: Context
    ) {
        view?.findViewById<SwitchCompat?>(R.id.switch_dys)?.apply {
            isChecked = safeContext.getSharedPreferences("READER", Context.MODE_PRIVATE)
                .getBoolean("XML_FONT_DYS", false)
        }

        view?.findViewById<SwitchCompat?>(R.id.switch_dys)?.setOnClickListener(null)
        view?.findViewById<SwitchCompat?>(R.id.switch_dys)
            ?.setOnClickListener { onDysToggled(this, it) }
    }

    private fun onTtsClicked(fragment: AccessibilityBottomSheetDialogFragment, view: View) {
        // Toggles the activated state first, then reports the new value and recolours the button,
        // so the tint matches what was sent.
        view.isActivated = !view.isActivated
        fragment.viewModel.onActiveTTS(view.isActivated)
        fragment.updateTtsButtonTint()
    }

    private fun setupTtsButton() {
        view?.findViewById<AppCompatButton?>(R.id.tts)?.setOnClickListener(null)
        // Uses false when the model value is null, so the button starts inactive.
        refreshBtnTTS(viewModel.model().value?.ttsIsActive ?: false)
        view?.findViewById<AppCompatButton?>(R.id.tts)
            ?.setOnClickListener { onTtsClicked(this, it) }
    }

    private fun updateTtsButtonTint() {
        val button = view?.findViewById<AppCompatButton?>(R.id.tts) ?: return
        // Activated wins over disabled, which wins over the default accent. A button that is both
        // activated and disabled gets the segment bar tint.
        val color = when {
            button.isActivated -> colorFromResource(resources, R.color.pdfreader_segmentbar_tint)
            !button.isEnabled -> colorFromResource(resources, R.color.pdfreader_disable_gray)
            else -> colorFromResource(resources, R.color.pdfreader_colorAccent)
        }
        button.backgroundTintList = ColorStateList.valueOf(color)
    }

    private fun applyBrightness(progress: Int) {
        // Maps the 0–100 progress to a window brightness fraction, so progress 40 becomes 0.4.
        val brightness = progress.toFloat() / 100f
        activity?.window?.let { window -> window.changeScreenBrightness(brightness) }
    }

    private fun setupBrightnessBar() {
        activity?.window?.let { window ->
            window.attributes?.let { attributes ->
                // -1 means the window follows the system brightness
                val currentBrightness = attributes.screenBrightness
                // A window that follows the system, with a value of -1, is shown as full
                // brightness, so progress becomes 100. A value of 0.5 gives progress 50.
                val effectiveBrightness = if (currentBrightness == -1f) 1f else currentBrightness
                view?.findViewById<SeekBar?>(R.id.brightnessBar)
                    ?.progress = (effectiveBrightness * 100).toInt()
            }
        }

        view?.findViewById<SeekBar?>(R.id.brightnessBar)?.setOnSeekBarChangeListener(null)
        view?.findViewById<SeekBar?>(R.id.brightnessBar)?.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    applyBrightness(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Applies the final position again once the drag ends.
                    seekBar?.let { applyBrightness(it.progress) }
                }
            }
        )
    }
}
