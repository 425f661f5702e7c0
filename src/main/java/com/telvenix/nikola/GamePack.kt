/*
 * Keeps downloaded art files under the app's files directory and decodes them into bitmaps on
 * request. sync reads a JSON manifest on a background thread and fetches each listed file whose
 * local size differs from the manifest size. Each download is written to a .part file and renamed
 * into place only when its byte count matches. version rises after any sync that added a file, and
 * bitmap returns null for files not yet present.
 */
package com.telvenix.nikola

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Downloads optional art files into internal storage and
 *  decodes them on demand. */
object GamePack {
    /** The pack host; the system property nikola.pack points a run at another one. */
    private const val BASE = "https://downloads.example/pack/"
    /**
     * Matches whole names such as game/cut_c104.webp through cut_c199 and game/cockpit_k18.webp
     * through cockpit_k30; packOnly reports whether a name is one of these.
     */
    private val only = Regex("game/(cut_c(10[4-9]|1[1-9]\\d)|cockpit_k(1[89]|2\\d|30))\\.webp")
    @Volatile var version = 0
    @Volatile private var syncing = false

    private fun dir(c: Context) = File(c.filesDir, "gpack")

    fun bitmap(c: Context, name: String): Bitmap? {
        val f = File(dir(c), name)
        if (!inside(dir(c), f) || !f.exists()) return null
        return try { BitmapFactory.decodeFile(f.path) } catch (e: Throwable) { null }
    }

    fun packOnly(name: String) = only.matches(name)

    fun sync(c: Context) {
        // The flag is cleared in finally, so a later call can retry after a failed sync.
        if (syncing) return; syncing = true
        val app = c.applicationContext
        Thread {
            try {
                val man = JSONObject(String(get("manifest.json")))
                val files = man.getJSONArray("files")
                var added = 0
                for (i in 0 until files.length()) {
                    val o = files.getJSONObject(i)
                    val n = o.getString("n"); val s = o.getLong("s")
                    val f = File(dir(app), n)
                    if (!inside(dir(app), f)) continue
                    // A file already on disk with the listed size is skipped, so repeated syncs
                    // download only files that are missing or have a different size.
                    if (f.exists() && f.length() == s) continue
                    f.parentFile?.mkdirs()
                    val tmp = File(f.path + ".part")
                    tmp.writeBytes(get(n))
                    if (tmp.length() == s) { tmp.renameTo(f); added++ } else tmp.delete()
                }
                if (added > 0) version++
            } catch (e: Exception) { } finally { syncing = false }
        }.start()
    }

    private fun inside(base: File, f: File): Boolean {
        val b = base.canonicalFile.path + File.separator
        return f.canonicalFile.path.startsWith(b)
    }

    private fun get(path: String): ByteArray {
        val conn = (URL(System.getProperty("nikola.pack", BASE) + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 15000
        }
        return conn.inputStream.use { it.readBytes() }
    }
}
