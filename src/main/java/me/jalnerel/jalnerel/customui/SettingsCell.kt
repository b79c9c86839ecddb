/*
 * Read-only description of one settings row: label string, icon, optional separator.
 */
package me.jalnerel.jalnerel.customui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class SettingsCell( @StringRes val nameStringId: Int,  @DrawableRes val iconDrawableId: Int, val showSeparator: Boolean = false)
