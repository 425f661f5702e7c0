/*
 * Runs GamePack against a local HTTP server that serves the files map, with nikola.pack pointing
 * at it. A sync reads manifest.json (names with sizes) and downloads into filesDir/gpack. It moves
 * GamePack.version by one when it wrote something, after which replaced art is drawn anew. Syncs
 * run off the calling thread, so tests wait on the syncing flag through idle().
 */
package com.telvenix.nikola

import android.graphics.BitmapFactory
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** GamePack against a pack host on 127.0.0.1, which the nikola.pack property points at. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PackTest {
    private val files = HashMap<String, ByteArray>()
    /**
     * A latch of 0 lets requests through at once; a test that sets a latch of 1 holds every
     * request until countDown.
     */
    private var gate = CountDownLatch(0)
    /**
     * Port 0 takes a free port. The handler answers with the bytes stored under the path minus its
     * leading slash, or with 404 and no body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            gate.await()
            val b = files[ex.requestURI.path.removePrefix("/")]
            if (b == null) ex.sendResponseHeaders(404, -1) else { ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.write(b) }
            ex.close()
        }
        start()
    }
    private val host = "http://127.0.0.1:${server.address.port}/"
    private val app = RuntimeEnvironment.getApplication()
    private val gpack = File(app.filesDir, "gpack")

    /**
     * The property is set before any Drive exists, so the sync the activity starts goes to this
     * host.
     */
    init { System.setProperty("nikola.pack", host); idle() }
    @After fun close() { server.stop(0); System.clearProperty("nikola.pack") }

    private fun idle() {
        val f = GamePack::class.java.getDeclaredField("syncing").apply { isAccessible = true }
        // Polls the static syncing flag every 50 ms and gives up after 200 polls, about 10 s.
        repeat(200) { if (!f.getBoolean(null)) return; Thread.sleep(50) }
    }
    /** Runs one sync to its end and says by how much it moved version. */
    private fun sync(): Int { val v = GamePack.version; GamePack.sync(app); Thread.sleep(50); idle(); return GamePack.version - v }
    private fun stub(n: String, x: Int, y: Int) = BitmapFactory.decodeFile("stubs/pack/game/$n.webp").getPixel(x, y)
    private fun manifest(vararg f: Pair<String, Int>) {
        // For example, manifest("game/a.webp" to 3) serves {"files": [{"n": "game/a.webp", "s":
        // 3}]}.
        files["manifest.json"] = f.joinToString(",", "{\"files\": [", "]}") { "{\"n\": \"${it.first}\", \"s\": ${it.second}}" }.toByteArray()
    }

    @Test
    fun theGameDrawsPackArtOnceTheSyncStartedByTheActivityBringsIt() {
        // The whole stubs/pack tree is served under its relative paths, and the gate holds the
        // sync that Drive's activity starts.
        File("stubs/pack").walk().filter { it.isFile }.forEach { files[it.relativeTo(File("stubs/pack")).path] = it.readBytes() }
        gate = CountDownLatch(1)
        val v = GamePack.version
        val d = Drive()
        d.run(32)                                      // Алый болид, c104: its cut-out is pack-only
        assertEquals(d.art("hero_c104", 5, 5), d.px(200f, 310f))
        // Releasing the gate lets that sync finish. The next frame then draws the cut-out it wrote
        // under gpack/game.
        gate.countDown(); idle()
        assertEquals(v + 1, GamePack.version)
        assertTrue(File(d.a.filesDir, "gpack/game/cut_c104.webp").exists())
        d.frames()
        assertEquals(stub("cut_c104", 200, 100), d.px(200f, 365f))   // below the photo frame, between its wheels
        d.v.fp = true; d.frames()
        assertEquals(stub("cockpit_k18", 10, 630), d.px(20f, 440f))
        d.close()
    }

    @Test
    fun artThatALaterSyncReplacesIsDrawnAnew() {
        val d = Drive(); idle()
        val old = d.a.assets.open("game/hero_c105.webp").use { it.readBytes() }
        // The asset bytes of hero_c105 are served under the cut_c104 name, listed with their own
        // size, so the first sync takes them.
        files["game/cut_c104.webp"] = old; manifest("game/cut_c104.webp" to old.size)
        assertEquals(1, sync())
        d.run(32)
        assertEquals(BitmapFactory.decodeByteArray(old, 0, old.size).getPixel(5, 5), d.px(200f, 365f))
        // The listed size must match the bytes served: a file that arrives shorter than listed is
        // skipped, and version would not move.
        files["game/cut_c104.webp"] = File("stubs/pack/game/cut_c104.webp").readBytes(); manifest("game/cut_c104.webp" to 378)
        assertEquals(1, sync()); d.frames()
        assertEquals(stub("cut_c104", 200, 100), d.px(200f, 365f))
        d.close()
    }

    @Test
    fun syncKeepsCurrentFilesAndSkipsShortOnesAndNamesOutsideThePack() {
        files["game/a.webp"] = byteArrayOf(1, 2, 3); files["game/b.webp"] = byteArrayOf(1, 2, 3); files["../x"] = byteArrayOf(1)
        manifest("game/a.webp" to 3)
        assertEquals(1, sync()); assertTrue(File(gpack, "game/a.webp").exists())
        // With the same manifest and the file already on disk, nothing is written and version
        // stays.
        assertEquals(0, sync())
        // b is listed at 5 bytes but served at 3, and ../x points outside gpack. Neither is
        // written, no .part file stays, and version does not move.
        manifest("game/a.webp" to 3, "game/b.webp" to 5, "../x" to 1)
        assertEquals(0, sync())
        assertFalse(File(gpack, "game/b.webp").exists()); assertFalse(File(gpack, "game/b.webp.part").exists())
        assertFalse(File(app.filesDir, "x").exists())
    }

    @Test
    fun bitmapReadsOnlyFilesInsideThePack() {
        // A valid image sits at filesDir/x, just outside gpack, yet bitmap() refuses the ../x
        // path; a name never synced also gives null.
        File(app.filesDir, "x").writeBytes(File("stubs/pack/game/cut_c104.webp").readBytes())
        assertNull(GamePack.bitmap(app, "../x"))
        assertNull(GamePack.bitmap(app, "game/cut_c105.webp"))
    }

    @Test
    fun aFailedHostEndsQuietlyAndALaterSyncRuns() {
        files["game/a.webp"] = byteArrayOf(1); manifest("game/a.webp" to 1)
        // Nothing in the test listens on port 1, so this sync fails without moving version and
        // must still clear syncing for the next one.
        System.setProperty("nikola.pack", "http://127.0.0.1:1/")
        assertEquals(0, sync())
        System.setProperty("nikola.pack", host)
        assertEquals(1, sync())
    }

    @Test
    fun packOnlyNamesCutsFromC104AndCockpitsFromK18() {
        val names = listOf("cut_c103", "cut_c104", "cut_c199", "cut_c200", "cockpit_k17", "cockpit_k18", "cockpit_k30", "cockpit_k31")
        // Both ranges are inclusive at each end: cut-outs c104 to c199 and cockpits k18 to k30.
        assertEquals(listOf(false, true, true, false, false, true, true, false), names.map { GamePack.packOnly("game/$it.webp") })
    }
}
