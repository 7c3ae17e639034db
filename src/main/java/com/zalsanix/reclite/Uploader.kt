package com.zalsanix.reclite

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 赛结后 / 补传：把一比赛局的 mp4 片逐个 multipart 上传到上传服。
 */
object Uploader {
    const val UPLOAD_URL = "http://203.0.113.10:6090/upload"
    const val REFEREE_BASE = "https://referee.example"
    /** 设置：上传服地址与登记服务根地址，默认为上面两个；测试与本机运行指向 127.0.0.1 上的替身。 */
    @Volatile var uploadUrl = UPLOAD_URL
    @Volatile var refereeBase = REFEREE_BASE
    private const val CONNECT_TIMEOUT = 15000
    private const val READ_TIMEOUT = 180000

    data class UpContext(
        val tournamentId: String = "",
        val venueId: Int, val date: String, val matchupId: String,
        val matchNo: Int, val court: Int, val session: String,
        val manifest: File? = null,
    ) {
        /**
         * tournamentId and manifest are not part of validity; upload can run without them.
         */
        fun valid(): Boolean = venueId > 0 && date.isNotBlank() && matchupId.isNotBlank()
    }

    data class Item(val file: File, val seq: Int, val uploaded: Boolean = false)
    data class Uploaded(val file: File, val seq: Int, val path: String)

    /** 从 manifest.json 解析出上下文 + 片列表（赛后上传用）。解析失败返回 null */
    fun collectFromManifest(dir: File, sessionId: String): Pair<UpContext, List<Item>>? {
        val mf = Store.manifestFile(dir, sessionId)
        if (!mf.exists()) return null
        val m = runCatching { org.json.JSONObject(mf.readText()) }.getOrNull() ?: return null
        val match = m.optJSONObject("match") ?: return null
        val ctx = UpContext(
            tournamentId = match.optString("tournament_id", ""),
            venueId = match.optInt("venue_id", 0), date = match.optString("date", ""),
            matchupId = match.optString("matchup_id", ""),
            matchNo = match.optInt("match_no", 0), court = match.optInt("court", 0),
            session = m.optString("session_id", sessionId).ifBlank { sessionId },
            manifest = mf,
        )
        /**
         * Requires venueId > 0 and non-blank date and matchupId; tournamentId may be empty here
         * and is checked only by the notify methods.
         */
        if (!ctx.valid()) return null
        /**
         * A manifest with no segments array still yields a valid context with an empty list, which
         * upload reports as "没有可上传的片".
         */
        val segs = m.optJSONArray("segments") ?: return ctx to emptyList()
        val items = (0 until segs.length()).mapNotNull { i ->
            val o = segs.optJSONObject(i) ?: return@mapNotNull null
            val fn = o.optString("file", "")
            if (fn.isBlank()) return@mapNotNull null
            val f = File(dir, fn)
            // A segment whose file is gone from disk is dropped silently; a missing seq falls back
            // to the array index, and the list is then sorted by seq, so manifest order does not
            // matter.
            if (!f.exists()) null else Item(f, o.optInt("seq", i), o.optBoolean("uploaded", false))
        }.sortedBy { it.seq }
        return ctx to items
    }

    data class Result(
        val total: Int, val ok: Int, val fails: List<Pair<String, String>>,
        val uploaded: List<Uploaded> = emptyList(),   // 上传成功且返回了路径的片
    ) {
        val failed get() = fails.size
        fun summary(): String = when {
            total == 0 -> "没有可上传的片"
            failed == 0 -> "本局 $total 片 · 全部上传成功"
            else -> "本局 $total 片 · 成功 $ok · 未传 $failed（已重试 3 次，可到视频列表重传）"
        }
    }

    private const val MAX_RETRY = 3

    /**
     * 上传传进来的片（通常是未上传的）。单片失败自动重试 3 次（间隔递增）。
     * onProgress(done, total)。
     */
    fun upload(
        ctx: UpContext, items: List<Item>, onlyFailed: Boolean = false,
        onProgress: (Int, Int) -> Unit,
    ): Result {
        // With onlyFailed=false, segments already marked uploaded are sent again; total and
        // progress count only target.
        val target = if (onlyFailed) items.filter { !it.uploaded } else items
        val fails = mutableListOf<Pair<String, String>>()
        val uploaded = mutableListOf<Uploaded>()
        var ok = 0; var done = 0
        for (item in target) {
            done++
            val meta = mapOf(
                "venue_id" to ctx.venueId.toString(), "date" to ctx.date,
                "matchup_id" to ctx.matchupId, "match_no" to ctx.matchNo.toString(),
                "court" to ctx.court.toString(), "session" to ctx.session,
                "seq" to (item.seq + 1).toString(),
            )
            var success = false; var lastErr = ""
            var path = ""
            for (attempt in 0 until MAX_RETRY) {
                val (r, err, p) = postOne(item.file, meta)
                if (r) { ok++; path = p; success = true; break }
                lastErr = err
                if (attempt < MAX_RETRY - 1) {
                    // Backoff grows linearly between attempts: sleeps 1 s after the first failure,
                    // 2 s after the second, and none after the third, so a failing segment costs
                    // at most 3 s of waiting plus three request timeouts.
                    runCatching { Thread.sleep((attempt + 1) * 1000L) }
                }
            }
            if (success) {
                // The manifest is updated only after a successful upload, so an interrupted run
                // leaves unfinished segments with uploaded=false, and onlyFailed=true picks them
                // up again.
                ctx.manifest?.let { mf -> Store.markSegmentUploaded(mf, item.seq) }
                // A success with a blank path still counts in ok but is left out of uploaded, so
                // notifySegments never receives an empty file_url.
                if (path.isNotBlank()) uploaded.add(Uploaded(item.file, item.seq, path))
            } else {
                fails.add(item.file.name to lastErr)
            }
            onProgress(done, target.size)
        }
        return Result(target.size, ok, fails, uploaded)
    }

    /** 把上传成功的路径登记给登记服务：file_url 直接填上传服返回的路径。 */
    fun notifySegments(
        tournamentId: String, matchupId: String, matchNo: Int, segs: List<Uploaded>,
    ): Pair<Boolean, String> {
        if (segs.isEmpty()) return false to "没有可登记的片"
        if (tournamentId.isBlank() || matchupId.isBlank()) return false to "缺少比赛信息，无法登记"
        for (i in segs.indices) {
            val s = segs[i]
            // is_last is 1 only for the final element of segs, so the caller must pass the whole
            // list in order; a partial call would mark its own last element as the end.
            val last = if (i == segs.size - 1) 1 else 0
            val form = mapOf(
                "match_id" to tournamentId,
                "matchup_id" to matchupId,
                "file_url" to s.path,
                "seq" to i.toString(),
                "cam" to "1",
                "round" to matchNo.toString(),
                "is_last" to last.toString(),
            )
            val (ok, err) = postForm("$refereeBase/referee/api/video/segment", form)
            // Stops at the first failed registration; earlier segments are already registered, and
            // a retry resends them from index 0.
            if (!ok) return false to "登记第 ${i + 1} 片失败：$err"
        }
        return true to "已通知后台处理（共 ${segs.size} 片）"
    }

    /** 上传该局 manifest.json 到上传服（id 用比赛 id 后七位 + matchup_id 后七位，下划线连接）。 */
    fun notifyPhoneJson(ctx: UpContext, manifest: File): Pair<Boolean, String> {
        if (!manifest.exists()) return false to "manifest 不存在"
        val tid = ctx.tournamentId
        val mid = ctx.matchupId
        if (tid.isBlank() || mid.isBlank()) return false to "缺少 tournamentId/matchupId"
        // takeLast keeps the whole string when it is shorter than 7 characters, e.g. "abc" plus
        // "1234567890" gives "abc_4567890.json".
        val tidTail = tid.takeLast(7)
        val midTail = mid.takeLast(7)
        val name = "${tidTail}_$midTail.json"
        // The millisecond timestamp only has to be unlikely to appear inside the body; the same
        // prefix is used in postOne.
        val boundary = "----reclite${System.currentTimeMillis()}"
        val conn = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = CONNECT_TIMEOUT; readTimeout = 30000
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        try {
            conn.outputStream.use { out ->
                writeField(boundary, out, "kind", "json")
                writeField(boundary, out, "venue_id", ctx.venueId.toString())
                writeField(boundary, out, "date", ctx.date)
                writeField(boundary, out, "matchup_id", mid)
                writeField(boundary, out, "match_no", ctx.matchNo.toString())
                writeField(boundary, out, "court", ctx.court.toString())
                writeField(boundary, out, "tournament_id", tid)
                writeText(out, "--$boundary\r\n")
                writeText(out, "Content-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n")
                writeText(out, "Content-Type: application/json\r\n\r\n")
                manifest.inputStream().use { it.copyTo(out) }
                writeText(out, "\r\n")
                writeText(out, "--$boundary--\r\n")
            }
            val code = conn.responseCode
            // 读响应失败时退回错误流，再失败则按空串处理
            val body = runCatching { readStream(conn.inputStream) }.getOrElse {
                runCatching { conn.errorStream?.let(::readStream) ?: "" }.getOrDefault("")
            }
            // Non-2xx responses include the raw body in the message; a 2xx body that is not JSON
            // is cut to 120 characters.
            if (code !in 200..299) return false to "json 上传 HTTP $code: $body"
            val obj = runCatching { org.json.JSONObject(body) }.getOrNull()
            return if (obj?.optBoolean("ok") == true) true to ""
            else false to "json 拒收: ${obj?.optString("error") ?: body.take(120)}"
        } catch (e: Exception) {
            return false to "json 上传异常: ${e.message ?: e::class.java.simpleName}"
        } finally { conn.disconnect() }
    }

    private fun writeField(boundary: String, out: OutputStream, name: String, value: String) {
        writeText(out, "--$boundary\r\n")
        writeText(out, "Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        writeText(out, value)
        writeText(out, "\r\n")
    }

    private fun writeText(out: OutputStream, s: String) { out.write(s.toByteArray(Charsets.UTF_8)) }

    private fun readStream(s: InputStream): String = s.bufferedReader().use { it.readText() }

    internal fun readResponse(conn: HttpURLConnection): String =
        try { readStream(conn.inputStream) }
        catch (e: Exception) { conn.errorStream?.let(::readStream) ?: "" }

    /** 返回 ok|err。登记服务成功返回 {"ok":true}。 */
    private fun postForm(url: String, form: Map<String, String>): Pair<Boolean, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = CONNECT_TIMEOUT; readTimeout = 30000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        return try {
            val body = form.entries.joinToString("&") {
                "${java.net.URLEncoder.encode(it.key, "UTF-8")}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val txt = readResponse(conn)
            // The status code is checked after the body is read, so the error stream is drained
            // before disconnect.
            if (code !in 200..299) return false to "HTTP $code"
            val obj = runCatching { org.json.JSONObject(txt) }.getOrNull()
            if (obj?.optBoolean("ok") == true) true to "" else false to (obj?.optString("error")?.takeIf { it.isNotBlank() } ?: "后台拒收")
        } catch (e: Exception) {
            false to (e.message ?: "登记异常")
        } finally { conn.disconnect() }
    }

    /** 返回 Triple(ok, error, path) */
    private fun postOne(file: File, form: Map<String, String>): Triple<Boolean, String, String> {
        val boundary = "----reclite${System.currentTimeMillis()}"
        val conn = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            // READ_TIMEOUT (180 s) is much longer than the 30 s used for JSON and form posts,
            // giving the server time to finish receiving a large mp4 before it responds.
            connectTimeout = CONNECT_TIMEOUT; readTimeout = READ_TIMEOUT
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        return try {
            conn.outputStream.use { out ->
                val crlf = "\r\n".toByteArray()
                for ((k, v) in form) {
                    out.write("--$boundary\r\n".toByteArray())
                    out.write("Content-Disposition: form-data; name=\"$k\"\r\n\r\n".toByteArray())
                    // Uses the platform default charset, unlike writeText, which always uses
                    // UTF-8; non-ASCII field values can encode differently on the two paths.
                    out.write(v.toByteArray()); out.write(crlf)
                }
                out.write("--$boundary\r\n".toByteArray())
                out.write("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n".toByteArray())
                out.write("Content-Type: video/mp4\r\n\r\n".toByteArray())
                file.inputStream().use { it.copyTo(out) }
                out.write(crlf); out.write("--$boundary--\r\n".toByteArray())
                out.flush()
            }

            val code = conn.responseCode
            // readResponse falls back to the error stream for 4xx/5xx responses; the result is
            // ignored there, since only the code is reported.
            val body = readResponse(conn)
            if (code in 200..299) {
                // {"ok":true,"path":"..."} 或 {"ok":false,"error":"..."}
                val obj = runCatching { org.json.JSONObject(body) }.getOrNull()
                if (obj?.optBoolean("ok") == true) {
                    val path = obj.optString("path", "").trim()
                    Triple(true, "", path)
                } else Triple(false, obj?.optString("error")?.takeIf { it.isNotBlank() } ?: "服务端拒收", "")
            } else Triple(false, "HTTP $code", "")
        } catch (e: Exception) {
            Triple(false, e.message ?: "上传异常", "")
        } finally { conn.disconnect() }
    }
}
