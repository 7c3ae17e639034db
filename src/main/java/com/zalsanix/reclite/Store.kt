package com.zalsanix.reclite

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object Store {
    /**
     * SimpleDateFormat is not thread-safe; these shared instances assume calls into Store are not
     * made concurrently from several threads.
     */
    private val FMT_DATE = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val FMT_TIME = SimpleDateFormat("HHmmss",   Locale.US)
    private val FMT_FULL = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /* ---------------- session id / directory ---------------- */

    // 4 位 A-Z+0-9 随机串 (36^4 ≈ 168 万组合). 日期由 dateFolder 提供.
    private val ALPHABET = ('A'..'Z') + ('0'..'9')
    /**
     * Four draws from the 36-symbol alphabet; ids are not checked for uniqueness, so two sessions
     * in one folder can collide.
     */
    fun newSessionId(): String = (1..4).map { ALPHABET[Random.nextInt(ALPHABET.size)] }.joinToString("")

    fun dateFolder(epochMs: Long = System.currentTimeMillis()): String =
        FMT_DATE.format(Date(epochMs))

    /* ---------------- 目录结构 ----------------
     * 有 match 上下文时: <Movies>/recorder.example/video/<date>/<mid7>/<matchNo>/
     * 无 match 上下文:   <Movies>/recorder.example/video/<yyyyMMdd>/              */
    fun outDir(ctx: Context, epochMs: Long = System.currentTimeMillis(), match: MatchCtx? = null): File {
        // Falls back to internal storage when external files dir is unavailable, so the root can
        // move between runs.
        val base = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: File(ctx.filesDir, "Movies")
        val sub = if (match != null)
            "recorder.example/video/${match.date}/${match.mid7}/${match.matchNo}"
        else
            "recorder.example/video/${dateFolder(epochMs)}"
        val dir = File(base, sub)
        // The mkdirs result is ignored; callers may receive a directory that does not exist.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Must stay in step with the base and prefix used in outDir, since both compute the same root.
     */
    fun videoRoot(ctx: Context): File {
        val base = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: File(ctx.filesDir, "Movies")
        return File(base, "recorder.example/video")
    }

    /* ---------------- 实时比赛关联 ---------------- */
    data class MatchCtx(
        val matchupId: String,    // 完整 matchup_id
        val matchNo: Int,         // 场次号
        val court: Int,           // 场地号
        val date: String,         // yyyyMMdd, 决定 video/<date>/ 根目录
        val venueId: Int = 0,     // 场馆 id
        val tournamentId: String = "",  // 赛事 id
    ) {
        // matchup_id 末尾 7 位
        val mid7: String get() = if (matchupId.length > 7) matchupId.takeLast(7) else matchupId
    }

    // 文件名: 20260514_170000_170615_ABCD.mp4
    fun sliceName(sessionId: String, startEpochMs: Long, endEpochMs: Long, seq: Int = 0, match: MatchCtx? = null): String {
        if (match != null) {
            // <matchup_id后7位>_<matchNo>_<court>_<id>_NN.mp4
            return "${match.mid7}_${match.matchNo}_${match.court}_${sessionId}_${"%02d".format(seq + 1)}.mp4"
        }
        // Date and times use the device's default time zone; a slice crossing midnight keeps the
        // start date, e.g. 20260514_235900_000500_ABCD.mp4.
        val d = FMT_DATE.format(Date(startEpochMs))
        val s = FMT_TIME.format(Date(startEpochMs))
        val e = FMT_TIME.format(Date(endEpochMs))
        return "${d}_${s}_${e}_${sessionId}.mp4"
    }

    /* ---------------- manifest (per-session 段元数据) ----------------
     * 单文件: manifest_<id>.json  ->  包含 session 元信息 + 各 segment 的元数据 */
    fun manifestFile(dir: File, sessionId: String) = File(dir, "manifest_${sessionId}.json")

    // 创建 manifest; 已存在则原样返回
    fun ensureManifest(
        dir: File,
        sessionId: String,
        court: Int?,
        startEpochMs: Long,
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int,
        match: MatchCtx? = null,
        matchStartEpochMs: Long = 0L,
    ): File {
        val f = manifestFile(dir, sessionId)
        // An existing manifest is returned untouched, so changed width, fps, match or other
        // arguments on a later call are ignored.
        if (f.exists()) return f
        val o = JSONObject()
        o.put("session_id", sessionId)
        o.put("court", court ?: JSONObject.NULL)
        o.put("start_epoch_ms", startEpochMs)
        // 比赛开赛时刻; 0 = 未知, 不写入
        if (matchStartEpochMs > 0) {
            o.put("match_start_epoch_ms", matchStartEpochMs)
            o.put("match_start_at_local", FMT_FULL.format(Date(matchStartEpochMs)))
        }
        if (match != null) {
            o.put("match", JSONObject().apply {
                put("matchup_id",   match.matchupId)
                put("mid7",         match.mid7)
                put("match_no",     match.matchNo)
                put("court",        match.court)
                put("date",         match.date)
                put("venue_id",     match.venueId)
                put("tournament_id", match.tournamentId)
            })
        }
        o.put("start_at_local", FMT_FULL.format(Date(startEpochMs)))
        o.put("video", JSONObject().apply {
            put("width",   width)
            put("height",  height)
            put("fps",     fps)
            put("bitrate", bitrate)
        })
        o.put("segments", JSONArray())
        // Write failures are swallowed; the returned File may not exist, and a later appendSegment
        // then returns without recording anything.
        runCatching { f.writeText(o.toString(2)) }
        return f
    }

    fun appendSegment(manifest: File, file: File, seq: Int, startEpochMs: Long, endEpochMs: Long, bytes: Long) {
        // An unreadable or unparsable manifest makes this a silent no-op, so the segment is simply
        // not recorded.
        val o = runCatching { JSONObject(manifest.readText()) }.getOrNull() ?: return
        val arr = o.optJSONArray("segments") ?: JSONArray()
        arr.put(JSONObject().apply {
            put("seq", seq)
            put("file", file.name)
            put("start_epoch_ms", startEpochMs)
            put("end_epoch_ms", endEpochMs)
            put("start_at_local", FMT_FULL.format(Date(startEpochMs)))
            put("end_at_local",   FMT_FULL.format(Date(endEpochMs)))
            // Negative if end precedes start; no check is made.
            put("duration_ms",   endEpochMs - startEpochMs)
            put("bytes",         bytes)
            put("uploaded",      false)
        })
        o.put("segments", arr)
        o.put("updated_at", FMT_FULL.format(Date()))
        // A failed write throws, so the caller can report the segment that is missing.
        manifest.writeText(o.toString(2))
    }

    fun markSegmentUploaded(manifest: File, seq: Int) {
        val o = runCatching { JSONObject(manifest.readText()) }.getOrNull() ?: return
        val arr = o.optJSONArray("segments") ?: return
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            // Every segment entry with this seq is marked, not just the first; seq -1 never
            // matches because missing seq reads as -1.
            if (s.optInt("seq", -1) == seq) {
                s.put("uploaded", true)
                s.put("uploaded_at", FMT_FULL.format(Date()))
            }
        }
        o.put("segments", arr)
        o.put("updated_at", FMT_FULL.format(Date()))
        runCatching { manifest.writeText(o.toString(2)) }
    }

    // 列出 dir 下所有 manifest_*.json
    fun listManifests(dir: File): List<File> =
        dir.listFiles()?.filter { it.isFile && it.name.startsWith("manifest_") && it.name.endsWith(".json") }
            ?: emptyList()

    // 把所有 manifest 里的段全汇成 map<segFileName, uploaded>
    fun uploadStatusOf(dir: File): Map<String, Boolean> {
        val map = HashMap<String, Boolean>()
        for (m in listManifests(dir)) {
            val o = runCatching { JSONObject(m.readText()) }.getOrNull() ?: continue
            val arr = o.optJSONArray("segments") ?: continue
            for (i in 0 until arr.length()) {
                val s = arr.optJSONObject(i) ?: continue
                val nm = s.optString("file", ""); if (nm.isBlank()) continue
                // The same file name in several manifests keeps the value from whichever manifest
                // is listed last, and listFiles order is unspecified.
                map[nm] = s.optBoolean("uploaded", false)
            }
        }
        return map
    }

    // 反查某 segment 文件名属于哪个 session_id (从含它的 manifest 名拿)
    fun sessionIdOf(dir: File, sliceName: String): String? {
        for (m in listManifests(dir)) {
            val o = runCatching { JSONObject(m.readText()) }.getOrNull() ?: continue
            val arr = o.optJSONArray("segments") ?: continue
            for (i in 0 until arr.length()) if (arr.optJSONObject(i)?.optString("file", "") == sliceName) {
                // The session id comes from the manifest's file name, not its session_id field, so
                // renaming a manifest changes the result.
                return m.name.removePrefix("manifest_").removeSuffix(".json")
            }
        }
        return null
    }

    /* ---------------- 枚举 ---------------- */

    fun listSegments(dir: File): List<File> =
        dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".mp4", ignoreCase = true) }
            ?.sortedBy { it.name }
            ?: emptyList()

    fun totalBytes(dir: File): Long = listSegments(dir).sumOf { it.length() }
}
