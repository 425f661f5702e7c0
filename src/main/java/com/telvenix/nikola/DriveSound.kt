package com.telvenix.nikola

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.random.Random

/** Synthesised engine sound: a tone plus filtered noise whose pitch/loudness
 *  follow speed, streamed to an AudioTrack. No sample assets needed. */
class DriveSound {
    /**
     * Read by the audio thread every 512-sample frame. Nothing clamps it, and pitch target is 520
     * * load + 260, so speed 0 gives 260 and speed 1 gives 780.
     */
    @Volatile var speed = 0f
    /**
     * When false, the loop keeps running but its fade level falls to silence, so there is no click.
     */
    @Volatile var active = false
    // Short low thud mixed with noise, decaying over time.
    @Volatile private var thump = 0f
    fun bump() { thump = 1f }
    // Bright two-tone chime.
    @Volatile private var ding = 0f
    fun ding() { ding = 1f }
    // Environment selector: 0 gets a louder hiss; 1, 3, 4 and 5 get occasional whistles.
    @Volatile var env = 0
    @Volatile private var run = false
    @Volatile private var thread: Thread? = null

    fun start() {
        // A second start() while running is ignored. The loop clears run on exit, so start() works
        // again after a failure. A loop still in its write when stop() and start() came ends, as
        // its thread is no longer `thread`, and leaves run to the new loop.
        if (run) return; run = true
        thread = Thread { loop() }.apply { isDaemon = true }; thread?.start()
    }
    /**
     * The loop only sees this after its current blocking write, then stops and releases the track.
     */
    fun stop() { run = false; thread = null }

    private fun loop() {
        val sr = 22050
        val minBuf = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(minBuf, 2048)).setTransferMode(AudioTrack.MODE_STREAM).build()
        } catch (e: Exception) { run = false; return }

        val frame = 512
        val buf = ShortArray(frame)
        // If play fails, the loop never runs and the track is released below.
        try { track.play() } catch (e: Exception) { run = false }

        var ph = 0.0; var swellPh = 0.0; var overPh = 0.0; var thumpPh = 0.0; var dingN = 0
        var n = 0f; var hiss = 0f; var fade = 0f
        // Engine pitch is smoothed towards its target.
        var pitch = 140f; var load = 0f
        var whistleHz = 3000f; var whistleLeft = 0; var whistleN = 0   // whistle state
        while (run && thread === Thread.currentThread()) {
            val sp = if (active) speed else 0f
            val target = if (active) 1f else 0f
            for (i in 0 until frame) {
                // Smoothing runs every 64 samples, 8 times per frame, so the 0.06 and 0.05 rates
                // are per 64 samples, not per sample.
                if (i % 64 == 0) {
                    load += (sp - load) * 0.06f            // throttle bite
                    fade += (target - fade) * 0.05f
                    pitch += (520f * load + 260f - pitch) * 0.05f
                }
                val white = Random.nextFloat() * 2f - 1f
                // Phase steps by 2π·pitch/sr per sample, so pitch is in cycles per second.
                ph += pitch * 2 * Math.PI / sr
                overPh += 2.01f * pitch * 2 * Math.PI / sr
                val tone = (Math.sin(ph) * 0.6 + Math.sin(overPh) * 0.12).toFloat() * (0.045f * load + 0.035f)
                // One-pole low-pass of white noise. Its coefficient goes from 0.03 at load 0 to
                // 0.13 at load 1, so the rumble brightens with speed.
                n += (white - n) * (0.1f * load + 0.03f)
                val noise = (load + 0.4f) * n * 1.5f
                // Phase step π/2 per second gives a 0.25 Hz swell, one cycle every 4 s, on the
                // hiss.
                swellPh += Math.PI / 2 / sr
                hiss += (white - hiss) * 0.015f
                val level = if (env == 0) 0.4f else 0.2f
                var mix = tone + noise * 0.8f +
                        2.2f * hiss * (level * (Math.sin(swellPh).toFloat() * 0.45f + 0.55f) * (0.6f * load + 0.4f))
                // Occasional short whistle that rises and falls in volume.
                if (env == 3 || env == 1 || env == 5 || env == 4) {
                    if (whistleLeft > 0) {
                        whistleLeft--; whistleN++
                        val t = whistleN.toDouble()
                        // Half a sine over sr/12 samples, so the whistle fades in and out with no
                        // click at either end.
                        val whistleVol = Math.sin(Math.PI * t / (sr / 12.0)).toFloat()
                        mix += Math.sin((whistleHz + whistleN * 0.35f) * 2 * Math.PI * t / sr).toFloat() * 0.07f * whistleVol * whistleVol
                    } else if (Random.nextInt(66150) == 0) { whistleHz = Random.nextFloat() * 1800f + 2600f; whistleLeft = 1837; whistleN = 0 }
                }
                // Thump: low tone + noise burst, decays fast.
                if (thump > 0.001f) {
                    thumpPh += 439.822971502571 / sr
                    mix += (Math.sin(thumpPh).toFloat() * 0.8f + white * 0.5f) * thump
                    // From 1, 0.9992 per sample falls below 0.002 after about 7770 samples, about
                    // 0.35 s, and is then zeroed.
                    thump *= 0.9992f
                    if (thump < 0.002f) thump = 0f
                }
                if (ding > 0.001f) {   // two-tone chime with a gentle tail
                    // 0.9996 per sample falls below 0.001 after about 17300 samples, about 0.8 s.
                    ding *= 0.9996f
                    dingN++
                    mix += (Math.sin(dingN * 8281.238234862694 / sr).toFloat() +
                            Math.sin((dingN + 400) * 11058.406140636072 / sr).toFloat()) *
                            0.12f * ding
                }
                // The clamp to ±0.95 keeps peaks at 31128, inside 16-bit range, so the toShort
                // never wraps.
                buf[i] = ((mix * fade * 0.8f).coerceIn(-0.95f, 0.95f) * 32767f).toInt().toShort()
            }
            try { track.write(buf, 0, frame) } catch (e: Exception) { break }
        }
        try { track.stop(); track.release() } catch (e: Exception) { }
        if (thread === Thread.currentThread()) run = false
    }
}
