/*
 * Runs a driving game inside one custom View, with a selection menu and two play modes: a
 * side-scrolling view and a first-person cockpit view. onDraw is the frame loop. It clamps the
 * frame delta, then either draws the menu or advances the world through step (which hands off to
 * stepFp when fp is set), draws the chosen scene and HUD, and re-posts itself while running is
 * true. Touches and the public input fields (dir, dirY, gas, brk, trig) are only stored; the step
 * functions read them on the next frame. Both modes share dist, score, hearts, lives, invuln, bump
 * and spawnIn, which reset() clears before each run. Bitmaps load lazily from assets, some through
 * GamePack, into one map keyed by a prefix per asset kind.
 */
package com.telvenix.nikola

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * Only a Context constructor exists, so the view has to be created in code rather than inflated
 * from a layout. The lint suppression covers the missing attribute-set constructors.
 */
@SuppressLint("ViewConstructor")
internal class MarsView(ctx: Context) : View(ctx) {
    /**
     * Receives ding() on heart pickups and bump() on hits from both step functions. onDraw also
     * sets its active, speed and env every frame.
     */
    val sfx = DriveSound()

    /**
     * Shared cache for every loaded bitmap. Keys carry a prefix (bg_, cut_, cock_, cw_, wc_,
     * fpbg_) so hero ids and other names cannot collide.
     */
    private val bmp = HashMap<String, Bitmap?>()
    /** The GamePack.version that bmp was filled under; onDraw drops bmp when a sync has added art. */
    private var packVersion = GamePack.version
    /**
     * Any exception while opening or decoding yields null. Callers treat null as "no photo" and
     * fall back to another drawing path.
     */
    private fun bitmapOf(id: String): Bitmap? = bmp.getOrPut(id) {
        try { context.assets.open("game/hero_$id.webp").use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
    }
    private fun bgOf(id: String): Bitmap? = bmp.getOrPut("bg_$id") {
        try { context.assets.open("game/bg_$id.webp").use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
    }
    /**
     * Tiles the background across the view at full view height and scrolls it at half of dist for
     * parallax. Every odd tile is mirrored so neighbouring edges match. Example: a 2:1 bitmap with
     * h=500 gives tileW=1000; at dist=2600, off=1300, so i starts at 1 and x at -300. A mirrored
     * tile covers -300..700, then a normal tile starts at 700.
     */
    private fun drawBg(c: Canvas, b: Bitmap, w: Float, h: Float) {
        val ar = b.width.toFloat() / b.height
        val tileW = h * ar
        val off = dist * 0.5f
        // i counts the tiles already scrolled past, so the mirror parity stays attached to the
        // same world tile as the strip moves, and no seam appears when x wraps.
        var i = (off / tileW).toInt()
        var x = -(off % tileW)
        val src = Rect(0, 0, b.width, b.height)
        while (x < w) {
            if (i % 2 != 0) {
                // Translating to the tile's right edge and then flipping x makes a draw into
                // 0..tileW land on x..x+tileW, mirrored.
                val t = c.save()
                c.translate(x + tileW, 0f); c.scale(-1f, 1f)
                c.drawBitmap(b, src, RectF(0f, 0f, tileW, h), null)
                c.restoreToCount(t)
            } else {
                c.drawBitmap(b, src, RectF(x, 0f, x + tileW, h), null)
            }
            x += tileW; i++
        }
    }

    /**
     * One wheel sprite shared by every cut-out hero. hero() rotates it per wheel.
     */
    private fun wheelBmp(): Bitmap? = bmp.getOrPut("wheel") {
        try { context.assets.open("game/wheel.webp").use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
    }
    /**
     * GamePack.bitmap is tried first. The plain assets folder is read only when
     * GamePack.packOnly(p) is false; otherwise a pack miss yields null.
     */
    private fun cutOf(id: String): Bitmap? = bmp.getOrPut("cut_$id") {
        val p = "game/cut_$id.webp"
        GamePack.bitmap(context, p) ?: if (!GamePack.packOnly(p)) {
            try { context.assets.open(p).use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
        } else null
    }
    /**
     * Per cut-out hero id, two triples (rear and front wheel), read in hero() as: centre x as a
     * fraction of the drawn body width, centre y as a fraction of the drawn body height, and
     * radius as a fraction of the body width. The first radius also sets the body's scale.
     */
    private val WHEELS = mapOf(
        "c69" to floatArrayOf(0.212f,0.803f,0.090f, 0.776f,0.803f,0.090f),
        "c70" to floatArrayOf(0.135f,0.817f,0.089f, 0.582f,0.817f,0.089f),
        "c71" to floatArrayOf(0.243f,0.839f,0.095f, 0.693f,0.839f,0.095f),
        "c72" to floatArrayOf(0.164f,0.780f,0.113f, 0.764f,0.780f,0.113f),
        "c73" to floatArrayOf(0.214f,0.782f,0.095f, 0.808f,0.782f,0.095f),
        "c74" to floatArrayOf(0.214f,0.804f,0.095f, 0.793f,0.804f,0.095f),
        "c75" to floatArrayOf(0.199f,0.781f,0.095f, 0.818f,0.781f,0.095f),
        "c76" to floatArrayOf(0.265f,0.801f,0.102f, 0.801f,0.801f,0.102f),
        "c77" to floatArrayOf(0.190f,0.722f,0.095f, 0.780f,0.722f,0.095f),
        "c78" to floatArrayOf(0.190f,0.770f,0.095f, 0.779f,0.770f,0.095f),
        "c79" to floatArrayOf(0.211f,0.807f,0.095f, 0.814f,0.807f,0.095f),
        "c84" to floatArrayOf(0.178f,0.847f,0.091f, 0.740f,0.847f,0.091f),
        "c85" to floatArrayOf(0.173f,0.793f,0.097f, 0.764f,0.793f,0.097f),
        "c86" to floatArrayOf(0.183f,0.811f,0.096f, 0.730f,0.811f,0.096f),
        "c87" to floatArrayOf(0.220f,0.832f,0.100f, 0.744f,0.832f,0.100f),
        "c88" to floatArrayOf(0.144f,0.836f,0.090f, 0.739f,0.836f,0.090f),
        "c89" to floatArrayOf(0.214f,0.836f,0.101f, 0.727f,0.836f,0.101f),
        "c90" to floatArrayOf(0.275f,0.814f,0.087f, 0.863f,0.814f,0.087f),
        "c91" to floatArrayOf(0.190f,0.806f,0.103f, 0.762f,0.806f,0.103f),
        "c92" to floatArrayOf(0.178f,0.793f,0.086f, 0.703f,0.793f,0.086f),
        "c93" to floatArrayOf(0.190f,0.820f,0.092f, 0.785f,0.820f,0.092f),
        "c94" to floatArrayOf(0.190f,0.831f,0.095f, 0.780f,0.831f,0.095f),
        "c95" to floatArrayOf(0.210f,0.700f,0.104f, 0.748f,0.700f,0.104f),
        "c96" to floatArrayOf(0.168f,0.793f,0.095f, 0.820f,0.793f,0.095f),
        "c97" to floatArrayOf(0.159f,0.801f,0.090f, 0.746f,0.801f,0.090f),
        "c98" to floatArrayOf(0.202f,0.748f,0.095f, 0.798f,0.748f,0.095f),
        "c99" to floatArrayOf(0.197f,0.723f,0.110f, 0.784f,0.723f,0.110f),
        "c100" to floatArrayOf(0.197f,0.753f,0.100f, 0.775f,0.753f,0.100f),
        "c101" to floatArrayOf(0.159f,0.814f,0.100f, 0.754f,0.814f,0.100f),
        "c102" to floatArrayOf(0.168f,0.793f,0.106f, 0.791f,0.793f,0.106f),
        "c103" to floatArrayOf(0.181f,0.783f,0.086f, 0.780f,0.788f,0.086f)
    )

    /**
     * brk lowers cockpit speed. fp chooses the cockpit view over the side view. While menu is
     * true, touches go only to the menu hit boxes.
     */
    var brk = false
    var fp = false
    var menu = true
    /**
     * heroI indexes heroes and levelI indexes levels. Choosing a hero also sets levelI to that
     * hero's default level.
     */
    private var heroI = 0
    private var levelI = 0
    /**
     * When false, onDraw neither steps the world nor re-posts itself, so the picture stays frozen
     * until something else invalidates the view.
     */
    var running = true
    /**
     * -1 means no finger is down. Both step functions test >= 0 to choose between finger control
     * and stick control.
     */
    private var touchX = -1f
    private var touchY = -1f
    /**
     * Rebuilt on every menu frame in drawing order. onTouchEvent takes the first rectangle
     * containing the tap. Values are a hero index, 100 plus a level index, or 996–999 for the
     * buttons.
     */
    private val hit = ArrayList<Pair<RectF, Int>>()
    /**
     * Set at construction, so a long delay before the first frame is absorbed by the 0.05 s clamp
     * in onDraw.
     */
    private var lastT = System.nanoTime()
    /**
     * 0 acts as "not placed yet": step puts the car at 25% of the width, and carY at the middle of
     * the road band, on the first frame that has a real width.
     */
    private var carX = 0f
    private var carY = 0f
    /**
     * Normalised speed (0..1.2) passed to sfx.speed each frame.
     */
    private var curSp = 0f
    /**
     * Nose tilt in degrees, applied as a canvas rotation around the car in drawSide.
     */
    private var pitch = 0f
    /**
     * Edge detection at the 0.6 threshold makes a held stick step the menu only once. Example:
     * field 0.2 and v 0.8 calls menuHero(1); the next v 0.9 sees field 0.8 and does nothing.
     */
    var dir: Float = 0f
        set(v) {
            // в меню стик влево/вправо листает героев
            if (menu) { if (v > 0.6f && field <= 0.6f) menuHero(1); if (v < -0.6f && field >= -0.6f) menuHero(-1) }
            field = v
        }
    /**
     * Vertical stick. In the side view it moves carY; in the cockpit it changes speed through 1 -
     * dirY*0.5, so a negative value speeds up.
     */
    var dirY = 0f
    var gas = false; var trig = 0f
    /**
     * Seconds of hit shake left. It is set to 0.4 on a hit and counts down to 0.
     */
    private var bump = 0f
    /**
     * Grows on every step, even after game over, so the blink and shake phases keep advancing.
     */
    private var time = 0f
    /**
     * Recomputed each step as dist/40 plus 25 per collected heart.
     */
    private var score = 0
    private var hearts = 0
    /**
     * Distance driven, in pixels. It drives scrolling, wheel spin, road curvature, stripe phase
     * and the speed ramp.
     */
    private var dist = 0f
    /**
     * Seconds until the next spawn. Each spawn sets a new random delay.
     */
    private var spawnIn = 1f
    /**
     * Survives reset(), so the record lasts as long as this view instance.
     */
    private var best = 0

    /**
     * Side-view obstacle or heart. x is its screen position and slides left each step; y is the
     * ground line inside the road band. drawFp also builds temporary Items holding projected
     * screen coordinates.
     */
    private class Item(var x: Float, val kind: Int, val y: Float)  // 0=камень, 1=сердце, 2=валун, 3=конус
    private val items = ArrayList<Item>()
    /**
     * Shared by every draw function. Each sets its own colour and style first, and those that set
     * a shader or stroke style restore them afterwards.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val rect = RectF()

    /**
     * The last argument is the decor variant that decor() switches on. List positions must match
     * the keys of bgIds and fpVariants and the level values given to heroes.
     */
    private val levels = listOf(
        Level("Марс", 0xFFFFC496.toInt(), 0xFFE27856.toInt(), 0xFFC46246.toInt(), 0xFFAA5038.toInt(), 0xFF96422E.toInt(), 0xFF6e3628.toInt(), 0xFFFFEECD.toInt(), 0),
        Level("Япония", 0xFFC8DCFF.toInt(), 0xFFFFCDDC.toInt(), 0xFF785A6E.toInt(), 0xFF605864.toInt(), 0xFF4C4652.toInt(), 0xFF46424C.toInt(), 0xFFFFFAEB.toInt(), 1),
        Level("Табор", 0xFFFFAA5A.toInt(), 0xFF964646.toInt(), 0xFF5A323C.toInt(), 0xFF785032.toInt(), 0xFF624028.toInt(), 0xFF462E1E.toInt(), 0xFFFFDC8C.toInt(), 2),
        Level("Сказочный лес", 0xFF141E50.toInt(), 0xFF285A78.toInt(), 0xFF0E282C.toInt(), 0xFF263E28.toInt(), 0xFF1C3020.toInt(), 0xFF3C463C.toInt(), 0xFFE6F0FF.toInt(), 3),
        Level("Мексика", 0xFF78C8FF.toInt(), 0xFFFFE6A0.toInt(), 0xFFE6825A.toInt(), 0xFFD6AA64.toInt(), 0xFFBE9250.toInt(), 0xFF785A3C.toInt(), 0xFFFFF5BE.toInt(), 4),
        Level("Шотландия", 0xFFBECDD7.toInt(), 0xFFEBE1BE.toInt(), 0xFF5A825A.toInt(), 0xFF506E46.toInt(), 0xFF405C38.toInt(), 0xFF787878.toInt(), 0xFFFFF0C8.toInt(), 5),
        Level("Персия", 0xFFFFB060.toInt(), 0xFF783C6E.toInt(), 0xFFB07850.toInt(), 0xFFBE9664.toInt(), 0xFFA0784C.toInt(), 0xFF785638.toInt(), 0xFFFFE096.toInt(), 6)
    )
    /**
     * Level 0 has no entry, so its side view always uses the procedural sky, decor and ground.
     */
    private val bgIds = mapOf(1 to "japan", 2 to "tabor", 3 to "forest", 4 to "mexico", 5 to "scotland", 6 to "persia")
    /**
     * Entries are id, display name and default level index. The id picks WHEELS and
     * heroCockpitKeys entries and the hero_, cut_ asset names; "classic" is always drawn by car().
     */
    private val heroes = listOf(
        Hero("classic", "Никола", 0),
        Hero("c69", "Фараон", 6),
        Hero("c70", "Жрец Нила", 6),
        Hero("c71", "Гондольер", 4),
        Hero("c72", "Богатырь", 5),
        Hero("c73", "Цыганский барон", 6),
        Hero("c74", "Кардинал", 5),
        Hero("c75", "Шейх", 6),
        Hero("c76", "Верблюжонок", 6),
        Hero("c77", "Бразилец", 4),
        Hero("c78", "Космонавт", 0),
        Hero("c79", "Чёрный король", 2),
        Hero("c84", "Всадник", 1),
        Hero("c85", "Цезарь", 5),
        Hero("c86", "Джентльмен", 5),
        Hero("c87", "Лучник", 1),
        Hero("c88", "Самурай-2", 1),
        Hero("c89", "Ковбой", 4),
        Hero("c90", "Тюльпан", 5),
        Hero("c91", "Олень", 3),
        Hero("c92", "Сибиряк", 3),
        Hero("c93", "Индеец", 4),
        Hero("c94", "Самурай-3", 1),
        Hero("c95", "Дракон", 1),
        Hero("c96", "Шотландец", 5),
        Hero("c97", "Дракон-2", 1),
        Hero("c98", "Белый Никола", 0),
        Hero("c99", "Белый-2", 0),
        Hero("c100", "Белый-3", 0),
        Hero("c101", "Кореец", 1),
        Hero("c102", "Сафари", 6),
        Hero("c103", "Профессор", 5),
        Hero("c104", "Алый болид", 0),
        Hero("c105", "Розовая стрела", 1),
        Hero("c106", "Фуксия", 1),
        Hero("c107", "Голубая молния", 5),
        Hero("c108", "Серебряный болид", 5),
        Hero("c109", "Чёрное золото", 6),
        Hero("c110", "Изумрудный болид", 3),
        Hero("c111", "Синий болид", 2),
        Hero("c112", "Синий-2", 2),
        Hero("c113", "Апельсин", 4),
        Hero("c114", "Круизёр", 4),
        Hero("c115", "Кросс", 3),
        Hero("c116", "Нейкед", 4),
        Hero("c117", "Белый трицикл", 6),
        Hero("c118", "Чёрный чоппер", 2),
        Hero("c119", "Турист", 5),
        Hero("c120", "Турист-2", 5),
        Hero("c121", "Коляска", 6),
        Hero("c122", "Оранжевый чоппер", 4),
        Hero("c123", "Коляска-2", 2),
        Hero("c124", "Красный спорт", 0),
        Hero("c125", "Синее купе", 5),
        Hero("c126", "Чёрное золото-2", 2),
        Hero("c127", "Синий жеребец", 1),
        Hero("c128", "Медный", 4),
        Hero("c129", "Медный-2", 4),
        Hero("c130", "Медный-3", 6),
        Hero("c131", "Белый с полосами", 0),
        Hero("c132", "Красный жеребец", 4),
        Hero("c133", "Жёлтый", 0)
    )
    fun toggleView() { fp = !fp; postInvalidateOnAnimation() }
    /**
     * Adding heroes.size before the modulo keeps the result non-negative. Example with 62 heroes:
     * heroI 0 and d -1 gives (0-1+62)%62 = 61, the last hero.
     */
    fun menuHero(d: Int) { heroI = (heroI + d + heroes.size) % heroes.size; levelI = heroes[heroI].level; postInvalidateOnAnimation() }
    fun menuLevel(d: Int) { levelI = (levelI + d + levels.size) % levels.size; postInvalidateOnAnimation() }
    /**
     * Returns true when it consumed the back action (game to menu), and false in the menu so the
     * caller can handle back itself. It also restarts the frame loop.
     */
    fun back(): Boolean = if (!menu) { menu = true; running = true; postInvalidateOnAnimation(); true } else false
    private fun start() { menu = false; reset() }
    /**
     * In the menu it starts a run. During play it only restarts after game over; otherwise a press
     * does nothing.
     */
    fun press() { if (menu) start() else if (over) reset() }
    /**
     * Seconds of immunity after a hit. It also drives the blinking car and the cockpit red flash.
     */
    private var invuln = 0f
    private var over = false
    /**
     * The road band runs from 76% to 93% of the height. The side-view car and items live only
     * inside it.
     */
    private fun bandTop() = height * 0.76f
    private fun bandBot() = height * 0.93f
    /**
     * Depth scale from 0.86 at the band top to 1.14 at the bottom, clamped outside. Example
     * h=1000: y=845 gives t=(845-760)/170=0.5, so scale 1.0.
     */
    private fun persp(y: Float): Float {
        val t = ((y - bandTop()) / (bandBot() - bandTop())).coerceIn(0f, 1f)
        return 0.86f + t * 0.28f
    }
    /**
     * Clears both modes' item lists and rolls a new fpSeed, so the cockpit background variant can
     * change between runs. carX is left as is, so the car keeps its horizontal spot.
     */
    private fun reset() {
        items.clear(); fitems.clear(); fpSeed = Random.nextInt(100)
        carLat = 0f; lastLat = 0f; steerA = 0f; carY = 0f; touchY = -1f; pitch = 0f; bump = 0f; score = 0; hearts = 0; lives = 3; dist = 0f; spawnIn = 1f
        invuln = 0f; over = false
    }

    /**
     * In the menu only ACTION_DOWN counts, and a tap outside every box is still consumed. In play,
     * DOWN records fpX0 and fpLat0 as the anchor for relative cockpit steering and calls press(),
     * which restarts after game over.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (menu) {
            if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                val id = (hit.firstOrNull { it.first.contains(e.x, e.y) } ?: return true).second
                when {
                    id == 999 -> start()
                    id == 996 -> toggleView()
                    id == 997 -> menuHero(-1)
                    id == 998 -> menuHero(1)
                    // Checked after 996–999 because those ids are also >= 100.
                    id >= 100 -> levelI = id - 100
                    else -> { heroI = id; levelI = heroes[id].level }
                }
                postInvalidateOnAnimation()
            }
            return true
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { touchX = e.x; touchY = e.y; fpX0 = e.x; fpLat0 = carLat; press() }
            MotionEvent.ACTION_MOVE -> { touchX = e.x; touchY = e.y }
            // Resetting to -1 hands control back to the stick inputs on the next step.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { touchX = -1f; touchY = -1f }
        }
        return true
    }

    private var lives = 3

    /**
     * Side-view simulation. It does nothing until the view has a width, only advances time after
     * game over, and hands the whole frame to stepFp in cockpit mode.
     */
    private fun step(dt: Float) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0) return
        if (carX == 0f) carX = w * 0.25f
        time += dt
        if (over) return
        if (fp) { stepFp(dt, w, h); return }
        // автоскорость: растёт с прогрессом
        val sp = (0.24f + minOf(dist / 30000f, 0.4f)) * w
        // Same example: 880/2000*1.4 = 0.616.
        curSp = (sp / w * 1.4f).coerceIn(0f, 1.2f)
        // движение вперёд: препятствия едут по экрану влево
        val step = sp * dt
        dist += step; score = (dist / 40f).toInt() + hearts * 25
        if (carY == 0f) carY = (bandTop() + bandBot()) / 2f
        // The finger pulls the car toward it by a fraction dt*45 of the gap per frame, capped at
        // 1, so at about 22 ms frames or slower it snaps straight to the finger. The stick instead
        // moves 1.6 widths per second.
        if (touchX >= 0f) carX += (touchX - carX) * minOf(1f, dt * 45f)
        else carX += dir * w * 1.6f * dt
        // Keeps the car between 8% and 75% of the width so items spawned off the right edge stay
        // visible ahead of it.
        carX = carX.coerceIn(w * 0.08f, w * 0.75f)
        // высота по дороге: стик вверх — машина дальше (мельче), вниз — ближе (крупнее)
        val prevY = carY
        if (touchY >= 0f) {
            // Maps the finger's full-screen y onto the road band: the top of the screen is bandTop
            // and the bottom is bandBot.
            val tgt = bandTop() + (touchY / h).coerceIn(0f, 1f) * (bandBot() - bandTop())
            carY += (tgt - carY) * minOf(1f, dt * 45f)  // палец тянет прямо по вертикали
        } else carY += dirY * h * 1.8f * dt
        carY = carY.coerceIn(bandTop(), bandBot())
        // наклон носа по скорости смены высоты
        val climb = (carY - prevY) / maxOf(dt, 0.001f)
        // A climb of 1.2 view heights per second gives 12 degrees, capped at ±14. Example h=1000,
        // climb 600 px/s: 600/1200*12 = 6 degrees.
        val tilt = (climb / (h * 1.2f) * 12f).coerceIn(-14f, 14f)
        pitch += (tilt - pitch) * minOf(1f, dt * 10f)
        if (bump > 0f) bump = maxOf(0f, bump - dt)
        // спавн в случайном месте вертикальной полосы
        spawnIn -= dt
        if (spawnIn <= 0f) {
            val r = Random.nextFloat()
            val kind = if (r < 0.30f) 1 else if (r < 0.62f) 0 else if (r < 0.82f) 3 else 2
            // часть препятствий (30%) спавним рядом с высотой машины
            val iy = if (Random.nextFloat() < 0.3f)
                (carY + (Random.nextFloat() - 0.5f) * h * 0.06f).coerceIn(bandTop(), bandBot())
            else bandTop() + Random.nextFloat() * (bandBot() - bandTop())
            // Spawns 0.15h past the right edge so the item slides into view instead of popping in.
            items += Item(w + h * 0.15f, kind, iy)
            // The next spawn comes after 0.7 to 1.7 seconds.
            spawnIn = 0.7f + Random.nextFloat() * 1.0f
        }
        // проверка и уборка
        val it = items.iterator()
        // Half-extents of the car's hit box. The width grows with depth; the height is fixed.
        val carW = h * 0.10f * persp(carY)
        val carH = h * 0.022f
        if (invuln > 0f) invuln -= dt
        while (it.hasNext()) {
            val o = it.next()
            o.x -= step
            // Items are dropped once they are 0.2h past the left edge, which also covers hearts
            // that were not collected.
            if (o.x < -h * 0.2f) { it.remove(); continue }
            if (o.kind == 1) {
                // Hearts use a wider box and ignore invuln, so they can be collected right after a
                // hit.
                if (abs(o.x - carX) < h * 0.04f + carW && abs(o.y - carY) < h * 0.05f) { hearts++; sfx.ding(); it.remove() }
            } else {
                // Half-size factor per kind: rock 0.045, boulder 0.075, cone 0.03.
                val sc = when (o.kind) { 0 -> 0.045f; 2 -> 0.075f; else -> 0.03f }
                val oh = h * sc * persp(o.y)
                // Only 70% of the car's half-width and 80% of the obstacle's count, and the
                // vertical window is thin: with h=1000 the y gap must be under 12+22 = 34 px.
                if (invuln <= 0f && abs(o.x - carX) < (carW * 0.7f + oh * 0.8f) && abs(o.y - carY) < (h * 0.012f + carH)) {
                    // Removing the obstacle means it costs at most one life. invuln then blocks
                    // further hits for 1.3 s.
                    lives--; sfx.bump(); invuln = 1.3f; bump = 0.4f; it.remove()
                    if (lives <= 0) { over = true; if (score > best) best = score }
                }
            }
        }
    }

    /**
     * Draws a sky gradient down to 66% of the height. A country bitmap, when present, replaces the
     * sun, decor, ground and stripes. Items and car are then layered by depth.
     */
    private fun drawSide(c: Canvas, lv: Level, w: Float, h: Float) {
        val horizon = h * 0.66f
        paint.shader = LinearGradient(0f, 0f, 0f, horizon, lv.top, lv.bottom, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, paint); paint.shader = null
        val bgb = bgIds[levelI]?.let { bgOf(it) }
        if (bgb != null) drawBg(c, bgb, w, h) else {
        paint.color = lv.sun; c.drawCircle(w * 0.82f, h * 0.2f, h * 0.07f, paint)
        decor(c, lv, w, h, horizon)
        paint.color = lv.ground; c.drawRect(0f, horizon, w, h, paint)
        paint.color = lv.stripe
        // Stripes every 0.2w scroll at the full dist rate, faster than the 0.3 to 0.5 parallax of
        // the background layers.
        val sp = w * 0.2f; var x = -(dist % sp)
        while (x < w) { c.drawRect(x, h * 0.845f, x + w * 0.07f, h * 0.857f, paint); x += sp }
        }
        // дальние (выше) под, ближние над
        for (o in items) if (o.y <= carY) item(c, o, lv, h)
        // During invuln the car shows only on even 1/12-second ticks, which makes it blink.
        if (invuln <= 0f || ((time * 12f).toInt() % 2 == 0)) {
            val tt = c.save()
            // The shake adds up to 9 degrees at bump 0.4 and fades linearly. Example: bump 0.2
            // with sin at 1 adds 4.5 degrees on top of pitch.
            c.rotate((pitch + bump * 9f * sin(time * 45f) / 0.4f), carX, carY)
            // Passes h times persp, so a car lower in the band is drawn larger.
            hero(c, heroes[heroI].id, carX, carY, h * persp(carY))
            c.restoreToCount(tt)
        }
        for (o in items) if (o.y > carY) item(c, o, lv, h)
    }

    override fun onDraw(c: Canvas) {
        // The frame delta is capped at 0.05 s so a stall or a resume does not move the world in
        // one big jump.
        val now = System.nanoTime(); val dt = minOf(0.05f, (now - lastT) / 1_000_000_000f); lastT = now
        if (packVersion != GamePack.version) { packVersion = GamePack.version; bmp.clear() }
        // Sound is active only during live play. The level index is passed through as the sound
        // environment.
        sfx.active = running && !menu && !over; sfx.speed = curSp; sfx.env = levelI
        // The menu path skips step and the HUD. It still re-posts every frame while running is
        // true.
        if (menu) { drawMenu(c); if (running) postInvalidateOnAnimation(); return }
        if (running) step(dt)
        val lv = levels[levelI]; val w = width.toFloat(); val h = height.toFloat()
        if (fp) drawFp(c, lv, w, h) else drawSide(c, lv, w, h)

        // HUD
        paint.color = 0xFFFFFFFF.toInt(); paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = h * 0.055f; paint.textAlign = Paint.Align.LEFT
        c.drawText("${heroes[heroI].name} · ${lv.name}   ★ $score   ♥ $hearts", h * 0.04f, h * 0.09f, paint)
        // жизни (3 сердца, прозрачные = потраченные)
        for (k in 0 until 3) heart(c, w - h * 0.07f - k * h * 0.09f, h * 0.075f, h * 0.035f,
            if (k < lives) 0xFFFF5078.toInt() else 0x5AFFFFFF.toInt())

        if (over) {
            paint.color = 0x96140A1E.toInt(); c.drawRect(0f, 0f, w, h, paint)
            paint.color = 0xFFFFFFFF.toInt(); paint.textAlign = Paint.Align.CENTER
            paint.textSize = h * 0.09f
            c.drawText("Приехали! ★ $score", w / 2, h * 0.42f, paint)
            paint.textSize = h * 0.05f
            c.drawText("Рекорд: $best", w / 2, h * 0.52f, paint)
            c.drawText("Любая кнопка или касание — ещё раз. Назад — выбор героя", w / 2, h * 0.62f, paint)
        } else if (dist < (if (fp) 7000f else 600f)) {
            paint.color = 0xDCFFFFFF.toInt(); paint.textAlign = Paint.Align.CENTER
            paint.textSize = h * 0.045f
            c.drawText("Объезжай камни, конусы и валуны, собирай сердечки!", w / 2, h * 0.2f, paint)
            val hint = if (fp) "Руль: палец влево-вправо или стик. Выше — быстрее, ниже — медленнее. Курки/кнопки: газ и тормоз."
                       else "Палец: влево-вправо — вперёд-назад, выше-ниже — по дороге. Крестик или стик — так же."
            c.drawText(hint, w / 2, h * 0.255f, paint)
        }
        if (running) postInvalidateOnAnimation()
    }

    /**
     * Rebuilds hit from scratch in drawing order. It draws a three-card hero carousel, side
     * arrows, a row of country chips, a start button and a view toggle.
     */
    private fun drawMenu(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        hit.clear()
        paint.shader = LinearGradient(0f, 0f, 0f, h, 0xFF181430.toInt(), 0xFF3C1E46.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, paint); paint.shader = null
        paint.color = 0xFFFFFFFF.toInt(); paint.typeface = Typeface.DEFAULT_BOLD; paint.textAlign = Paint.Align.CENTER
        paint.textSize = h * 0.07f
        c.drawText("Выбери героя и страну  ${heroI + 1}/${heroes.size}", w / 2, h * 0.085f, paint)

        // карусель: центр крупно, боковые меньше; тап — выбрать
        paint.textSize = h * 0.07f
        // A card is at most 30% of the width or 50% of the height; cardH adds 10% below the square
        // for the name.
        val sz = minOf(w * 0.30f, h * 0.50f); val gap = w * 0.025f
        val top0 = h * 0.11f; val cardH = sz * 1.1f
        val cy = top0 + cardH / 2f
        val base = (w - sz) / 2f
        // Each slot is [role, x, size]. The centre is listed last so it is drawn over its
        // neighbours; the side cards are 74% size.
        val slots = arrayOf(floatArrayOf(-1f, base - gap - sz * 0.74f, sz * 0.74f), // ROLE: -1 = левый сосед, 0 = центр, 1 = правый сосед
                            floatArrayOf(1f, base + sz + gap, sz * 0.74f), floatArrayOf(0f, base, sz))
        for (s in slots) {
            // The double modulo handles role -1. Example heroI 0: ((0-1)%62+62)%62 = 61.
            val idx = ((heroI + s[0].toInt()) % heroes.size + heroes.size) % heroes.size
            val hero = heroes[idx]
            val x = s[1]; val side = s[2]
            // Smaller side cards are centred vertically within the row height cardH.
            val top = top0 + (cardH - side * 1.1f) / 2f
            rect.set(x, top, x + side, top + side * 1.1f)
            paint.color = if (s[0] == 0f) 0xFFFFCF4A.toInt() else 0x5AFFFFFF.toInt()
            // The highlight frame is 8 px larger than the card on every side: yellow for the
            // centre card, translucent for the others.
            c.drawRoundRect(RectF(rect.left - 8, rect.top - 8, rect.right + 8, rect.bottom + 8), 26f, 26f, paint)
            val photo = bitmapOf(hero.id)
            if (photo != null) {
                // фото героя в верхней части карточки, снизу — плашка для имени
                val ms = 20f
                val src = Rect(0, 0, photo.width, photo.height)
                val tt = c.save()
                val clipPath = Path().apply { addRoundRect(RectF(rect), ms, ms, Path.Direction.CW) }
                // The photo fills the square upper part of the card and is clipped to its rounded
                // outline. A dark strip below holds the name.
                c.clipPath(clipPath)  // фото внутри карточки по форме
                c.drawBitmap(photo, src, Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), (rect.top + side).toInt()), null)
                c.restoreToCount(tt)
                paint.color = 0xC8141028.toInt(); c.drawRoundRect(RectF(rect.left, rect.top + side, rect.right, rect.bottom), ms, ms, paint)
            } else {
                paint.color = 0xFF282446.toInt(); c.drawRoundRect(rect, 20f, 20f, paint)
                // Without a photo, the hero's car is drawn at 3 times the card size, its ground
                // line at 85% of the square.
                hero(c, hero.id, x + side / 2, top + side * 0.85f, side * 3f)
            }
            paint.color = 0xFFFFFFFF.toInt(); paint.textSize = side * 0.115f
            c.drawText(hero.name, x + side / 2, top + side * 1.1f - side * 0.05f, paint)
            // Tapping a side card selects that hero directly instead of stepping by one.
            hit += RectF(x, top, x + side, top + side * 1.1f) to idx
        }
        // стрелки героя
        for (dd in intArrayOf(-1, 1)) {
            val cx = if (dd < 0) w * 0.055f else w * 0.945f
            paint.color = 0x78FFFFFF; c.drawCircle(cx, cy, h * 0.07f, paint)
            paint.color = 0xFFFFFFFF.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = h * 0.07f * 0.25f; paint.strokeCap = Paint.Cap.ROUND
            path.reset(); path.moveTo(cx - dd * h * 0.014f, cy - h * 0.028f); path.lineTo(cx + dd * h * 0.014f, cy); path.lineTo(cx - dd * h * 0.014f, cy + h * 0.028f)
            c.drawPath(path, paint); paint.style = Paint.Style.FILL
            // The tap target is 1.3 times the drawn circle so the arrows are easier to hit.
            val hr = h * 0.07f * 1.3f
            hit += RectF(cx - hr, cy - hr, cx + hr, cy + hr) to (if (dd < 0) 997 else 998)
        }

        // страны — тап выбирает страну
        val n = levels.size; val cardW = w / (n + 0.8f); val gap2 = (w - cardW * n) / (n + 1)
        for (i in 0 until n) {
            val x = gap2 + i * (cardW + gap2); val ych = top0 + cardH + h * 0.035f
            rect.set(x, ych, x + cardW, ych + h * 0.085f)
            paint.color = if (i == levelI) 0xFFFFCF4A.toInt() else 0x46FFFFFF
            c.drawRoundRect(rect, h * 0.0425f, h * 0.0425f, paint)
            paint.color = if (i == levelI) 0xFF1E1606.toInt() else 0xFFFFFFFF.toInt()
            // Text size is also limited by the chip width so long country names fit.
            paint.textSize = minOf(h * 0.085f * 0.42f, cardW * 0.2f)
            c.drawText(levels[i].name, x + cardW / 2, ych + h * 0.085f * 0.64f, paint)
            hit += RectF(rect) to i + 100
        }
        // СТАРТ
        val bw = w * 0.34f; val bx = (w - bw) / 2; val byy = h * 0.81f
        rect.set(bx, byy, bx + bw, byy + h * 0.11f); paint.color = 0xFF5AC878.toInt()
        c.drawRoundRect(rect, h * 0.055f, h * 0.055f, paint)
        paint.color = 0xFF082812.toInt()
        paint.textSize = h * 0.11f * 0.5f
        c.drawText("СТАРТ", w / 2, byy + h * 0.11f * 0.66f, paint)
        hit += RectF(rect) to 999
        // вид (сбоку / из кабины)
        val vb = w * 0.03f; val vw = w * 0.3f; val vby = h * 0.81f
        rect.set(vb, vby, vb + vw, vby + h * 0.11f); paint.color = 0xFFFFCF4A.toInt()
        c.drawRoundRect(rect, h * 0.055f, h * 0.055f, paint)
        paint.color = 0xFF1E1606.toInt(); paint.textSize = h * 0.11f * 0.34f
        c.drawText(if (fp) "Вид: из кабины" else "Вид: сбоку", vb + vw / 2, vby + h * 0.11f * 0.62f, paint)
        hit += RectF(rect) to 996

        paint.color = 0xC8FFFFFF.toInt(); paint.textSize = h * 0.032f
        c.drawText("Крестик влево-вправо — герой, вверх-вниз — страна, X/Y — вид, остальные кнопки — старт", w / 2, h * 0.97f, paint)
    }

    /**
     * Draws the procedural skyline on ground line gy. Scrolling starts from 0.3 of dist and each
     * variant multiplies that again, so layers move at different speeds. It reuses the shared path
     * and rect.
     */
    private fun decor(c: Canvas, lv: Level, w: Float, h: Float, gy: Float) {
        val off = dist * 0.3f
        paint.color = lv.far
        when (lv.decor) {
            0, 5 -> { // горы вдаль; 5 — Шотландия: замок на холме
                path.reset(); path.moveTo(0f, gy)
                var x = 0f
                // The ridge is sampled every 8 px: base 0.12h above gy, swinging ±0.05h.
                while (x <= w + 8) { path.lineTo(x, gy - (0.12f * h) - 0.05f * h * sin((x + off) / (w * 0.12f))); x += 8f }
                path.lineTo(w, gy); path.close(); c.drawPath(path, paint)
                if (lv.decor == 5) {
                    paint.color = 0xFF825A8C.toInt()
                    path.reset(); path.moveTo(0f, gy)
                    x = 0f
                    while (x <= w + 8) { path.lineTo(x, gy - 0.05f * h - 0.03f * h * sin((x + off * 1.6f) / (w * 0.07f))); x += 8f }
                    path.lineTo(w, gy); path.close(); c.drawPath(path, paint)
                    // The castle starts at 1.1w, moves left, and returns to the right after every
                    // 1.4w of travel.
                    val cx = w - (off * 0.6f % (w * 1.4f)) + w * 0.1f
                    // замок: башня с крышей
                    paint.color = 0xFF6E6E78.toInt()
                    val cyy = gy - h * 0.36f
                    c.drawRect(cx, cyy, cx + h * 0.1f, gy - h * 0.1f, paint)
                    path.reset(); path.moveTo(cx - h * 0.01f, cyy); path.lineTo(cx + h * 0.05f, gy - h * 0.46f); path.lineTo(cx + h * 0.11f, cyy); path.close(); c.drawPath(path, paint)
                }
            }
            1 -> { // пагоды (Япония)
                // The modulo offset lets a repeating pattern scroll without a seam. Looping to
                // w+sp keeps a partly visible object on the right edge drawn.
                val sp = w * 0.55f; var x = -(off * 0.8f % sp)
                while (x < w + sp) {
                    paint.color = lv.far
                    for (i in 0 until 3) {
                        // Three tiers, each 0.07h narrower and 0.085h higher than the one below.
                        val lh = h * (0.28f - i * 0.07f); val ly = gy - h * (0.10f + i * 0.085f)
                        c.drawRect(x - lh / 2, ly - h * 0.07f, x + lh / 2, ly, paint)
                        path.reset(); path.moveTo(x - lh * 0.7f, ly - h * 0.07f); path.lineTo(x, ly - h * 0.12f); path.lineTo(x + lh * 0.7f, ly - h * 0.07f); path.close(); c.drawPath(path, paint)
                    }
                    paint.color = 0xFFFFAAC8.toInt(); c.drawCircle(x + h * 0.26f, gy - h * 0.20f, h * 0.09f, paint); c.drawCircle(x + h * 0.33f, gy - h * 0.16f, h * 0.07f, paint)
                    x += sp
                }
            }
            2 -> { // Табор
                val sp = w * 0.5f; var x = -(off * 0.8f % sp)
                while (x < w + sp) {
                    paint.color = 0xFF783C46.toInt()
                    rect.set(x, gy - h * 0.20f, x + h * 0.30f, gy - h * 0.04f)
                    c.drawRoundRect(rect, h * 0.05f, h * 0.05f, paint)
                    paint.color = 0xFF3C826E.toInt(); c.drawArc(RectF(x - h * 0.01f, gy - h * 0.30f, x + h * 0.31f, gy - h * 0.10f), 180f, 180f, true, paint)
                    paint.color = 0xFFFF963C.toInt(); c.drawCircle(x + h * 0.15f, gy - h * 0.13f, h * 0.035f, paint)
                    x += sp
                }
            }
            3 -> { // звёзды и ёлки (лес)
                val sp = w * 0.2f; var x = -(off * 0.9f % sp)
                while (x < w + sp) {
                    paint.color = lv.far
                    path.reset(); path.moveTo(x, gy); path.lineTo(x + h * 0.1f, gy - h * 0.42f); path.lineTo(x + h * 0.2f, gy); path.close(); c.drawPath(path, paint)
                    // sin of the tree's screen x gives each light a height that shifts as the
                    // trees scroll.
                    paint.color = 0xFFFFD246.toInt(); c.drawCircle(x + h * 0.05f, gy - h * (0.15f + 0.08f * abs(sin(x))), h * 0.012f, paint)
                    x += sp
                }
                // 25 stars at fixed positions, spread by multiplying the index and wrapping to the
                // width and to 70% of gy. Their alpha ranges 150..249 by index. They do not
                // scroll.
                for (i in 0 until 25) { paint.color = 0xFFFFFFDC.toInt().let { (it and 0xFFFFFF) or ((150 + (i * 7) % 100) shl 24) }; c.drawCircle((i * 97.3f) % w, (i * 53.7f) % (gy * 0.7f), h * 0.004f, paint) }
            }
            4 -> { // кактусы и домики (Мексика)
                val sp = w * 0.32f; var x = -(off * 0.85f % sp); var i = 0
                while (x < w + sp) {
                    // Cacti and houses alternate. Houses alternate colour, because i%4 is 1 or 3
                    // for odd i.
                    if (i % 2 == 0) {
                        paint.color = 0xFF3C8250.toInt()
                        c.drawRoundRect(RectF(x, gy - h * 0.30f, x + h * 0.06f, gy), 12f, 12f, paint)
                        c.drawRoundRect(RectF(x - h * 0.05f, gy - h * 0.20f, x, gy - h * 0.15f), 8f, 8f, paint)
                        c.drawRoundRect(RectF(x + h * 0.06f, gy - h * 0.24f, x + h * 0.11f, gy - h * 0.19f), 8f, 8f, paint)
                    } else {
                        paint.color = if (i % 4 == 1) 0xFFF07896.toInt() else 0xFF3CBEC8.toInt()
                        c.drawRect(x, gy - h * 0.22f, x + h * 0.26f, gy, paint)
                        paint.color = 0xFFFFDC5A.toInt(); c.drawRect(x + h * 0.04f, gy - h * 0.14f, x + h * 0.09f, gy - h * 0.06f, paint)
                    }
                    x += sp; i++
                }
            }
            6 -> { // Персия: мечети с куполами
                val sp = w * 0.4f; var x = -(off * 0.8f % sp)
                while (x < w + sp) {
                    paint.color = lv.far
                    c.drawRect(x, gy - h * 0.20f, x + h * 0.3f, gy, paint)   // стена
                    paint.color = 0xFF3CB4BE.toInt()                          // бирюзовый купол
                    c.drawArc(RectF(x, gy - h * 0.34f, x + h * 0.3f, gy - h * 0.06f), 180f, 180f, true, paint)
                    paint.color = lv.far
                    c.drawRect(x + h * 0.34f, gy - h * 0.46f, x + h * 0.37f, gy, paint)  // минарет
                    paint.color = 0xFF3CB4BE.toInt(); c.drawCircle(x + h * 0.355f, gy - h * 0.47f, h * 0.025f, paint)
                    x += sp
                }
            }
        }
    }

    /**
     * Draws one item standing on y = o.y. s is the depth scale: persp in the side view. drawFp
     * passes 1 and pre-scales h instead.
     */
    private fun item(c: Canvas, o: Item, lv: Level, h: Float, s: Float = persp(o.y)) {
        val y = o.y
        if (o.kind == 1) {
            paint.color = 0x32000000; c.drawOval(RectF(o.x - h * 0.035f * s, y - h * 0.008f, o.x + h * 0.035f * s, y + h * 0.008f), paint)
            heart(c, o.x, y - h * 0.09f * s, h * 0.045f * s, 0xFFFF5078.toInt())
            return
        }
        // Size factor per kind times depth: rock 1.0, boulder 1.7, cone 0.8. Boulder and rock
        // share the same polygon.
        val sc = when (o.kind) { 0 -> 1.0f; 2 -> 1.7f; else -> 0.8f } * s
        paint.color = 0x3C000000; c.drawOval(RectF(o.x - h * 0.06f * sc, y - h * 0.01f, o.x + h * 0.06f * sc, y + h * 0.012f), paint)
        if (o.kind == 3) { // конус
            paint.color = 0xFFFF781E.toInt(); path.reset()
            path.moveTo(o.x - h * 0.035f * sc, y); path.lineTo(o.x - h * 0.008f * sc, y - h * 0.10f * sc)
            path.lineTo(o.x + h * 0.008f * sc, y - h * 0.10f * sc); path.lineTo(o.x + h * 0.035f * sc, y); path.close(); c.drawPath(path, paint)
            paint.color = 0xFFFFFFFF.toInt(); path.reset()
            path.moveTo(o.x - h * 0.022f * sc, y - h * 0.04f * sc); path.lineTo(o.x - h * 0.015f * sc, y - h * 0.062f * sc)
            path.lineTo(o.x + h * 0.015f * sc, y - h * 0.062f * sc); path.lineTo(o.x + h * 0.022f * sc, y - h * 0.04f * sc); path.close(); c.drawPath(path, paint)
            paint.color = 0xFF3C3232.toInt(); c.drawRect(o.x - h * 0.042f * sc, y - h * 0.008f * sc, o.x + h * 0.042f * sc, y, paint)
        } else {
            paint.color = lv.rock
            path.reset(); path.moveTo(o.x - h * 0.05f * sc, y); path.lineTo(o.x - h * 0.03f * sc, y - h * 0.085f * sc)
            path.lineTo(o.x + h * 0.02f * sc, y - h * 0.10f * sc); path.lineTo(o.x + h * 0.05f * sc, y); path.close(); c.drawPath(path, paint)
            paint.color = 0x3CFFFFFF; path.reset(); path.moveTo(o.x - h * 0.03f * sc, y - h * 0.085f * sc)
            path.lineTo(o.x + h * 0.02f * sc, y - h * 0.10f * sc); path.lineTo(o.x, y - h * 0.04f * sc); path.close(); c.drawPath(path, paint)
        }
    }

    // Герой: вырезка кузова с колёсами (cut_*.webp), иначе фото (hero_*.webp) в рамке на колёсах,
    // иначе — рисованная машинка.
    private fun hero(c: Canvas, id: String, cx: Float, base: Float, h: Float) {
        // "classic" never uses bitmaps.
        if (id == "classic") { car(c, cx, base, h); return }
        // Nominal car width. The cut-out and photo paths both scale from it.
        val cw = h * 0.26f
        // основной способ: вырезанный кузов + отдельные крутящиеся колёса
        val body = cutOf(id)
        if (body != null) {
            val geo = WHEELS[id]?.takeIf { it.size >= 6 }
            // Normalises wheel size across heroes: a smaller wheel-radius fraction scales the body
            // up. Example: it[2]=0.086 gives 0.096/0.086 ≈ 1.116. The result is clamped to
            // 0.8..1.25 and is 1 without wheel data.
            val t = geo?.let { (0.096f / it[2]).coerceIn(0.8f, 1.25f) } ?: 1f
            // Centres the midpoint between the two wheel centres on cx, not the image centre, and
            // rests the body's bottom edge on base.
            val s = cw * t; val ah = body.height * s / body.width; val x0 = cx - (if (geo != null) (geo[0] + geo[3]) / 2f else 0.5f) * s; val y0 = base - ah
            c.drawBitmap(body, Rect(0, 0, body.width, body.height), RectF(x0, y0, x0 + s, base), null)
            // колёса крутятся по пройденному пути: спрайт со ступицей, центр в оси колеса
            val wheelGeo = WHEELS[id]; val wb = wheelBmp()
            // Steps through the wheel triples: i = 0 and 3 for a six-value entry.
            if (wheelGeo != null && wb != null) for (i in 0 until wheelGeo.size - 2 step 3) {
                val wr = wheelGeo[i + 2] * s; val cx2 = x0 + wheelGeo[i] * s; val cy2 = y0 + wheelGeo[i + 1] * ah
                // Angle in degrees = dist / radius × 57.2958, so the wheel turns as if rolling the
                // distance driven. Example: wr=20 px at dist=100 gives about 286 degrees.
                val tt = c.save(); c.rotate(dist / wr * 57.2958f, cx2, cy2)
                val d = wr * 0.97f; c.drawBitmap(wb, Rect(0, 0, wb.width, wb.height), RectF(cx2 - d, cy2 - d, cx2 + d, cy2 + d), null); c.restoreToCount(tt)
            }
            return
        }
        // нет вырезки — фото героя в рамке
        val img = bitmapOf(id) ?: run { car(c, cx, base, h); return }
        val hh = h * 0.19f; val hw = hh * 0.62f
        val x = cx - cw / 2; val y = base - h * 0.055f
        val frame = RectF(cx - hw, y - hh, cx + hw, y)
        val tt = c.save(); val pth = Path().apply { addRoundRect(frame, hh * 0.22f, hh * 0.22f, Path.Direction.CW) }
        c.clipPath(pth)
        val cut = img.width * 0.08f
        // Crops 8% from each side, 20% from the top and 8% from the bottom of the photo before
        // fitting it into the frame.
        c.drawBitmap(img, Rect(cut.toInt(), (img.height * 0.2f).toInt(), (img.width - cut).toInt(), (img.height * 0.92f).toInt()), frame, null)
        c.restoreToCount(tt)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = hh * 0.04f; paint.color = 0xFFFFFFFF.toInt()
        c.drawRoundRect(frame, hh * 0.22f, hh * 0.22f, paint); paint.style = Paint.Style.FILL
        for (i in 0 until 2) {
            val wx = x + cw * (0.25f + i * 0.5f)
            paint.color = 0xFF322C2E.toInt(); c.drawCircle(wx, base - h * 0.03f, h * 0.045f, paint)
            paint.color = 0xFFAAAAB4.toInt(); c.drawCircle(wx, base - h * 0.03f, h * 0.02f, paint)
        }
    }

    // ── Вид из кабины (FP). COCK: x, y руля в пикселях картинки кабины, доли её высоты для горизонта и ближнего края ──
    private val COCK = mapOf(
        "classic" to floatArrayOf(179f, 288f, 0.25f, 0.385f),
        "k01" to floatArrayOf(286f, 301f, 0.24f, 0.365f),
        "k02" to floatArrayOf(334f, 284f, 0.235f, 0.367f),
        "k03" to floatArrayOf(755f, 311f, 0.35f, 0.425f),
        "k04" to floatArrayOf(286f, 292f, 0.239f, 0.363f),
        "k05" to floatArrayOf(259f, 277f, 0.258f, 0.359f),
        "k06" to floatArrayOf(403f, 272f, 0.214f, 0.29f),
        "k07" to floatArrayOf(229f, 256f, 0.242f, 0.369f),
        "k08" to floatArrayOf(266f, 269f, 0.257f, 0.358f),
        "k09" to floatArrayOf(278f, 284f, 0.197f, 0.281f),
        "k10" to floatArrayOf(358f, 259f, 0.194f, 0.278f),
        "k11" to floatArrayOf(248f, 299f, 0.22f, 0.335f),
        "k12" to floatArrayOf(245f, 178f, 0.099f, 0.165f),
        "k13" to floatArrayOf(206f, 207f, 0.144f, 0.24f),
        "k14" to floatArrayOf(370f, 247f, 0.232f, 0.337f),
        "k15" to floatArrayOf(299f, 322f, 0.237f, 0.363f),
        "k16" to floatArrayOf(302f, 359f, 0.315f, 0.423f),
        "k17" to floatArrayOf(238f, 354f, 0.32f, 0.462f),
        "k18" to floatArrayOf(0f, 0f, 0.232f, 0.387f),
        "k19" to floatArrayOf(0f, 0f, 0.2f, 0.4f),
        "k20" to floatArrayOf(0f, 0f, 0.249f, 0.415f),
        "k21" to floatArrayOf(0f, 0f, 0.172f, 0.287f),
        "k22" to floatArrayOf(0f, 0f, 0.2f, 0.38f),
        "k23" to floatArrayOf(0f, 0f, 0.241f, 0.402f),
        "k24" to floatArrayOf(0f, 0f, 0.25f, 0.417f),
        "k25" to floatArrayOf(0f, 0f, 0.274f, 0.457f),
        "k26" to floatArrayOf(0f, 0f, 0.3f, 0.45f),
        "k27" to floatArrayOf(0f, 0f, 0.25f, 0.42f),
        "k28" to floatArrayOf(0f, 0f, 0.251f, 0.419f),
        "k29" to floatArrayOf(0f, 0f, 0.316f, 0.526f),
        "k30" to floatArrayOf(0f, 0f, 0.221f, 0.369f)
    )
    // герой → картинка кабины
    private val heroCockpitKeys = mapOf(
        "classic" to "classic", "c98" to "k01", "c99" to "k04", "c100" to "k07", "c78" to "k07",
        "c79" to "k02", "c95" to "k09", "c97" to "k10", "c96" to "k11", "c101" to "k03",
        "c88" to "k06", "c94" to "k14", "c93" to "k05", "c89" to "k13", "c92" to "k08",
        "c91" to "k12", "c102" to "k15", "c86" to "k16", "c103" to "k17", "c104" to "k18",
        "c105" to "k19", "c106" to "k19", "c108" to "k20", "c109" to "k21", "c110" to "k21",
        "c111" to "k22", "c112" to "k22", "c113" to "k23", "c114" to "k24", "c121" to "k24",
        "c123" to "k24", "c115" to "k25", "c116" to "k26", "c117" to "k27", "c118" to "k27",
        "c119" to "k28", "c120" to "k28", "c122" to "k29", "c124" to "k30"
    )
    /**
     * Null when the hero has no cockpit mapping. The cockpit view then uses the default horizon
     * and near line and the procedural hood.
     */
    private fun ckey(): String? = heroCockpitKeys[heroes[heroI].id]
    private fun cockBmp(): Bitmap? { val k = ckey() ?: return null; return bmp.getOrPut("cock_$k") { val p = "game/cockpit_$k.webp"; GamePack.bitmap(context, p) ?: if (GamePack.packOnly(p)) null else try { context.assets.open(p).use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null } } }
    /**
     * An x of 0 or less in COCK means the cockpit has no separate steering-wheel sprite, which is
     * the case for k18 to k30.
     */
    private fun wheelSpr(): Bitmap? { val k = ckey() ?: return null; val f = COCK[k] ?: return null; if (f[0] <= 0f) return null; return bmp.getOrPut("cw_$k") { try { context.assets.open("game/wheel_$k.webp").use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null } } }
    // раскладка картинки: масштаб (заполнение экрана), x, y на экране
    private fun cockLay(w: Float, h: Float): FloatArray? { val b = cockBmp() ?: return null; val sc = maxOf(w / b.width, h / b.height); return floatArrayOf(sc, (w - b.width * sc) / 2f, (h - b.height * sc) * 0.35f) }
    // y горизонта на экране: доля высоты картинки кабины
    private fun fpHy(w: Float, h: Float): Float { val lay = cockLay(w, h) ?: return h * 0.40f; val b = cockBmp()!!; val sc = lay[0]; val ih = b.height * sc; return lay[2] + ih * COCK[ckey()!!]!![2] }
    /**
     * Mirrors fpHy but uses fraction [3], defaulting to 0.8h. cockLay scales the image to cover
     * the screen, centres it horizontally and puts 35% of the vertical overflow above the top.
     * Example: a 2000×1000 screen and a 1000×800 image give sc=2 and y=(1000-1600)*0.35=-210. A
     * fraction of 0.385 then gives -210+616 = 406.
     */
    private fun fpNear(w: Float, h: Float): Float { val lay = cockLay(w, h) ?: return h * 0.80f; val b = cockBmp()!!; val sc = lay[0]; val ih = b.height * sc; return lay[2] + ih * COCK[ckey()!!]!![3] }

    // ── Вид из кабины ──
    // варианты фона по стране
    private var fpSeed = Random.nextInt(100)
    /**
     * Cockpit-view sky bitmaps. fpColors holds matching ground and road colours per variant name.
     */
    private fun fpBg(n: String): Bitmap? = bmp.getOrPut("fpbg_$n") {
        try { context.assets.open("game/bgfp_$n.webp").use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
    }
    /**
     * Level 2 has no entry, so its cockpit view falls back to the bgIds bitmap.
     */
    private val fpVariants = mapOf(
        0 to listOf("mars_a"), 1 to listOf("japan_a"), 3 to listOf("forest_a", "forest_b"),
        4 to listOf("mexico_a"), 5 to listOf("scotland_a", "scotland_b"), 6 to listOf("persia_a", "persia_b"))
    // [земля r, g, b, дорога r, g, b] под фон варианта
    private val fpColors = mapOf(
        "mars_a" to intArrayOf(0xAC,0x50,0x37, 0xA1,0x39,0x34),
        "japan_a" to intArrayOf(0x60,0x70,0x42, 0x59,0x52,0x52),
        "forest_a" to intArrayOf(0x09,0x2C,0x30, 0x21,0x5B,0x76),
        "forest_b" to intArrayOf(0x15,0x35,0x29, 0x28,0x2E,0x38),
        "mexico_a" to intArrayOf(0xBE,0x8C,0x5F, 0x57,0x46,0x3E),
        "scotland_a" to intArrayOf(0x54,0x5C,0x3E, 0x49,0x4D,0x55),
        "scotland_b" to intArrayOf(0x3C,0x48,0x32, 0x4C,0x4F,0x55),
        "persia_a" to intArrayOf(0xC8,0xA0,0x69, 0xBE,0xAA,0x8C),
        "persia_b" to intArrayOf(0xC8,0xA0,0x64, 0x5C,0x5C,0x60))
    /**
     * fpSeed only changes in reset(), so the variant stays fixed for a whole run. Example: seed 37
     * with two variants picks index 1.
     */
    private fun fpName(): String? { val l = fpVariants[levelI] ?: return null; return l[fpSeed % l.size] }
    // изгиб дороги зависит от пройденного пути
    private fun curve(): Float = sin(dist * 0.00045f) * 0.9f + sin(dist * 0.0011f) * 0.35f
    /**
     * Screen x at depth pp (0 at the horizon, 1 at the near line) for lateral position lat: -1 and
     * 1 are the road edges, 0 the centre. curve() is two sines with a combined peak of at most
     * 1.25. It shifts the far road most (weight (1-pp)²), while the lateral spread grows with pp.
     * Example w=1000, curve 0.5, pp=0.5, lat 1: 500 + 56.25 + 210 = 766.25.
     */
    private fun fpX(w: Float, lat: Float, pp: Float): Float {
        val cv = curve(); val k = 1f - pp
        return w / 2f + cv * k * k * w * 0.45f + lat * w * 0.42f * pp
    }

    /**
     * lastLat is last frame's carLat, used to measure lateral velocity.
     */
    private var lastLat = 0f
    /**
     * Smoothed steering-wheel angle in -1..1. drawHood turns it into 60 or 70 degrees.
     */
    private var steerA = 0f
    /**
     * Cockpit simulation. Items move toward the car along depth d instead of sliding across the
     * screen, and they are tested at only one depth.
     */
    private fun stepFp(dt: Float, w: Float, h: Float) {
        // скорость: при касании постоянная, иначе стик, газ/тормоз и курок
        val auto = if (touchY >= 0f) 1.1f else (1f - dirY * 0.5f + (if (gas) 0.5f else 0f) - (if (brk) 0.5f else 0f) + trig * 0.5f).coerceIn(0.4f, 1.6f)
        // The base speed rises from 0.42 to 0.77 by dist 14000. dist grows by 0.9 widths per
        // second per unit of speed.
        val speed = (0.42f + minOf(dist / 40000f, 0.35f)) * auto
        dist += speed * w * 0.9f * dt
        curSp = speed.coerceIn(0f, 1.2f)
        score = (dist / 40f).toInt() + hearts * 25
        // руление: палец ведёт от точки касания, стик смещает плавно
        if (touchX >= 0f) { tgtLat = (fpLat0 + (touchX - fpX0) / (w * 0.22f)).coerceIn(-0.95f, 0.95f); carLat += (tgtLat - carLat) * minOf(1f, 40f * dt) }
        else { tgtLat = carLat + dir * 0.6f; carLat += dir * 3.5f * dt }
        carLat = carLat.coerceIn(-0.95f, 0.95f)
        // угол руля: к цели с упреждением по скорости смещения, со сглаживанием
        val vel = (carLat - lastLat) / maxOf(dt, 0.001f); lastLat = carLat
        // A proportional term on the remaining error plus a velocity term, so the wheel turns
        // while the car is still moving even after it reaches the target.
        val want = ((tgtLat - carLat) * 2.5f + vel / 3f).coerceIn(-1f, 1f)
        steerA += (want - steerA) * minOf(1f, 25f * dt)
        if (bump > 0f) bump = maxOf(0f, bump - dt)
        if (invuln > 0f) invuln -= dt
        spawnIn -= dt
        if (spawnIn <= 0f) {
            val r = Random.nextFloat(); val kind = if (r < 0.30f) 1 else if (r < 0.62f) 0 else if (r < 0.82f) 3 else 2
            // 30% of spawns land within ±0.15 of the car's lateral position, clamped to ±0.9.
            val lat = if (Random.nextFloat() < 0.3f) (carLat + (Random.nextFloat() - 0.5f) * 0.3f).coerceIn(-0.9f, 0.9f)
                      else (Random.nextFloat() * 2f - 1f) * 0.9f
            // d = 1.25 projects to pp 1/8.5 ≈ 0.118, just past the horizon depth of d = 1.
            fitems += FItem(lat, 1.25f, kind)   // спавн вдали
            // Dividing by auto (at least 0.7) makes spawns denser at higher speed.
            spawnIn = (0.55f + Random.nextFloat() * 0.8f) / maxOf(auto, 0.7f)
        }
        val it = fitems.iterator()
        while (it.hasNext()) {
            // d falls by speed per second. At speed 0.42 an item needs about 3 s to come from 1.25
            // to 0.
            val o = it.next(); o.d -= speed * dt
            if (o.d < -0.08f) { it.remove(); continue }
            // The hit test runs once, on the first frame d drops below 0.05. done then stops
            // re-testing, and items that were missed keep moving until d < -0.08.
            if (o.done || o.d >= 0.05f) continue
            o.done = true
            // Half-widths in lateral units: rock 0.10, boulder 0.20, cone 0.07, heart 0.30.
            val w2 = when (o.kind) { 0 -> 0.10f; 2 -> 0.20f; 3 -> 0.07f; else -> 0.30f }
            if (o.kind == 1) { if (abs(o.lat - carLat) < w2) { hearts++; sfx.ding(); it.remove() } }
            else if (invuln <= 0f && abs(o.lat - carLat) < w2 * 0.8f + 0.12f) {
                lives--; sfx.bump(); invuln = 1.3f; bump = 0.4f; it.remove()
                if (lives <= 0) { over = true; if (score > best) best = score }
            }
        }
    }

    /**
     * Draws sky and background, then the road as perspective bands, then items far to near, all
     * inside a shaken layer. The hood is drawn last and does not shake.
     */
    private fun drawFp(c: Canvas, lv: Level, w: Float, h: Float) {
        val hy = fpHy(w, h); val near = fpNear(w, h)
        // тряска кадра на ударе (только сцена; капот рисуем после рестора)
        val js = if (bump > 0f) sin(time * 70f) * h * 0.012f * (bump / 0.4f) else 0f
        val tt = c.save(); c.translate(js, js * 0.6f)
        // верх: небо, затем фон вида из кабины, фон страны или процедурный декор
        paint.shader = LinearGradient(0f, 0f, 0f, hy, lv.top, lv.bottom, Shader.TileMode.CLAMP)
        // Drawn 20 px past the edges so the shake never shows an uncovered border.
        c.drawRect(-20f, -20f, w + 20f, hy + 2f, paint); paint.shader = null
        val fpn = fpName(); val fpb = fpn?.let { fpBg(it) }; val cv = fpn?.let { fpColors[it] }
        // The country bitmap is used only when no cockpit variant exists.
        val bgb = if (fpb != null) null else bgIds[levelI]?.let { bgOf(it) }
        if (fpb != null) {
            // лента из зеркальных тайлов, сдвиг по курсу и изгибу дороги
            val tw = w * 1.15f; val th = tw * fpb.height / fpb.width
            var x0 = (w - tw) / 2f - (carLat * 0.1f + curve() * 0.12f) * w
            val src = Rect(0, 0, fpb.width, fpb.height)
            val sav = c.save(); c.clipRect(0f, 0f, w, hy + 1f)
            // Up to five tiles around the centre, odd ones mirrored. Each is drawn at origin and
            // moved by translate, and tiles fully off-screen are skipped.
            for (i in -2..2) {
                val tx = x0 + i * tw
                if (tx + tw < 0 || tx > w) continue
                // Anchors the image so 98% of it sits above the horizon and 2% overlaps the
                // ground.
                val dst = RectF(0f, hy - th * 0.98f, tw, hy + th * 0.02f)
                if (i % 2 != 0) { val t2 = c.save(); c.translate(tx + tw, 0f); c.scale(-1f, 1f); c.drawBitmap(fpb, src, dst, null); c.restoreToCount(t2) }
                else { val t2 = c.save(); c.translate(tx, 0f); c.drawBitmap(fpb, src, dst, null); c.restoreToCount(t2) }
            }
            c.restoreToCount(sav)
        } else if (bgb != null) {
            // сайдскролл-фон страны, идёт навстречу по курсу и скорости
            val bw = hy * 1.35f
            val ar = bgb.width.toFloat() / bgb.height
            val tw = bw * ar
            // The double modulo keeps x0 in (-tw, 0] even when steering or curve make the offset
            // negative. Example tw=800 and offset -100 give x0 = -700.
            var x0 = -(((dist * 0.03f + carLat * w * 0.15f + curve() * w * 0.2f) % tw) + tw) % tw
            val src = Rect(0, 0, bgb.width, bgb.height)
            val sav = c.save(); c.clipRect(0f, 0f, w, hy + 1f)
            var i = 0
            while (x0 < w) {
                if (i % 2 != 0) { val tt2 = c.save(); c.translate(x0 + tw, 0f); c.scale(-1f, 1f); c.drawBitmap(bgb, src, RectF(0f, hy - bw, tw, hy + bw * 0.02f), null); c.restoreToCount(tt2) }
                else c.drawBitmap(bgb, src, RectF(x0, hy - bw, x0 + tw, hy + bw * 0.02f), null)
                x0 += tw; i++
            }
            c.restoreToCount(sav)
        } else {
            paint.color = lv.sun; c.drawCircle(w * 0.78f, hy * 0.45f, h * 0.06f, paint)
            // Passing hy/0.66 as h makes decor size its shapes as it would in a side view whose
            // horizon sits at hy.
            decor(c, lv, w, hy / 0.66f, hy)
        }
        // низ: земля и дорога полосами в перспективе
        val groundB = if (cv != null) Color.rgb(cv[0], cv[1], cv[2]) else lv.ground
        // Alternate stripe colours are the variant colours brightened by 10%; road colours also
        // get +4. Channels are capped at 255.
        val groundA = if (cv != null) Color.rgb(minOf(255, cv[0] * 11 / 10), minOf(255, cv[1] * 11 / 10), minOf(255, cv[2] * 11 / 10)) else lv.stripe
        val edgeB = if (cv != null) Color.rgb(cv[3], cv[4], cv[5]) else Color.rgb(0x4A, 0x4A, 0x54)
        val edgeA = if (cv != null) Color.rgb(minOf(255, cv[3] * 11 / 10 + 4), minOf(255, cv[4] * 11 / 10 + 4), minOf(255, cv[5] * 11 / 10 + 4)) else Color.rgb(0x54, 0x54, 0x5E)
        paint.color = groundB; c.drawRect(-20f, hy, w + 20f, h + 20f, paint)
        // Scanline bands 3 px thick above 60% of the height and 4 px below. t is depth relative to
        // the near line, can exceed 1 below it, and is floored at 0.01.
        var y = hy + 1f
        while (y < h) {
            val t = ((y - hy) / (near - hy)).coerceAtLeast(0.01f)
            // 1/t grows toward the horizon, so stripes crowd together with distance. The dist term
            // scrolls them toward the viewer. Example: t=0.5 at dist 0 gives 4.4, which truncates
            // to 4 (even), so the band uses the B colours and gets centre marking.
            val stripe = ((1f / t * 2.2f + dist / (w * 0.35f)).toInt() and 1) == 0
            val xl = fpX(w, -1f, t); val xr = fpX(w, 1f, t)
            val ly = if (y < h * 0.6f) 3f else 4f
            paint.color = if (stripe) groundB else groundA; c.drawRect(-20f, y, w + 20f, y + 1f + ly, paint)
            // дорога
            paint.color = if (stripe) edgeB else edgeA; c.drawRect(xl, y, xr, y + 1f + ly, paint)
            // белые кромки и разметка по центру
            paint.color = 0xFFFFFFFF.toInt()
            // Edge and centre lines thin out toward the horizon but never go below 2 px.
            val pw = maxOf(2f, w * 0.012f * t)
            c.drawRect(xl, y, xl + pw, y + 1f + ly, paint); c.drawRect(xr - pw, y, xr, y + 1f + ly, paint)
            if (stripe) { val xc = fpX(w, 0f, t); c.drawRect(xc - pw * 0.6f, y, xc + pw * 0.6f, y + 1f + ly, paint) }
            y += ly
        }
        // препятствия (дальние первыми)
        for (o in fitems.sortedByDescending { it.d }) {
            val pp = fpP(o.d); val x = fpX(w, o.lat, pp)
            // Gives h*pp*2.1 as the size base with s=1, so every item dimension scales with depth.
            // Example: pp 0.5 at h 1000 draws as if h were 1050.
            item(c, Item(x, o.kind, hy + (near - hy) * pp), lv, h * pp * 2.1f, 1f)
        }
        // Ends the shake before the hood so the cockpit frame stays steady while the scene jolts.
        c.restoreToCount(tt)   // конец тряски; капот поверх
        drawHood(c, w, h)
    }

    /**
     * Fixed colour for "classic", c98, c99 and c100. Other heroes get a hue from the id's hash
     * modulo 360, so each keeps the same colour.
     */
    private fun heroColor(): Int {
        val id = heroes[heroI].id
        return when (id) {
            "classic", "c98", "c99", "c100" -> 0xFFF5F4FA.toInt()
            else -> { val h = (abs(id.hashCode()) % 360).toFloat(); Color.HSVToColor(floatArrayOf(h, 0.55f, 0.95f)) }
        }
    }

    // вырезка руля, поворачивается на угол steerA поверх спрайта руля
    private fun wheelCut(): Bitmap? { val k = ckey() ?: return null; val f = COCK[k] ?: return null; if (f[0] <= 0f) return null; return bmp.getOrPut("wc_$k") { try { context.assets.open("game/wheelcut_$k.webp").use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null } } }

    /**
     * With a cockpit image it draws the image, its wheel sprite and a rotated wheel cut-out, and
     * flashes red during invuln. Otherwise it draws a procedural hood and wheel that blink out
     * during invuln.
     */
    private fun drawHood(c: Canvas, w: Float, h: Float) {
        val lay = cockLay(w, h)
        if (lay != null) {
            val b = cockBmp()!!
            val sc = lay[0]; val x = lay[1]; val y = lay[2]
            c.drawBitmap(b, Rect(0, 0, b.width, b.height), RectF(x, y, x + b.width * sc, y + b.height * sc), null)
            val wb = wheelSpr()
            if (wb != null) {
                val fr = COCK[ckey()!!]!!
                // COCK x and y are pixel positions in the cockpit image, so they are multiplied by
                // the same scale and offset as the image.
                val wx = x + fr[0] * sc; val wy = y + fr[1] * sc
                val ww = wb.width * sc; val wh = wb.height * sc
                val dstW = RectF(wx, wy, wx + ww, wy + wh)
                c.drawBitmap(wb, Rect(0, 0, wb.width, wb.height), dstW, null)
                val wcut = wheelCut()
                // The cut-out is skipped near straight ahead, leaving the unrotated wheel sprite
                // alone.
                if (wcut != null && abs(steerA) > 0.03f) {
                    val t2 = c.save(); c.rotate(steerA * 70f, wx + ww / 2f, wy + wh * 0.48f)
                    c.drawBitmap(wcut, Rect(0, 0, wcut.width, wcut.height), dstW, null); c.restoreToCount(t2)
                }
            }
            // A red wash on even 1/12-second ticks while invulnerable.
            if (invuln > 0f && (time * 12f).toInt() % 2 == 0) { paint.color = 0x46FF2828; c.drawRect(0f, 0f, w, h, paint) }
            return
        }
        // The procedural hood slides against the steering direction by up to about 2% of the
        // width.
        val sway = -carLat * w * 0.02f
        val cxv = w / 2 + sway
        val col = heroColor()
        if (invuln > 0f && (time * 12f).toInt() % 2 != 0) return
        // капот выезжает снизу с лёгкой перспективой
        path.reset()
        path.moveTo(cxv - w * 0.40f, h)
        path.lineTo(cxv - w * 0.13f, h * 0.775f)
        path.quadTo(cxv, h * 0.755f, cxv + w * 0.13f, h * 0.775f)
        path.lineTo(cxv + w * 0.40f, h)
        path.close()
        // A gradient from the hero colour at the top of the hood to half brightness at the screen
        // bottom.
        paint.shader = LinearGradient(0f, h * 0.755f, 0f, h,
            col,
            Color.rgb(Color.red(col) / 2, Color.green(col) / 2, Color.blue(col) / 2),
            Shader.TileMode.CLAMP)
        c.drawPath(path, paint); paint.shader = null
        // блик
        paint.color = 0x46FFFFFF
        path.reset(); path.moveTo(cxv - w * 0.04f, h * 0.775f); path.lineTo(cxv + w * 0.04f, h * 0.775f)
        path.lineTo(cxv + w * 0.10f, h); path.lineTo(cxv - w * 0.10f, h); path.close()
        c.drawPath(path, paint)
        // приборная панель
        paint.color = 0xFF18161E.toInt(); c.drawRect(0f, h * 0.93f, w, h, paint)
        // руль (крутится влево/вправо вместе с рулением)
        val cx = w / 2f; val wy = h * 1.0f; val wr = h * 0.16f
        val tt = c.save(); c.rotate(steerA * 60f, cx, wy)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = h * 0.025f; paint.color = 0xFF28262E.toInt()
        c.drawCircle(cx, wy, wr, paint)
        c.drawLine(cx - wr, wy, cx + wr, wy, paint); c.drawLine(cx, wy - wr, cx, wy, paint)
        // светлый обод поверх
        paint.strokeWidth = h * 0.008f; paint.color = 0xFF9696A5.toInt()
        c.drawCircle(cx, wy, wr * 1.02f, paint)
        paint.style = Paint.Style.FILL
        c.restoreToCount(tt)
    }

    /**
     * Two cubic curves from the bottom point form the lobes. The shape spans about ±2r
     * horizontally around cx.
     */
    private fun heart(c: Canvas, cx: Float, cy: Float, r: Float, col: Int) {
        paint.color = col
        path.reset()
        path.moveTo(cx, cy + r)
        path.cubicTo(cx - r * 2, cy - r * 0.2f, cx - r * 0.9f, cy - r * 1.6f, cx, cy - r * 0.5f)
        path.cubicTo(cx + r * 0.9f, cy - r * 1.6f, cx + r * 2, cy - r * 0.2f, cx, cy + r)
        c.drawPath(path, paint)
    }

    /**
     * Procedural car standing on ground line g and sized from h. It is the last fallback for every
     * hero and the only drawing for "classic".
     */
    private fun car(c: Canvas, cx: Float, g: Float, h: Float) {
        val w = h * 0.26f; val bodyH = h * 0.11f
        val left = cx - w / 2; val top = g - bodyH - h * 0.025f
        paint.color = 0xFFF5F4FA.toInt()
        rect.set(left, top, left + w, top + bodyH)
        c.drawRoundRect(rect, bodyH * 0.45f, bodyH * 0.45f, paint)
        paint.color = 0xFF5A6078.toInt()
        rect.set(left + w * 0.2f, top - bodyH * 0.42f, left + w * 0.78f, top + bodyH * 0.1f)
        c.drawRoundRect(rect, bodyH * 0.3f, bodyH * 0.3f, paint)
        val lamp = top - bodyH * 0.12f
        for (s in 0..1) {
            val lx = left + w * (0.38f + s * 0.2f)
            paint.color = 0xFFFFFFFF.toInt(); c.drawCircle(lx, lamp, bodyH * 0.2f, paint)
            paint.color = 0xFF78461E.toInt(); c.drawCircle(lx + bodyH * 0.04f, lamp, bodyH * 0.12f, paint)
            paint.color = 0xFF000000.toInt(); c.drawCircle(lx + bodyH * 0.05f, lamp, bodyH * 0.06f, paint)
        }
        paint.style = Paint.Style.STROKE; paint.strokeWidth = bodyH * 0.07f; paint.color = 0xFF5AA0FF.toInt()
        c.drawArc(RectF(left + w * 0.55f, top + bodyH * 0.35f, left + w * 0.98f, top + bodyH * 0.8f), 10f, 160f, false, paint)
        paint.style = Paint.Style.FILL
        for (s in 0..1) {
            val wx = left + w * (0.25f + s * 0.5f)
            paint.color = 0xFF322C2E.toInt(); c.drawCircle(wx, g - h * 0.03f, h * 0.045f, paint)
            paint.color = 0xFFAAAAB4.toInt(); c.drawCircle(wx, g - h * 0.03f, h * 0.02f, paint)
        }
    }

    /**
     * fpX0 and fpLat0 are the finger anchor recorded on ACTION_DOWN. carLat is the cockpit lateral
     * position, kept within ±0.95.
     */
    private var fpLat0 = 0f; private var fpX0 = 0f; private var tgtLat = 0f; private var carLat = 0f
    /**
     * d is the remaining distance along the road. done marks an item whose single hit test has
     * already run.
     */
    private class FItem(val lat: Float, var d: Float, val kind: Int) { var done = false }
    private val fitems = ArrayList<FItem>()
    /**
     * Examples: d 1 gives ≈0.143, d 0 gives 1, d 1.25 gives ≈0.118, and d -0.08 gives ≈1.92, below
     * the near line.
     */
    private fun fpP(d: Float): Float = 1f / (1f + d * 6f)              // d: 1 (горизонт) → 0 (машина)
}
