package com.zalsanix.reclite

import android.content.Context

/** 分片大小：主屏 25 / 50 / 100 / 200MB 四档，选中的存在 SharedPreferences。 */
object Config {
    data class SliceOption(val mb: Int) {
        val bytes: Long get() = mb * 1024L * 1024L
    }

    val OPTIONS = listOf(25, 50, 100, 200).map { SliceOption(it) }

    /** 不在四档之内的值按默认 25MB 处理。 */
    fun optionOf(mb: Int): SliceOption = OPTIONS.firstOrNull { it.mb == mb } ?: OPTIONS[0]

    fun sliceMb(ctx: Context): Int = prefs(ctx).getInt("slice_mb", 25)
    fun setSliceMb(ctx: Context, mb: Int) { prefs(ctx).edit().putInt("slice_mb", mb).apply() }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("reclite", Context.MODE_PRIVATE)
}
