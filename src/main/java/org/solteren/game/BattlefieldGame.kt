/*
 * Draws the map field and relays touches to a GameBridge as pan, pinch-zoom and tap events. Each
 * render first lets the bridge process pending work and run the simulation ticks FrameTiming
 * grants. It then compares the new WorldState with the previous frame's to derive hit flashes and
 * short-lived attack shots. Drawing runs in three passes under one camera: a SpriteBatch pass for
 * terrain, units and badges, a filled ShapeRenderer pass for shots, outlines, markers and bars,
 * and a line pass for auras, ranges, the placement preview and the route. Unit positions arrive in
 * 1024 units per cell, with y flipped into a 12 by 20 world.
 */
package org.solteren.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.utils.viewport.ExtendViewport
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import org.solteren.sim.Catalog
import org.solteren.sim.Cell
import org.solteren.sim.EnemyTraits
import org.solteren.sim.FrozenGrowth
import org.solteren.sim.Maps
import org.solteren.sim.Phase
import org.solteren.sim.RouteField
import org.solteren.sim.RoutePlanner
import org.solteren.sim.TowerSkills
import org.solteren.sim.WorldState
import org.solteren.sim.center
import org.solteren.sim.distanceSquared
import org.solteren.sim.position

/** Renders the battlefield map, units and overlays, and turns touches into map gestures and taps. */
class BattlefieldGame(private val bridge: GameBridge, private val density: Float = 1f) :
    ApplicationAdapter() {
    private lateinit var assets: SceneAssets
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var font: BitmapFont
    /**
     * Reused for every tier label; its measurement at scale 1 sets the fitted scale in the badge
     * pass.
     */
    private val badgeGlyph = GlyphLayout()
    /**
     * ExtendViewport keeps at least 12 by 20 world units visible, one unit per map cell, and
     * extends one axis to match the screen's aspect ratio.
     */
    private val viewport = ExtendViewport(12f, 20f)
    private val timing = FrameTiming()
    private val mapCamera = MapCamera()
    private var cachedRoute: RouteField? = null
    /**
     * The route field is rebuilt only when this key of map id, maze flag and occupied cells
     * changes.
     */
    private var routeKey: Triple<String, Boolean, Set<Cell>>? = null
    /**
     * from and to are in 1024-per-cell units; life counts down in seconds from style.seconds and
     * drives the shot's animation progress.
     */
    private data class Shot(val from: Pair<Int, Int>, val to: Pair<Int, Int>, var life: Float, val style: AttackStyle)
    private val shots = mutableListOf<Shot>()
    private val readiness = TowerReadiness.Cache()
    /**
     * Maps a tower id to the world tick until which its hit flash and outline show; entries are
     * pruned every frame.
     */
    private val hitUntil = LinkedHashMap<Long, Long>()
    /**
     * The world of the last rendered frame, used to compare hp, attack timers and run identity.
     */
    private var previousWorld: WorldState? = null
    private var heroHitUntil = 0L
    /**
     * Seconds since the last publish; publish fires after 0.1 s, or on every frame while the
     * simulation is stopped.
     */
    private var publishTime = 0f
    /**
     * Reason returned by RoutePlanner.validatePlacement for the preview cell, or null when the
     * placement is valid or no check applies.
     */
    private var previewInvalid: String? = null
    private var previewValidationKey: Any? = null
    /**
     * One cell per slot of the 12 by 20 grid, row by row: index 13 gives Cell(1, 1).
     */
    private val terrainCells = List(240) { Cell(it % 12, it / 12) }

    override fun create() {
        // Frames are drawn on request; each render tells the bridge's onRenderDemand whether the
        // simulation is running.
        Gdx.graphics.setContinuousRendering(false)
        assets = SceneAssets(); batch = SpriteBatch(); shapes = ShapeRenderer(); font = BitmapFont()
        font.setUseIntegerPositions(false)
        font.region.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        // World units are cells, so the font is scaled down to cell size; the badge pass changes
        // this scale and resets it before batch.end.
        font.data.setScale(0.042f)
        Gdx.input.inputProcessor = object : InputAdapter() {
            // Maps a pointer id to its last screen position; insertion order makes the first two
            // entries the pinch pair.
            private val fingers = LinkedHashMap<Int, Pair<Float, Float>>()
            private var lastDistance = 0f
            private var start = 0f to 0f
            private var moved = false
            // Set once a second finger lands and kept until every finger lifts, so a pinch never
            // ends as a pan or a tap.
            private var multiple = false

            // Field rectangle in screen coordinates with y measured from the top, as touch events
            // report it.
            private fun bounds() = FieldBounds(viewport.screenX.toFloat(),
                Gdx.graphics.height - viewport.screenY.toFloat() - viewport.screenHeight,
                viewport.screenWidth.toFloat(), viewport.screenHeight.toFloat())

            // Needs at least two fingers; every caller checks fingers.size first.
            private fun distance(): Float {
                val points = fingers.values.take(2)
                return hypot((points[0].first - points[1].first).toDouble(), (points[0].second - points[1].second).toDouble()).toFloat()
            }

            private fun cancel() { fingers.clear(); lastDistance = 0f; moved = false; multiple = false }

            override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                // Touches are refused, and any gesture in progress is dropped, while the field is
                // blocked, the lifecycle is stopped or the point lies outside the field.
                if (bridge.fieldBlocked.get() || bridge.lifecycleStopped.get() ||
                    bounds().cell(screenX.toFloat(), screenY.toFloat()) == null) {
                    cancel(); return false
                }
                fingers[pointer] = screenX.toFloat() to screenY.toFloat()
                // Only the first finger starts a fresh gesture; later fingers leave start
                // unchanged.
                if (fingers.size == 1) { start = fingers.values.first(); moved = false; multiple = false }
                if (fingers.size >= 2) {
                    // Sets the pinch baseline from the first two fingers and reports a map
                    // gesture.
                    multiple = true; lastDistance = distance(); bridge.onMapGesture?.invoke()
                }
                return true
            }

            override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
                if (bridge.fieldBlocked.get() || bridge.lifecycleStopped.get()) { cancel(); return true }
                // Pointers that touchDown refused are ignored.
                val current = fingers[pointer] ?: return false
                val point = screenX.toFloat() to screenY.toFloat()
                fingers[pointer] = point
                if (fingers.size >= 2) {
                    val nextDistance = distance()
                    // Zooms by the ratio of finger spreads: moving from 200 px to 220 px scales by
                    // 1.1. A zero baseline is skipped to avoid dividing by it.
                    if (lastDistance > 0f) mapCamera.scale(nextDistance / lastDistance)
                    lastDistance = nextDistance
                } else if (!multiple) {
                    // A single finger only pans once it has travelled past the slop distance.
                    if (!moved && abs(point.first - start.first) + abs(point.second - start.second) >
                        8f * density) { moved = true; bridge.onMapGesture?.invoke() }
                    // Pans by the step since the last event, not since start, so the slop travel
                    // is not applied.
                    if (moved) mapCamera.pan(point.first - current.first, point.second - current.second, bounds())
                }
                return true
            }

            override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                // active is false for pointers that touchDown refused.
                val active = fingers.remove(pointer) != null
                // Re-bases the pinch on the remaining fingers so the next drag does not jump.
                lastDistance = if (fingers.size >= 2) distance() else 0f
                if (active && !multiple && !moved && !bridge.fieldBlocked.get() && !bridge.lifecycleStopped.get()) {
                    // The tap cell goes through mapCamera so zoom and pan apply, unlike the
                    // unzoomed bounds check in touchDown.
                    val cell = mapCamera.cell(screenX.toFloat(), screenY.toFloat(), bounds())
                    if (cell != null) bridge.tap(cell, screenX.toFloat() to screenY.toFloat())
                }
                if (fingers.isEmpty()) cancel()
                return active
            }

            override fun touchCancelled(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                cancel(); return true
            }
        }
    }

    /**
     * Passing false keeps the viewport from recentring the camera; render positions it from
     * mapCamera every frame, and mapCamera gets the new world size.
     */
    override fun resize(width: Int, height: Int) { viewport.update(width, height, false); mapCamera.viewport(viewport.worldWidth, viewport.worldHeight) }

    override fun render() {
        bridge.process()
        // timing turns the elapsed time, stop state and speed into the number of simulation ticks
        // this frame owes.
        val ticks = timing.advance(System.nanoTime(), bridge.stopped(), bridge.speed())
        repeat(ticks) { bridge.tick() }
        bridge.onRenderDemand?.invoke(!bridge.stopped())
        publishTime += timing.deltaSeconds
        // Publishes about ten times a second while running, and on every frame while stopped.
        if (publishTime >= .1f || bridge.stopped()) {
            bridge.publish(timing.overloaded); publishTime = 0f
        }
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f); Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        val world = bridge.world()
        // A new run or a new map resets zoom and pan.
        if (previousWorld?.runId != world?.runId || previousWorld?.mapId != world?.mapId) mapCamera.reset()
        bridge.cameraZoomed.set(mapCamera.zoom > 1f)
        // On the home screen or a blocked field nothing is drawn and effect state is dropped.
        // previousWorld still advances and the frame is still counted.
        if (bridge.atHome() || bridge.fieldBlocked.get()) {
            previousWorld = world; shots.clear(); hitUntil.clear(); heroHitUntil = 0; bridge.renderedFrames.incrementAndGet(); return
        }
        (viewport.camera as OrthographicCamera).zoom = 1f / mapCamera.zoom
        viewport.camera.position.set(mapCamera.x, mapCamera.y, 0f); viewport.camera.update(); viewport.apply()
        val renderCallsBefore = batch.totalRenderCalls
        batch.projectionMatrix = viewport.camera.combined
        shapes.projectionMatrix = viewport.camera.combined

        // Falls back to the "pine" map while no world exists.
        val map = Maps.get(world?.mapId ?: "pine")
        if (bridge.reducedMotion.get()) shots.clear()
        // Shots age only while no pause reason is active, so effects freeze during a pause.
        if (world?.pauseReasons?.isEmpty() == true)
            shots.forEach { it.life -= timing.deltaSeconds }
        shots.removeAll { it.life <= 0f }
        val prior = previousWorld
        val towersById = world?.towers?.associateBy { it.id } ?: emptyMap()
        if (prior?.runId != world?.runId) { hitUntil.clear(); heroHitUntil = 0 }
        // Hits are derived only within the same run and when the tick advanced.
        if (world != null && prior?.runId == world.runId && prior.tick < world.tick) {
            // Requiring an unchanged maxHp keeps drops caused by maxHp changes from flashing; the
            // hero flashes for 10 ticks, towers for 24.
            if (world.hero.hp < prior.hero.hp && world.hero.maxHp == prior.hero.maxHp) heroHitUntil = world.tick + 10
            val before = prior.towers.associateBy { it.id }
            world.towers.forEach {
                val old = before[it.id]
                if (old != null && it.maxHp == old.maxHp && it.hp < old.hp) hitUntil[it.id] = world.tick + 24
            }
        }
        // Drops flashes that have expired, every flash when no world exists, and towers that are
        // gone or have no cell.
        hitUntil.entries.removeAll { (id, tick) ->
            world == null || tick < world.tick || towersById[id]?.cell == null
        }
        // Collects targets of structural enemies. Non-positive ids pass through; a tower id passes
        // only when that tower is present and not hidden from siege.
        val sieged = world?.enemies?.filter { EnemyTraits.structural(it.role) && it.targetId != null }
            ?.mapNotNull { it.targetId }
            ?.filter { it <= 0 || towersById[it]?.let(TowerSkills::hiddenFromSiege) == false }?.toSet()
        // Keeps only ids of placed, non-wrecked towers; these get an outline and a warning icon
        // instead of a tier badge.
        val focused = (sieged.orEmpty() + hitUntil.keys).filter {
            towersById[it]?.let { tower -> tower.cell != null && !tower.wreck } == true
        }.toSet()
        if (!bridge.reducedMotion.get() && world != null && prior?.runId == world.runId && prior.tick < world.tick) {
            val beforeTower = prior.towers.associateBy { it.id }
            val afterEnemy = world.enemies.associateBy { it.id }
            // Enemies that lost hp or disappeared this tick; a missing enemy counts because a null
            // lookup is not false.
            val struck = prior.enemies.filter { afterEnemy[it.id]?.let { current -> current.hp < it.hp } != false }
            world.towers.forEach { after ->
                val old = beforeTower[after.id]
                val source = after.cell
                // A rising attackRemaining means the cooldown restarted, so the tower attacked
                // this tick; at most 128 shots are kept.
                if (shots.size < 128 && source != null && old != null && after.attackRemaining > old.attackRemaining &&
                    after.downtime == 0 && !after.wreck) {
                    // Aims at the struck enemy nearest the tower's centre, using that enemy's
                    // pre-tick position.
                    struck.minByOrNull { distanceSquared(center(source), position(it.cell, it.next, it.progress)) }?.let { target ->
                        val style = AttackStyle.of(after.family, after.branch)
                        shots += Shot(center(source), position(target.cell, target.next, target.progress), style.seconds, style)
                    }
                }
            }
        }
        // A changed lastAttackTick marks a new hero attack. Prior enemies are searched as well, so
        // a target killed by that attack still gets a shot.
        if (!bridge.reducedMotion.get() && world != null && prior?.runId == world.runId &&
            world.hero.deployed && world.hero.cell != null && world.hero.lastAttackTick != null &&
            world.hero.lastAttackTick != prior.hero.lastAttackTick && shots.size < 128) {
            (world.enemies + prior.enemies).firstOrNull { it.id == world.hero.lastAttackTarget }?.let { target ->
                shots += Shot(position(world.hero.cell, world.hero.next, world.hero.progress),
                    position(target.cell, target.next, target.progress), AttackStyle.MARA.seconds, AttackStyle.MARA)
            }
        }
        // Shots from another run are discarded, then this world becomes the comparison base for
        // the next frame.
        if (prior?.runId != world?.runId) shots.clear(); previousWorld = world

        batch.begin()
        // Grid rows grow downward, so row y is drawn at world y 19 - y and row 0 appears at the
        // top.
        terrainCells.forEach { cell ->
                val (x, y) = cell; val screenY = 19 - y
                val t = map.terrain(cell)
                // A road cell gets a tinted border strip on each side whose neighbour is not road.
                if (t == 'r') {
                    batch.draw(assets.get("road_${map.id}"), x.toFloat(), screenY.toFloat(), 1f, 1f)
                    batch.setColor(.85f, .6f, .28f, 1f)
                    if (map.terrain(Cell(x - 1, y)) != 'r') batch.draw(assets.get("line"), x + .02f, screenY.toFloat(), .045f, 1f)
                    if (map.terrain(Cell(x + 1, y)) != 'r') batch.draw(assets.get("line"), x + .955f, screenY.toFloat(), .045f, 1f)
                    if (map.terrain(Cell(x, y - 1)) != 'r') batch.draw(assets.get("line"), x.toFloat(), screenY + .955f, 1f, .045f)
                    if (map.terrain(Cell(x, y + 1)) != 'r') batch.draw(assets.get("line"), x.toFloat(), screenY + .02f, 1f, .045f)
                    batch.color = Color.WHITE
                }
                if (t == '~') batch.draw(assets.get("water"), x.toFloat(), screenY.toFloat(), 1f, 1f)
                if (t == '#' || t == 'f') {
                    batch.color = Color(.55f, .55f, .55f, .75f)
                    // The variant 0 to 2 comes from the cell position, so it stays the same across
                    // frames: cell (2, 1) gives (34 + 31) % 3 = 2.
                    batch.draw(assets.get((if (t == 'f') "tree" else "rock") + "_${(x * 17 + y * 31) % 3}"), x + .12f, screenY + .1f, .76f, .78f)
                    batch.color = Color.WHITE
                }
            }
        renderSprite("base", center(map.exit), 1.3f)
        map.objective?.let { renderSprite("objective", center(it), 1.25f) }
        world?.let { state ->
            state.towers.forEach { tower ->
                tower.cell?.let { cell ->
                    val c = TowerPalette.color(tower.family); val alpha = if (tower.wreck || tower.recoveryRemaining > 0) .35f else if (tower.repair != null || tower.downtime > 0) .65f else 1f
                    // The palette color is packed as 0xRRGGBB and each byte becomes a channel.
                    // Wrecked or recovering towers draw at 35% alpha, repairing or down towers at
                    // 65%.
                    batch.setColor(((c ushr 16) and 255) / 255f, ((c ushr 8) and 255) / 255f, (c and 255) / 255f, alpha)
                    renderSprite(tower.family, center(cell), .88f)
                    batch.color = Color.WHITE
                }
            }
            state.enemies.forEach { enemy ->
                val point = position(enemy.cell, enemy.next, enemy.progress)
                // bob is in 1024-per-cell units, so 22 is about 0.02 cells; adding the id offsets
                // the phase so enemies do not bob in step.
                val bob = if (enemy.next != null && !bridge.reducedMotion.get()) (sin(state.tick * .65 + enemy.id) * 22).toInt() else 0
                if (enemy.windup > 0) batch.color = Color(1f, .65f, .4f, 1f)
                // Moving enemies alternate frames 0 and 1 every 5 ticks, offset by id. Bosses draw
                // at 1.1, heavy and structural roles at 0.67, the rest at 0.47.
                renderSprite("${enemy.role}_" + (if (enemy.next == null || bridge.reducedMotion.get()) 0 else ((state.tick / 5 + enemy.id) % 2).toInt()), point.copy(second = point.second + bob), if (enemy.stats.boss) 1.1f else if (enemy.role == "bulwark" || EnemyTraits.structural(enemy.role) || enemy.role == "warden" || enemy.role == "plated") .67f else .47f)
                batch.color = Color.WHITE
            }
            if (state.hero.deployed && state.hero.cell != null) {
                val moving = state.hero.next != null
                val bob = if (moving && !bridge.reducedMotion.get()) (sin(state.tick * .8) * 24).toInt() else 0
                val lastAttack = state.hero.lastAttackTick
                // The hero draws slightly larger for 6 ticks after an attack.
                val dealing = lastAttack != null && state.tick - lastAttack in 0..5
                // Reddish tint while the hero's hit flash lasts.
                if (state.tick < heroHitUntil) batch.color = Color(1f, .5f, .4f, 1f)
                renderSprite("mara_" + if (moving && !bridge.reducedMotion.get()) (state.tick / 5 % 2).toInt() else 0,
                    position(state.hero.cell, state.hero.next, state.hero.progress).copy(second = position(state.hero.cell, state.hero.next, state.hero.progress).second + bob),
                    if (dealing && !bridge.reducedMotion.get()) .84f else .78f)
                batch.color = Color.WHITE
            }
        }
        val previewCell = bridge.selection.get(); val previewType = bridge.previewFamily.get()
        // The previewed family draws as a 55% alpha ghost on the selected cell.
        if (previewCell != null && previewType != null) { val color = TowerPalette.color(previewType); batch.setColor(((color ushr 16) and 255) / 255f, ((color ushr 8) and 255) / 255f, (color and 255) / 255f, .55f); renderSprite(previewType, center(previewCell), .88f); batch.color = Color.WHITE }
        world?.let { state ->
            state.towers.forEach { tower ->
                val cell = tower.cell ?: return@forEach
                // Just below the top edge of the cell in world units.
                val y = 20 - cell.y - .02f
                if (tower.id !in focused) {
                    batch.draw(assets.get("badge"), cell.x + .02f, y - .27f, .25f, .27f)
                    // Measure at unit scale first so the tier text can be fitted into the badge.
                    font.setColor(Color.valueOf("FFE6A6")); font.data.setScale(1f); badgeGlyph.setText(font, "${tower.tier}")
                    // Fits the label into 0.22 by 0.23: a label 10 wide and 12 tall at scale 1
                    // gets min(0.022, 0.019) = 0.019.
                    font.data.setScale(min(.22f / badgeGlyph.width, .23f / badgeGlyph.height)); badgeGlyph.setText(font, "${tower.tier}")
                    // Centres the label horizontally within the 0.25-wide badge.
                    font.draw(batch, badgeGlyph, cell.x + .02f + (.25f - badgeGlyph.width) / 2f, y - .02f)
                } else batch.draw(assets.get("status_warning"), cell.x + .01f, y - .29f, .29f, .29f)
            }
        }
        // Readiness badges by tower id; a tower absent from the map is given a default Badge.
        val badges = world?.let { readiness.get(it) }.orEmpty()
        world?.towers?.forEach { tower ->
            val cell = tower.cell ?: return@forEach
            // badge yields an asset name for the corner icon, or null for none.
            TowerMapPresentation.badge(tower, badges[tower.id] ?: TowerReadiness.Badge())
                ?.let { batch.draw(assets.get(it), cell.x + .69f, 19.69f - cell.y, .29f, .29f) }
        }
        // Restores the base font scale the badge pass changed.
        font.data.setScale(.042f); batch.end()

        // Blending is on so the alpha in shot, siege and range colors takes effect.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shots.forEach {
            // Progress runs from 0 to 1 as life falls from style.seconds to 0.
            AttackVisuals.draw(shapes, it.style, it.from.first / 1024f, 20f - it.from.second / 1024f,
                it.to.first / 1024f, 20f - it.to.second / 1024f, 1f - it.life / it.style.seconds)
        }
        world?.let { state ->
            focused.forEach { id ->
                val target = towersById[id] ?: return@forEach
                val cell = target.cell ?: return@forEach
                // Recently hit towers get a redder outline than towers only under siege.
                shapes.setColor(Color.valueOf(if (id in hitUntil) "FF805A" else "FFB75C"))
                val x = cell.x + .06f; val y = 19 - cell.y + .06f
                shapes.rect(x, y, .88f, .035f); shapes.rect(x, y + .88f - .035f, .88f, .035f)
                shapes.rect(x, y, .035f, .88f); shapes.rect(x + .88f - .035f, y, .035f, .88f)
            }
            state.towers.forEach { tower ->
                val cell = tower.cell ?: return@forEach
                // Bars show only on towers that are not wrecked and are damaged or selected.
                if (!tower.wreck && (tower.hp < tower.maxHp || bridge.selection.get() == tower.cell)) renderBar(center(cell), tower.hp, tower.maxHp)
            }
            state.enemies.forEach { enemy ->
                val pos = position(enemy.cell, enemy.next, enemy.progress)
                // Markers sit 0.4 cells above the enemy's centre.
                val x = pos.first / 1024f; val y = 20 - pos.second / 1024f + .4f
                if (enemy.stats.boss) {
                    shapes.setColor(Color.valueOf("FFD18A"))
                    shapes.rect(x - .3f, y + .2f, .6f, .055f); shapes.rect(x - .3f, y + .2f, .055f, .18f)
                    shapes.rect(x - .025f, y + .2f, .055f, .22f); shapes.rect(x + .245f, y + .2f, .055f, .18f)
                }
                if (enemy.role == "bearer") {
                    shapes.setColor(Color.valueOf("FFCF7C"))
                    shapes.rectLine(x + .12f, y - .24f, x + .12f, y + .1f, .04f)
                    shapes.triangle(x + .12f, y + .1f, x + .4f, y, x + .12f, y - .1f)
                }
                // A mender shows a plus sign while its attackRemaining exceeds 105.
                if (enemy.role == "mender" && enemy.attackRemaining > 105) {
                    shapes.setColor(Color.valueOf("FFD28A"))
                    shapes.rect(x - .15f, y - .03f, .3f, .06f); shapes.rect(x - .03f, y - .15f, .06f, .3f)
                }
                if (enemy.stats.elite && !enemy.stats.boss) {
                    shapes.setColor(Color.valueOf("FFD18A"))
                    shapes.rectLine(x - .26f, y + .12f, x, y + .28f, .045f)
                    shapes.rectLine(x, y + .28f, x + .26f, y + .12f, .045f)
                }
                if (EnemyTraits.sprinting(enemy, state.tick)) {
                    shapes.setColor(Color.valueOf("FFD18A"))
                    shapes.rectLine(x - .16f, y - .08f, x, y, .035f)
                    shapes.rectLine(x, y, x + .16f, y - .08f, .035f)
                }
                if (EnemyTraits.recovering(enemy, state.tick)) {
                    shapes.setColor(Color.valueOf("FFB96B"))
                    shapes.rect(x - .12f, y - .025f, .24f, .05f); shapes.rect(x - .025f, y - .12f, .05f, .24f)
                }
            }
            state.enemies.forEach { enemy ->
                if (enemy.stats.boss || enemy.hp < enemy.stats.hp)
                    renderBar(position(enemy.cell, enemy.next, enemy.progress), enemy.hp, enemy.stats.hp, if (enemy.stats.boss) .84f else .48f)
            }
            if (state.hero.deployed && state.hero.cell != null) renderBar(position(state.hero.cell, state.hero.next, state.hero.progress), state.hero.hp, state.hero.maxHp)
            // The objective's bar is measured against a maximum of 500.
            map.objective?.let { renderBar(center(it), state.objectiveHp, 500, 1f) }
            // Siege target ids: -1 is the hero, 0 the objective, anything else a tower.
            state.enemies.forEach { enemy ->
                if (!EnemyTraits.structural(enemy.role) || enemy.targetId == null) return@forEach
                // Resolves the target cell; towers hidden from siege, or without a cell, get no
                // line.
                val target = when (enemy.targetId) { -1L -> state.hero.cell; 0L -> map.objective
                else -> towersById[enemy.targetId]?.takeUnless(TowerSkills::hiddenFromSiege)?.cell } ?: return@forEach
                // The line brightens while the enemy winds up.
                shapes.color = Color(1f, .65f, .3f, if (enemy.windup > 0) .85f else .45f)
                val pos = position(enemy.cell, enemy.next, enemy.progress)
                shapes.rectLine(pos.first / 1024f, 20f - pos.second / 1024f, target.x + .5f, 19.5f - target.y, .04f)
            }
        }
        if (world != null) {
            // The selection frame shows only when no family is previewed; a gold stroke drawn over
            // a wider black one gives an outlined edge.
            val selected = if (bridge.previewFamily.get() == null) world.towers.firstOrNull { it.cell == bridge.selection.get() } else null
            selected?.cell?.let { cell ->
                val x = cell.x - .06f
                val y = 19 - cell.y - .06f
                shapes.color.set(0f, 0f, 0f, 1f); drawFrame(x, y, 1.12f, .12f)
                shapes.color.set(1f, .9f, .55f, 1f); drawFrame(x, y, 1.12f, .055f)
            }
        }
        // Sprite draw calls for this frame are added to the bridge counter before the line pass.
        shapes.end(); bridge.spriteDrawCalls.addAndGet((batch.totalRenderCalls - renderCallsBefore).toLong())
        bridge.renderedFrames.incrementAndGet()

        shapes.begin(ShapeRenderer.ShapeType.Line)
        if (world != null) {
            world.enemies.forEach { enemy ->
                if (enemy.role == "warden") {
                    val pos = position(enemy.cell, enemy.next, enemy.progress)
                    shapes.setColor(Color(1f, .65f, .25f, .35f)); shapes.circle(pos.first / 1024f, 20f - pos.second / 1024f, .45f, 24)
                }
            }
        }
        bridge.selection.get()?.let {
            val family = bridge.previewFamily.get()
            // Placement is only revalidated when the world revision, cell or family changes.
            val key = listOf(world?.revision, it, family)
            if (key != previewValidationKey) {
                previewValidationKey = key
                // There is nothing to validate without a world or a family, or for "mara".
                previewInvalid = if (world == null || family == null || family == "mara") null
                else RoutePlanner.validatePlacement(world, it)
            }
            shapes.setColor(Color.valueOf(if (previewInvalid == null) "FFC15C" else "EC6B60"))
            // "mara" shows a fixed 2-cell radius. Other families use their catalog range from
            // family and growth only, converted from 1024 units.
            if (family != null) shapes.circle(it.x + .5f, 19.5f - it.y,
                if (family == "mara") 2f else Catalog.stats(family, growth = world?.growth ?: FrozenGrowth()).range / 1024f, 64)
            shapes.rect(it.x + .03f, 19 - it.y + .03f, .94f, .94f)
            // A tower on the selected cell shows its own range for its tier and branch.
            world?.towers?.firstOrNull { tower -> tower.cell == it }?.let { occupant ->
                val range = Catalog.stats(occupant.family, occupant.tier, occupant.branch, world.growth).range
                shapes.circle(it.x + .5f, 19.5f - it.y, range / 1024f, 64)
            }
        }
        // The route shows during preparation, or in maze mode while a cell is selected.
        if (world != null && (world.phase == Phase.PREPARATION || (world.config.maze && bridge.selection.get() != null))) {
            val family = bridge.previewFamily.get()
            val selected = bridge.selection.get()
            // A valid previewed placement counts as occupied, so the drawn route shows how that
            // tower would reroute enemies.
            val occupied = RoutePlanner.occupied(world) +
                if (family != null && family != "mara" && selected != null && previewInvalid == null) setOf(selected) else emptySet()
            val key = Triple(map.id, world.config.maze, occupied)
            if (key != routeKey) {
                routeKey = key; cachedRoute = RoutePlanner.field(map, occupied, world.config.maze)
            }
            // routeKey and cachedRoute are assigned together, so a matching key means a field was
            // built.
            val route = cachedRoute!!
            shapes.setColor(Color(1f, .65f, .24f, .8f))
            map.entries.forEach { entry ->
                var cell = entry; repeat(240) {
                    val next = route.next(cell) ?: return@repeat
                    shapes.line(cell.x + .5f, 19.5f - cell.y, next.x + .5f, 19.5f - next.y); cell = next
                }
            }
        }
        shapes.end(); Gdx.gl.glDisable(GL20.GL_BLEND)
    }

    private fun renderSprite(name: String, point: Pair<Int, Int>, size: Float) {
        // Converts a 1024-unit point to world coordinates with y flipped and centres a square
        // sprite there; the shadow is offset down-right and drawn at 80% height.
        val x = point.first / 1024f - size / 2; val y = 20 - point.second / 1024f - size / 2
        batch.draw(assets.get("shadow"), x + .13f, y - .1f, size, size * .8f)
        batch.draw(assets.get(name), x, y, size, size)
    }

    private fun renderBar(point: Pair<Int, Int>, value: Int, maximum: Int, width: Float = .76f) {
        val x = point.first / 1024f - width / 2; val y = 20 - point.second / 1024f - .52f
        shapes.setColor(Color.valueOf("35200C")); shapes.rect(x, y, width, .075f)
        // The fill turns red below 30%: 29 of 100 gives 2900 < 3000. Multiplying as Long keeps
        // both products from overflowing Int.
        shapes.setColor(Color.valueOf(if (value * 100L < maximum * 30L) "EC6B60" else "FFC15C")); shapes.rect(x, y, width * value / maximum, .075f)
    }

    /**
     * Draws a square outline of the given size from four strips of width stroke.
     */
    private fun drawFrame(x: Float, y: Float, size: Float, stroke: Float) {
        shapes.rect(x, y, size, stroke); shapes.rect(x, y + size - stroke, size, stroke)
        shapes.rect(x, y, stroke, size); shapes.rect(x + size - stroke, y, stroke, size)
    }

    /**
     * Timing is reset on both pause and resume. Pause also has the bridge freeze and flush, and
     * resume invalidates the field.
     */
    override fun pause() { timing.reset(); bridge.freezeAndFlush() }
    override fun resume() { timing.reset(); bridge.invalidateField() }
    /**
     * Releases the GL resources created in create, then the bridge.
     */
    override fun dispose() { assets.dispose(); batch.dispose(); shapes.dispose(); font.dispose(); bridge.dispose() }
}
