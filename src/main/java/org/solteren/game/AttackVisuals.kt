/*
 * Draws one frame of a tower attack from a source point to a target with a ShapeRenderer. draw
 * clamps progress, then works out the direction, a unit perpendicular and a fading colour before
 * choosing each style's shapes. Lines and rings go through rectLine, so each of their strokes is a
 * thick rectangle.
 */
package org.solteren.game

import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object AttackVisuals {
    fun draw(s: ShapeRenderer, style: AttackStyle, fx: Float, fy: Float, tx: Float, ty: Float, progress: Float) {
        val t = progress.coerceIn(0f, 1f)
        val dx = tx - fx
        val dy = ty - fy
        // The .01 floor keeps division by len finite when the source and target coincide.
        val len = sqrt(dx * dx + dy * dy).coerceAtLeast(.01f)
        // (nx, ny) is (dx, dy) turned a quarter turn and scaled to length 1, and it offsets
        // strokes sideways.
        val nx = -dy / len
        val ny = dx / len
        val px = fx + dx * t
        val py = fy + dy * t
        // Alpha falls linearly from 1 at t=0 to .45 at t=1; for example, t=.5 gives .725.
        val fade = .45f + (1f - t) * .55f
        s.color.set(1f, .72f, .30f, fade)
        when (style) {
            AttackStyle.WATCH -> {
                line(s, px - dx / len * .20f, py - dy / len * .20f, px, py, .045f); s.circle(
                px,
                py,
                .045f,
                6
            )
            }

            // The shell flies during the first 65% of progress and bursts for the rest.
            AttackStyle.MORTAR -> if (t < .65f) {
                val a = t / .65f
                val x = fx + dx * a
                // The lift follows a half sine, which is zero at both ends and .75 at a=.5.
                val y = fy + dy * a + sin(a * PI.toFloat()) * .75f
                s.circle(x, y, .09f, 8)
            } else {
                // Rescales t from .65..1 to 0..1. For example, t=.8 gives a≈.43, a ring of radius
                // ≈.36 and a core of radius ≈.068.
                val a = (t - .65f) / .35f;
                ring(s, tx, ty, .12f + a * .55f, .06f); s.circle(
                tx,
                ty,
                .12f * (1f - a),
                8
            )
            }

            AttackStyle.RELAY -> {
                repeat(3) { i ->
                    val a = (t + i * .28f) % 1f;
                    ring(
                    s,
                    fx + dx * a,
                    fy + dy * a,
                    .08f + a * .10f
                )
                }; ring(s, tx, ty, .15f + t * .30f)
            }

            AttackStyle.LANCE -> {
                // The beam overshoots the target by .45 and thins from .067 to .012 as t rises.
                line(s, fx, fy, tx + dx / len * .45f, ty + dy / len * .45f, .012f + (1f - t) * .055f)
                line(s, fx + nx * .07f, fy + ny * .07f, tx + nx * .07f, ty + ny * .07f, .012f)
                val baseX = tx - dx / len * .20f
                val baseY = ty - dy / len * .20f; s.triangle(tx, ty, baseX + nx * .12f, baseY + ny * .12f, baseX - nx * .12f, baseY - ny * .12f)
            }

            AttackStyle.PULSE -> {
                ring(s, tx, ty, .12f + t * .62f, .045f)
                ring(s, tx, ty, .08f + t * .38f)
                repeat(4) { i ->
                    val a = i * PI.toFloat() / 2f
                    val r = .10f + t * .55f; s.circle(
                    tx + cos(a) * r,
                    ty + sin(a) * r,
                    .045f,
                    6
                )
                }
            }

            AttackStyle.COIL -> {
                var ox = fx;
                var oy = fy
                for (i in 1..7) {
                    val a = i / 7f
                    val w = if (i % 2 == 0) -.13f else .13f;
                    // The vertices alternate .13 to either side of the path. The seventh has no
                    // offset, so the zigzag ends exactly on the target.
                    val x = fx + dx * a + nx * w * if (i == 7) 0f else 1f
                    val y = fy + dy * a + ny * w * if (i == 7) 0f else 1f
                    line(s, ox, oy, x, y, .035f); ox = x; oy = y
                }; ring(s, tx, ty, .10f + t * .13f)
            }

            AttackStyle.SHREDDER -> {
                repeat(3) { i ->
                    val o = (i - 1) * .07f; line(
                    s,
                    px - dx / len * .13f + nx * o,
                    py - dy / len * .13f + ny * o,
                    px + nx * o,
                    py + ny * o,
                    .025f
                )
                }
                val baseX = fx + dx / len * .20f
                val baseY = fy + dy / len * .20f
                // The triangle's tip is on the source, and its base lies .20 toward the target.
                s.triangle(fx, fy, baseX + nx * .11f, baseY + ny * .11f, baseX - nx * .11f, baseY - ny * .11f)
            }

            // The launch uses 55% of progress, with a lower .35 arc and a ring that grows around
            // the source.
            AttackStyle.CITADEL -> if (t < .55f) {
                val a = t / .55f;
                val y = fy + dy * a + sin(a * PI.toFloat()) * .35f
                s.circle(fx + dx * a, y, .13f, 10); ring(s, fx, fy, .10f + a * .20f)
            } else {
                val a = (t - .55f) / .45f; ring(s, tx, ty, .14f + a * .85f, .07f)
                repeat(6) { i ->
                    val ang = i * PI.toFloat() / 3f
                    val r = .7f * a
                    line(
                        s,
                        tx + cos(ang) * r,
                        ty + sin(ang) * r,
                        tx + cos(ang) * (r + .15f),
                        ty + sin(ang) * (r + .15f),
                        .045f
                    )
                }
            }

            AttackStyle.MARA -> {
                s.circle(px, py, .065f, 8)
                // After 65% of progress, a cross of two diagonals .28 across appears on the
                // target.
                if (t > .65f) {
                    line(
                        s,
                        tx - .14f,
                        ty - .14f,
                        tx + .14f,
                        ty + .14f
                    ); line(s, tx - .14f, ty + .14f, tx + .14f, ty - .14f)
                }
            }
        }
    }

    private fun line(s: ShapeRenderer, x1: Float, y1: Float, x2: Float, y2: Float, w: Float = .035f) =
        s.rectLine(x1, y1, x2, y2, w)

    /**
     * Approximates a circle with 16 straight segments; r is the radius and w the stroke width.
     */
    private fun ring(s: ShapeRenderer, x: Float, y: Float, r: Float, w: Float = .025f) {
        val n = 16;
        for (i in 0 until n) {
            val a = PI * 2 * i / n;
            val b = PI * 2 * (i + 1) / n
            line(s, x + cos(a).toFloat() * r, y + sin(a).toFloat() * r, x + cos(b).toFloat() * r, y + sin(b).toFloat() * r, w)
        }
    }
}
