package com.zalsanix.reclite

import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.util.Locale

/**
 * 视频浏览：列出视频目录下的 mp4，支持点击播放、分享/导出、多选删除，以及未上传视频的重传。
 *
 * 分享：使用 SEND / SEND_MULTIPLE + FileProvider(content://)，接收方拿到的是可读授权 Uri。
 */
class VideoListActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private lateinit var emptyView: TextView
    private lateinit var countView: TextView
    private lateinit var btnAll: Button
    private lateinit var btnDel: Button
    private lateinit var btnShare: Button

    private val items = ArrayList<File>()
    private val selected = HashSet<String>()   // 勾选的视频 path
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)

        listView = findViewById(R.id.list)
        emptyView = findViewById(R.id.empty)
        countView = findViewById(R.id.tv_count)
        btnAll = findViewById(R.id.btn_all)
        btnDel = findViewById(R.id.btn_del)
        btnShare = findViewById(R.id.btn_share)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        btnAll.setOnClickListener { toggleSelectAll() }
        btnDel.setOnClickListener { confirmDeleteSelected() }
        btnShare.setOnClickListener { shareSelected() }
        listView.setOnItemClickListener { _, _, pos, _ -> play(items[pos]) }
        listView.setOnItemLongClickListener { _, view, pos, _ -> showMenu(view, items[pos]); true }
        listView.adapter = adapter

        load()
    }

    override fun onResume() {
        // Reloading here picks up files deleted or uploaded while the player or share target was
        // in front.
        super.onResume()  // 返回时刷新列表
        load()
    }

    private val uploadStatus = HashMap<String, Boolean>()  // 视频 path -> 是否已上传

    private fun load() {
        items.clear()
        uploadStatus.clear()
        val root = Store.videoRoot(this)
        if (root.exists()) {
            // Recurses into subdirectories; newest-first relies on file names sorting by time, and
            // ties keep walk order.
            root.walkTopDown()
                .filter { it.isFile && it.extension.equals("mp4", true) }
                .sortedByDescending { it.name }
                .toCollection(items)
        }
        // 读每个视频所在目录的上传状态
        val dirs = items.mapNotNull { it.parentFile }.distinct()
        for (d in dirs) {
            for ((name, ok) in Store.uploadStatusOf(d)) {
                // Status is keyed by absolute path so it matches items' keys; files absent from a
                // directory's status map stay null and show no upload badge.
                uploadStatus[File(d, name).absolutePath] = ok
            }
        }
        // Drops selections whose file vanished since the last load (deleted here or elsewhere), so
        // selected only ever holds paths present in items and counts stay in step.
        selected.retainAll(items.map { it.absolutePath }.toSet())
        val empty = items.isEmpty()
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
        listView.visibility = if (empty) View.GONE else View.VISIBLE
        adapter.notifyDataSetChanged()
        updateSelBar()
    }

    /** 当前勾选的视频文件。 */
    private fun selectedFiles(): List<File> =
        items.filter { selected.contains(it.absolutePath) }

    /** 全选 / 取消全选。 */
    private fun toggleSelectAll() {
        // When everything is already selected this clears; any partial selection, including none,
        // selects all. With zero items both sizes are 0, so it clears an empty set.
        if (selected.size == items.size) selected.clear()
        else for (f in items) selected.add(f.absolutePath)
        adapter.notifyDataSetChanged()
        updateSelBar()
    }

    /** 刷新底部操作条：计数、按钮可用状态与大小。 */
    private fun updateSelBar() {
        val n = selected.size
        if (n == 0) {
            countView.text = "${items.size} 个文件"
            btnAll.text = "全选"
            btnDel.isEnabled = false; btnShare.isEnabled = false
            btnShare.text = "分享选中"
        } else {
            // Float division keeps fractions; %.0f rounds, so 1.6 MB total shows as "2 MB".
            val mb = selectedFiles().sumOf { it.length() } / 1024f / 1024f
            countView.text = String.format(Locale.US, "已选 %d 个 · %.0f MB", n, mb)
            btnAll.text = "取消全选"
            btnDel.isEnabled = true; btnShare.isEnabled = true
            btnShare.text = "分享 $n 个"
        }
    }

    /** 删除确认：显示数量+大小，防误删。 */
    private fun confirmDeleteSelected(files: List<File> = selectedFiles()) {
        if (files.isEmpty()) return
        val mb = files.sumOf { it.length() } / 1024f / 1024f
        AlertDialog.Builder(this)
            .setTitle("删除选中的视频？")
            .setMessage("将删除 ${files.size} 个文件，共 ${String.format(Locale.US, "%.0f", mb)} MB。\n删除后无法恢复，确认要删吗？")
            .setPositiveButton("删除") { _, _ -> doDelete(files) }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 真正删除并刷新，失败给原因。 */
    private fun doDelete(files: List<File>) {
        var ok = 0; var fail = 0
        for (f in files) {
            // delete() returning false or throwing counts as a failure; failed files stay selected
            // so they can be retried.
            val r = runCatching { f.delete() }.getOrDefault(false)
            if (r) { ok++; selected.remove(f.absolutePath) } else fail++
        }
        if (fail > 0) {
            Toast.makeText(this, "已删 $ok 个，$fail 个删除失败（可能正被占用）",
                Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, "已删除 $ok 个", Toast.LENGTH_SHORT).show()
        }
        // Reload after deleting so the list, sizes and selection bar match the disk.
        load()
    }

    private fun uriFor(f: File): Uri = FileProvider.getUriForFile(
        this, "com.zalsanix.reclite.fileprovider", f)

    /** 系统播放器打开。 */
    private fun play(f: File) {
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uriFor(f), "video/mp4")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivitySafe(i, "没有能播放视频的 App")
    }

    /** 单个：原生分享面板。多个：合并发出（SEND_MULTIPLE）。 */
    private fun share(files: List<File>) {
        if (files.isEmpty()) return
        val uris = ArrayList(files.map { uriFor(it) })
        if (uris.size == 1) {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uris[0])
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // ClipData carries the read grant for the single Uri; EXTRA_STREAM alone does not
                // receive it.
                clipData = ClipData.newRawUri("video", uris[0])
            }
            startActivitySafe(Intent.createChooser(send, "导出 / 分享视频"), "没有可分享的目标")
        } else {
            val send = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "video/mp4"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // ClipData 授权：接收方才能读这些 content://
                clipData = ClipData.newRawUri("videos", uris[0]).apply {
                    for (i in 1 until uris.size) addItem(ClipData.Item(uris[i]))
                }
            }
            startActivitySafe(
                Intent.createChooser(send, "分享 ${uris.size} 个视频"), "没有可分享的目标"
            )
        }
    }

    /** 批量分享入口：先估算大小，给出轻提示。 */
    private fun shareSelected() {
        val files = selectedFiles()
        if (files.isEmpty()) return
        // Integer division truncates: 1,073,741,823 bytes gives 1023 MB and no batch warning until
        // the total reaches 1025 MB.
        val totalMb = files.sumOf { it.length() } / 1024 / 1024
        // The per-file 200 MB warning wins over the total-size warning; only one toast is shown,
        // and sharing proceeds either way.
        val single = files.any { it.length() > 200L * 1024 * 1024 }
        if (single) {
            Toast.makeText(this, "有单片超过 200MB，微信可能拒收，建议先改小单片再录",
                Toast.LENGTH_LONG).show()
        } else if (totalMb > 1024) {
            Toast.makeText(this, "共 ${totalMb}MB，建议分批分享", Toast.LENGTH_LONG).show()
        }
        share(files)
    }

    private fun showMenu(anchor: View, f: File) {
        val pm = PopupMenu(this, anchor)
        pm.menu.add("播放").setOnMenuItemClickListener { play(f); true }
        pm.menu.add("分享 / 导出").setOnMenuItemClickListener { share(listOf(f)); true }
        // The long-press menu deletes only this file, regardless of the checkbox selection.
        pm.menu.add("删除").setOnMenuItemClickListener { confirmDeleteSelected(listOf(f)); true }
        pm.show()
    }

    /**
     * ActivityNotFoundException and a rejected Uri grant both end here as a toast instead of a
     * crash.
     */
    private fun startActivitySafe(i: Intent, fallback: String) {
        try {
            startActivity(i)
        } catch (ex: Exception) {
            Toast.makeText(this, fallback, Toast.LENGTH_SHORT).show()
        }
    }

    /** 重传相关的提示。 */
    private fun reuploadTip(msg: String, long: Boolean = false) =
        Toast.makeText(this, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

    /** 重试上传单个失败的视频。 */
    private fun reupload(f: File) {
        val dir = f.parentFile ?: return
        val sid = Store.sessionIdOf(dir, f.name)
        if (sid == null) { reuploadTip("找不到这一场的清单，无法上传"); return }
        // The first element of the pair is what upload() is called with; the second is the list of
        // items, matched to this file by name.
        val info = Uploader.collectFromManifest(dir, sid)
        if (info == null) { reuploadTip("缺少球馆或比赛信息，无法上传"); return }
        val item = info.second.firstOrNull { it.file.name == f.name }
        if (item == null) { reuploadTip("清单里没有这一片"); return }
        reuploadTip("开始重传 ${f.name}")
        Thread {
            // Runs off the main thread because the upload blocks; progress is ignored and the
            // result is posted back to the main thread.
            val r = Uploader.upload(info.first, listOf(item)) { _, _ -> }
            mainHandler.post {
                // Only a full success reloads, so the row changes to "已上传"; on failure the first
                // failure's message is shown.
                if (r.failed == 0) {
                    reuploadTip("重传成功")
                    load()
                } else {
                    val detail = r.fails.firstOrNull()?.second ?: "未知原因"
                    reuploadTip("重传失败：$detail", true)
                }
            }
        }.start()
    }

    /**
     * Posts the upload result back to the UI thread; it is initialised on construction, before any
     * upload thread can use it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private inner class Adapter : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        // Position works as the id because the whole list is rebuilt on every load.
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: LayoutInflater.from(this@VideoListActivity)
                .inflate(R.layout.item_video, parent, false)
            val file = items[position]
            val key = file.absolutePath
            val cb = v.findViewById<CheckBox>(R.id.cb_sel)
            // Clear the listener before setting isChecked: a recycled row still holds the previous
            // file's listener, so setting the state would add or remove the wrong path in
            // selected.
            cb.setOnCheckedChangeListener(null)            // 防复用串扰
            cb.isChecked = selected.contains(key)
            // The listener captures this row's key; updateSelBar runs on every toggle so the count
            // and buttons follow the checkboxes without a full load().
            cb.setOnCheckedChangeListener { _, on ->
                if (on) selected.add(key) else selected.remove(key)
                updateSelBar()
            }
            v.findViewById<TextView>(R.id.tv_name).text = file.name
            val mb = file.length() / 1024f / 1024f
            v.findViewById<TextView>(R.id.tv_meta).text = String.format(Locale.US, "%.1f MB", mb)
            val tvUpload = v.findViewById<TextView>(R.id.tv_upload)
            val btnReup = v.findViewById<Button>(R.id.btn_reup)
            when (uploadStatus[key]) {
                true -> {
                    tvUpload.visibility = View.VISIBLE
                    tvUpload.text = "已上传"
                    tvUpload.setTextColor(0xFF9FE1CB.toInt())
                    btnReup.visibility = View.GONE
                }
                false -> {
                    tvUpload.visibility = View.VISIBLE
                    tvUpload.text = "未上传"
                    tvUpload.setTextColor(0xFFE0B050.toInt())
                    btnReup.visibility = View.VISIBLE
                    // Set the click listener on each bind so a recycled row retries its current
                    // file.
                    btnReup.setOnClickListener { reupload(file) }
                }
                null -> {
                    tvUpload.visibility = View.GONE
                    btnReup.visibility = View.GONE
                }
            }
            return v
        }
    }
}
