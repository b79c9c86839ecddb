package me.jalnerel.jalnerel.utilities

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide generated API
 */
@GlideModule
class JalnerelGlideModule : AppGlideModule()
