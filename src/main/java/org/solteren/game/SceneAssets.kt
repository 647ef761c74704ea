/*
 * Draws every map tile, prop, unit sprite, status badge and tower card into Pixmaps at
 * construction time, packs them into one TextureAtlas and then serves the packed regions by id.
 * Each image goes through make, which runs a drawing block, can remap the colors through
 * WarmColors and stores the result in originals. After all drawing is done, init packs originals
 * in insertion order, builds the atlas textures and copies each region into regions. Order
 * matters: the animation frames copy base sprites out of originals, so those sprites must be made
 * first, and no pixmap is disposed until packing has finished. Tower tier ids are aliases of the
 * plain tower region, and dispose releases the atlas and the packer.
 */
package org.solteren.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.PixmapPacker
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.Disposable
import org.solteren.sim.Catalog
import org.solteren.sim.EnemyTraits
import org.solteren.sim.Maps
import org.solteren.sim.TowerEvolution

/** Procedurally drawn texture atlas for map tiles, props, units and icons. */
class SceneAssets : Disposable {
  /**
   * Lookup table behind get, filled only after packing; it also holds the tier aliases such as
   * "watch_1" that point at the same region as "watch".
   */
  private val regions = linkedMapOf<String, TextureRegion>()
  /**
   * Uses 1024-square RGBA pages with 2 pixels of padding between regions. The final true copies each
   * region's border pixels into its padding.
   */
  private val packer = PixmapPacker(1024, 1024, Pixmap.Format.RGBA8888, 2, true)
  /**
   * Starts empty and receives its regions and textures from packer.updateTextureAtlas; it owns
   * those textures until dispose.
   */
  private val atlas = TextureAtlas()
  /**
   * Insertion-ordered, so pack order follows creation order; a repeated name would replace the
   * earlier entry here, but retained still keeps both for disposal.
   */
  private val originals = linkedMapOf<String, Pixmap>()
  /**
   * Every pixmap make creates, kept so all of them can be disposed once the packer has copied
   * them.
   */
  private val retained = mutableListOf<Pixmap>()

  init {
    // Two tiles per map id, a plain one and a road; the hex colors used throughout are inputs to
    // the WarmColors remap in make, not final colors, unless monochrome is false.
    Maps.ids.forEach { mapId ->
      make(mapId) { p ->
        p.color("000000")
        p.fill()
      }
      make("road_$mapId") { p ->
        p.color("000000")
        p.fill()
        // Only the "pine" map gets a different road stroke color.
        p.color(if (mapId == "pine") "607067" else "68747C")
        p.drawLine(27, 31, 36, 31)
      }
    }
    make("line") { p ->
      p.color("FFFFFF")
      p.fill()
    }
    // Three variants each of tree_ and rock_; these names start with "tree" and "rock", so make
    // passes continuous = true to WarmColors for them.
    repeat(3) { variant ->
      make("tree_$variant") { p ->
        p.color("708C79")
        when (variant) {
          0 -> {
            listOf(7, 20, 32).forEach { center ->
              val halfWidth = center / 3 + 12
              val bottom = center + 22
              p.drawLine(32, center, 32 - halfWidth, bottom)
              p.drawLine(32 - halfWidth, bottom, 32 + halfWidth, bottom)
              p.drawLine(32 + halfWidth, bottom, 32, center)
            }
            // Trunk runs from just under the widest tier to the bottom edge.
            p.drawLine(32, 47, 32, 62)
          }
          1 -> {
            p.drawLine(31, 61, 34, 13)
            p.drawLine(33, 24, 15, 9)
            p.drawLine(32, 37, 9, 26)
            p.drawLine(33, 30, 52, 15)
            p.drawLine(32, 46, 54, 32)
            p.drawLine(19, 13, 18, 4)
            p.drawLine(48, 19, 57, 20)
          }
          else -> {
            p.drawCircle(23, 27, 17)
            p.drawCircle(40, 24, 17)
            p.drawCircle(34, 41, 18)
            p.drawLine(32, 43, 32, 62)
            p.color("354B40")
            p.drawLine(18, 42, 28, 47)
            p.drawLine(40, 8, 48, 13)
          }
        }
      }
      make("rock_$variant") { p ->
        p.color("7F8D93")
        when (variant) {
          0 -> {
            p.drawLine(5, 51, 16, 20)
            p.drawLine(16, 20, 39, 9)
            p.drawLine(39, 9, 57, 27)
            p.drawLine(57, 27, 54, 52)
            p.drawLine(54, 52, 5, 51)
            p.drawLine(16, 20, 30, 34)
            p.drawLine(39, 9, 30, 34)
            p.drawLine(30, 34, 54, 52)
          }
          1 -> {
            p.drawRectangle(10, 22, 16, 35)
            p.drawRectangle(28, 8, 14, 48)
            p.drawRectangle(44, 31, 12, 25)
            p.color("B1BEBB")
            p.drawLine(29, 8, 40, 8)
            p.drawLine(11, 22, 24, 22)
            p.color("3A4D53")
            p.drawLine(31, 17, 31, 50)
            p.drawLine(15, 31, 15, 50)
          }
          else -> {
            p.drawCircle(20, 37, 15)
            p.drawCircle(43, 42, 13)
            p.drawCircle(35, 17, 9)
            p.color("3A4D53")
            p.drawLine(11, 38, 24, 45)
            p.drawLine(38, 44, 48, 47)
            p.drawLine(31, 16, 38, 20)
          }
        }
      }
    }
    // Full-size square outline drawn over a filled tile.
    make("badge") { p ->
      p.color("000000")
      p.fill()
      p.color("68747C")
      p.drawRectangle(0, 0, 64, 64)
    }
    make("water") { p ->
      p.color("000000")
      p.fill()
      p.color("526F7C")
      // y takes 12, 32 and 52, giving three pairs of offset strokes.
      for (y in 12..52 step 20) {
        p.drawLine(8, y, 26, y - 2)
        p.drawLine(36, y + 4, 54, y + 2)
      }
    }
    make("shadow") { p ->
      p.setColor(0f, 0f, 0f, 0f)
      // Clears to fully transparent before drawing; this works because a new pixmap still blends
      // SourceOver while the block runs, and make keeps each pixel's alpha when it remaps.
      p.fill()
      p.setColor(0f, 0f, 0f, 0.26f)
      p.fillCircle(32, 32, 27)
    }
    // Its name starts with "tree", so it also gets continuous = true, even though it is a separate
    // id from tree_0 to tree_2.
    make("tree") { p ->
      p.setColor(0f, 0f, 0f, 0f)
      p.fill()
      p.color("637D6B")
      p.drawLine(32, 6, 10, 51)
      p.drawLine(10, 51, 54, 51)
      p.drawLine(54, 51, 32, 6)
      p.drawLine(32, 51, 32, 61)
      p.drawLine(32, 16, 17, 44)
      p.drawLine(32, 28, 45, 48)
      p.drawLine(20, 34, 32, 36)
    }
    make("rock") { p ->
      p.setColor(0f, 0f, 0f, 0f)
      p.fill()
      p.color("75818A")
      p.drawLine(6, 50, 16, 16)
      p.drawLine(16, 16, 47, 9)
      p.drawLine(47, 9, 58, 43)
      p.drawLine(58, 43, 6, 50)
      p.drawLine(16, 16, 38, 33)
      p.drawLine(38, 33, 58, 43)
      p.color("A1ADA9")
      p.drawLine(17, 17, 46, 10)
      p.drawLine(17, 18, 30, 28)
      p.color("3B494C")
      p.drawLine(7, 52, 50, 54)
    }

    (Catalog.enemyRoles + listOf("wreck", "mara", "base", "objective")).forEach { role ->
      make(role) { p ->
        p.setColor(0f, 0f, 0f, 0f)
        p.fill()
        // Any role from Catalog.enemyRoles with no case here falls into the empty else and is left
        // fully transparent, though it still gets an atlas entry.
        when (role) {
          "raider" -> {
            p.color("D8B897")
            p.fillCircle(31, 14, 8)
            p.color("C18155")
            p.fillRectangle(19, 26, 25, 28)
            p.color("695B53")
            p.fillRectangle(11, 25, 16, 31)
            p.color("B9A898")
            p.drawRectangle(11, 25, 16, 31)
          }
          "runner" -> {
            p.color("E3C5A3")
            p.fillCircle(32, 17, 9)
            p.color("CE7C49")
            p.fillRectangle(23, 28, 18, 23)
            p.color("573D35")
            p.fillRectangle(22, 48, 8, 11)
            p.fillRectangle(36, 45, 8, 12)
          }
          "bearer" -> {
            p.color("8A5124")
            p.fillRectangle(24, 28, 18, 29)
            p.color("FFD08B")
            p.fillCircle(32, 18, 8)
            p.fillRectangle(47, 2, 4, 57)
            p.fillTriangle(47, 3, 61, 10, 47, 23)
            p.color("4A2C12")
            p.fillRectangle(27, 42, 5, 17)
            p.fillRectangle(35, 42, 5, 17)
          }
          "sapper" -> {
            p.color("6E3D19")
            p.fillRectangle(12, 26, 40, 28)
            p.color("F8BA6A")
            p.fillRectangle(26, 5, 10, 36)
            p.fillTriangle(31, 1, 18, 17, 44, 17)
            p.color("37210F")
            p.fillCircle(13, 52, 9)
            p.fillCircle(51, 52, 9)
            p.color("FFDA8D")
            p.fillRectangle(19, 33, 26, 5)
          }
          "plated" -> {
            p.color("66401E")
            p.fillRectangle(7, 15, 50, 40)
            p.color("F1BE7B")
            p.fillTriangle(32, 3, 8, 29, 56, 29)
            p.fillRectangle(13, 29, 38, 20)
            p.color("825329")
            p.drawRectangle(18, 32, 28, 13)
            p.color("3B2410")
            p.fillRectangle(9, 51, 46, 10)
          }
          "mender" -> {
            p.color("466C68")
            p.fillCircle(32, 32, 25)
            p.color("D7F2E4")
            p.fillRectangle(27, 12, 10, 40)
            p.fillRectangle(12, 27, 40, 10)
            p.color("213C37")
            p.fillCircle(32, 32, 5)
          }
          "warden" -> {
            p.color("526B83")
            p.fillTriangle(8, 10, 56, 10, 32, 60)
            p.fillRectangle(8, 10, 48, 23)
            p.color("DFECF4")
            p.drawRectangle(13, 15, 38, 19)
            p.drawLine(13, 34, 32, 53)
            p.drawLine(32, 53, 51, 34)
            p.fillRectangle(28, 20, 8, 22)
          }
          "objective" -> {
            p.color("486166")
            p.fillRectangle(8, 43, 48, 17)
            p.color("BCCFCA")
            p.fillRectangle(29, 10, 7, 43)
            p.color("8AD6DA")
            p.drawCircle(32, 14, 13)
            p.drawCircle(32, 14, 22)
            p.fillCircle(32, 14, 5)
          }
          "base" -> {
            p.color("576663")
            p.fillRectangle(5, 15, 54, 44)
            p.color("81918A")
            p.fillTriangle(0, 22, 32, 2, 64, 22)
            p.color("E99A51")
            p.fillRectangle(13, 29, 9, 12)
            p.fillRectangle(42, 29, 9, 12)
            p.color("203634")
            p.fillRectangle(28, 39, 10, 20)
          }
          "mara" -> {
            p.color("162D33")
            p.fillCircle(32, 30, 24)
            p.color("E1CBA4")
            p.fillCircle(32, 18, 9)
            p.color("8AD6DA")
            p.fillRectangle(20, 29, 24, 22)
            p.color("BBCAC2")
            p.fillRectangle(14, 27, 8, 22)
            p.color("E99A51")
            p.fillRectangle(42, 33, 10, 14)
          }
          "siege" -> {
            p.color("362F2D")
            p.fillRectangle(5, 8, 11, 49)
            p.fillRectangle(48, 8, 11, 49)
            p.color("AA693E")
            p.fillRectangle(16, 13, 32, 41)
            p.color("E99A51")
            p.fillRectangle(23, 3, 17, 31)
            p.color("3B3733")
            p.fillCircle(31, 33, 10)
            p.color("F6C076")
            p.fillCircle(31, 33, 5)
          }
          "wreck" -> {
            p.color("3A3833")
            p.fillRectangle(9, 18, 47, 36)
            p.color("6D5A4D")
            p.fillTriangle(12, 50, 28, 8, 50, 50)
            p.color("E99A51")
            p.drawLine(15, 18, 48, 51)
            p.drawLine(48, 18, 15, 51)
          }
          "bulwark" -> {
            p.color("51494A")
            p.fillRectangle(5, 10, 54, 48)
            p.color("B7A18A")
            p.fillRectangle(14, 7, 36, 44)
            p.color("7B685A")
            p.fillRectangle(19, 16, 26, 28)
            p.color("E99A51")
            p.fillRectangle(22, 24, 20, 5)
          }
          "courier" -> {
            p.color("A16632")
            p.fillRectangle(12, 29, 40, 17)
            p.color("FFD190")
            p.fillCircle(35, 16, 8)
            p.fillTriangle(22, 22, 44, 22, 32, 38)
            p.color("CF8A43")
            p.fillCircle(15, 48, 10)
            p.fillCircle(49, 48, 10)
            p.color("2B1B0E")
            p.fillCircle(15, 48, 5)
            p.fillCircle(49, 48, 5)
          }
          else -> {}
        }
      }
    }
    // Makes four badges (waiting_upgrade, ready_upgrade, waiting_branch, ready_branch), loading
    // the icon file again for each one.
    listOf("upgrade", "branch").forEach { iconName ->
      listOf(false, true).forEach { active ->
        val icon = Pixmap(
          Gdx.files.internal("icons/${if (iconName == "branch") "git-branch" else "arrow-up"}.png"),
        )
        try {
          // The icon is scaled into a 48-pixel square at offset 8, so it sits inside the 31-radius
          // disc; because make remaps it too, the icon's own colors are not kept.
          make("${if (active) "ready" else "waiting"}_$iconName") { p ->
            p.color("000000")
            p.fillCircle(32, 32, 31)
            p.color(if (active) "FFD38A" else "A27A4C")
            p.drawCircle(32, 32, 30)
            p.drawPixmap(
              icon,
              0,
              0,
              icon.width,
              icon.height,
              8,
              8,
              48,
              48,
            )
          }
        } finally {
          // Runs even if drawing throws, so the loaded icon is always released; make has already
          // copied its pixels by then.
          icon.dispose()
        }
      }
    }
    // Two animation frames per unit, drawn over the base sprite.
    (listOf("mara") + Catalog.enemyRoles).forEach { role ->
      repeat(2) { swingPose ->
        make("${role}_$swingPose") { p ->
          p.drawPixmap(originals.getValue(role), 0, 0)
          // Each frame first copies the base sprite from originals, so getValue throws if a role
          // has no base sprite, and the copied pixels pass through the WarmColors remap a second
          // time. Non-structural roles other than plated and courier get legs and a visor, and the
          // rest get side treads.
          if (
            !EnemyTraits.structural(role) && role != "plated" && role != "courier"
          ) {
            p.color("1B292D")
            p.fillRectangle(20, 46, 25, 17)
            p.color(if (role == "mara") "AFCBC9" else "9B8A79")
            // The legs swap between frames: in pose 0 the left leg is at y 48 with height 10 and
            // the right at y 52 with height 6, and pose 1 swaps these, so both legs always end at
            // row 58.
            p.fillRectangle(22, 48 + swingPose * 4, 7, 10 - swingPose * 4)
            p.fillRectangle(36, 52 - swingPose * 4, 7, 6 + swingPose * 4)
            p.color("0B171C")
            p.fillRectangle(25, 16, 16, 4)
            p.color(if (role == "mara") "C2FBF1" else "ECCD9B")
            p.fillRectangle(27, 17, 4, 2)
            p.fillRectangle(35, 17, 4, 2)
            when (role) {
              "runner" -> {
                p.color("FFD38A")
                p.fillTriangle(18, 26, 3, 36, 20, 34)
                p.drawLine(39, 30, 52, 39)
              }
              "raider" -> {
                p.color("D5DFD6")
                p.drawRectangle(9, 25, 17, 29)
                p.drawLine(48, 20, 48, 47)
                p.fillTriangle(48, 15, 44, 24, 52, 24)
              }
              "mender" -> {
                p.color("9B784F")
                p.fillRectangle(8, 30, 15, 19)
                p.color("FFD38A")
                p.drawRectangle(8, 30, 15, 19)
              }
              "bearer" -> {
                p.color("FFD38A")
                p.drawLine(48, 4, 59, 11)
                p.drawLine(48, 7, 58, 14)
              }
              "bulwark" -> {
                p.color("FFD38A")
                p.drawRectangle(9, 11, 46, 43)
                p.fillRectangle(21, 24, 22, 4)
              }
              "warden" -> {
                p.color("FFD38A")
                p.drawLine(15, 17, 32, 45)
                p.drawLine(49, 17, 32, 45)
              }
              "mara" -> {
                p.color("3A7C83")
                p.fillTriangle(20, 28, 10, 51, 27, 48)
                p.color("F4CCA0")
                p.fillRectangle(44, 26, 5, 18)
                p.color("DEEFEB")
                p.fillRectangle(45, 20, 4, 11)
                p.color("D1F1E4")
                p.drawLine(20, 28, 12, 47)
                p.color("FFD38A")
                p.drawCircle(29, 34, 4)
                p.fillRectangle(28, 37, 3, 9)
                p.fillRectangle(30, 42, 5, 3)
                p.color("43585E")
                p.fillRectangle(13, 27, 7, 20)
                p.color("C1D5D0")
                p.drawRectangle(12, 26, 8, 21)
              }
            }
            // These extras follow the role switch, so they are drawn on top of the mender and
            // warden details above.
            if (role == "mender") {
              p.color("D8F5E7")
              p.fillRectangle(43, 26, 5, 18)
              p.fillRectangle(39, 32, 13, 5)
            }
            if (role == "warden") {
              p.color("C7E4F2")
              p.drawCircle(32, 33, 25)
            }
          } else {
            p.color("D5AC78")
            // Courier is the only tread-style role that gets no body outline.
            if (role != "courier") {
              p.drawRectangle(18, 15, 28, 35)
            }
            // Treads at y 12, 22, 32, 42 and 52, moved down 3 pixels in pose 1; the lowest one
            // covers rows 55 to 57 and stays inside the 64-pixel image.
            for (y in 12..52 step 10) {
              p.color("8D8177")
              p.fillRectangle(5, y + swingPose * 3, 10, 3)
              p.fillRectangle(49, y + swingPose * 3, 10, 3)
            }
            when (role) {
              "plated" -> {
                p.color("FFDA91")
                p.drawLine(9, 23, 32, 5)
                p.drawLine(32, 5, 55, 23)
                p.drawRectangle(15, 31, 34, 16)
              }
              "sapper" -> {
                p.color("FFD38A")
                p.fillTriangle(31, 0, 20, 16, 42, 16)
                p.drawLine(18, 33, 46, 33)
              }
              "siege" -> {
                p.color("F4D39B")
                p.drawRectangle(22, 1, 19, 24)
                p.color("1E2526")
                p.fillRectangle(27, 2, 8, 17)
              }
              "courier" -> {
                p.color("FFD38A")
                p.fillTriangle(8, 21, 2, 33, 22, 24)
                p.drawLine(26, 21, 45, 21)
              }
            }
          }
        }
      }
    }
    // Tower cards are 256 pixels with monochrome = false, so their colors skip the remap; each
    // icon is scaled into a 200-pixel square inside a 240-pixel frame.
    listOf(
      "watch" to "crosshair",
      "mortar" to "bomb",
      "relay" to "antenna",
      "lance" to "move-up-right",
      "pulse" to "radio-tower",
      "coil" to "zap",
      "shredder" to "swords",
      "citadel" to "castle",
    ).forEach { (tower, icon) ->
      val source = Pixmap(Gdx.files.internal("icons/$icon.png"))
      // The finally releases the source icon whether or not make succeeds.
      try {
        make(tower, 256, false) { p ->
          p.color("000000")
          p.fillRectangle(8, 8, 240, 240)
          p.color("3F3426")
          p.drawRectangle(8, 8, 240, 240)
          p.drawPixmap(source, 0, 0, source.width, source.height, 28, 28, 200, 200)
        }
      } finally {
        source.dispose()
      }
    }
    // Status badges are 64 pixels and remapped, with the icon scaled to 54 pixels at offset 5 over
    // a 31-radius disc.
    listOf("repair" to "wrench", "clock" to "clock", "warning" to "triangle-alert").forEach { (state, icon) ->
      val source = Pixmap(Gdx.files.internal("icons/$icon.png"))
      try {
        make("status_$state") { p ->
          p.color("000000")
          p.fillCircle(32, 32, 31)
          p.drawPixmap(source, 0, 0, source.width, source.height, 5, 5, 54, 54)
        }
      } finally {
        source.dispose()
      }
    }
    // Packing happens only after every make call, so the frame copies above could still read from
    // originals.
    originals.forEach { (id, pixmap) -> packer.pack(id, pixmap) }
    // Builds or refreshes the atlas textures from the packer pages, using a mipmapped min filter
    // and a linear mag filter.
    packer.updateTextureAtlas(
      atlas,
      Texture.TextureFilter.MipMapLinearLinear,
      Texture.TextureFilter.Linear,
      true,
      false,
    )
    // checkNotNull throws IllegalStateException if any packed id has no matching region, so a
    // packing failure shows up here and not later in get.
    originals.keys.forEach { id -> regions[id] = checkNotNull(atlas.findRegion(id)) }
    // For every tower in Catalog.towers, ids tower_1 to tower_MAX_TIER all reuse the plain tower
    // region; for example, a MAX_TIER of 3 gives watch_1, watch_2 and watch_3. getValue throws if
    // a catalog tower has no card drawn above.
    Catalog.towers.keys.forEach { tower -> (1..TowerEvolution.MAX_TIER).forEach { regions["${tower}_$it"] = regions.getValue(tower) } }
    // The packer has drawn each pixmap into its own pages, so the sources can now be released.
    retained.forEach(Pixmap::dispose)
    retained.clear()
    originals.clear()
  }

  /**
   * Draws one image: it creates a size-square RGBA8888 pixmap, runs block on it, remaps the colors
   * when monochrome is true and registers the result under name.
   */
  private fun make(
    name: String,
    size: Int = 64,
    monochrome: Boolean = true,
    block: (Pixmap) -> Unit,
  ) {
    val p = Pixmap(size, size, Pixmap.Format.RGBA8888)
    block(p)
    // Prefix tests pick out roads, every tree and rock id, and water; this flag is the second
    // argument WarmColors.rgb receives.
    val continuous =
      name.startsWith("road_") || name.startsWith("tree") || name.startsWith("rock") || name == "water"
    // With Blending.None, drawPixel writes each value exactly, alpha included, instead of blending
    // it over the pixel already there.
    p.blending = Pixmap.Blending.None
    if (monochrome) {
      // Remaps the RGB channels through WarmColors, keeping each pixel's alpha.
      for (y in 0 until p.height) {
        for (x in 0 until p.width) {
          val c = p.getPixel(x, y)
          // RGBA8888 packs RGB in the top 24 bits and alpha in the low byte; for 0x68747CFF,
          // WarmColors gets 0x68747C and the alpha 0xFF is put back after the shift.
          p.drawPixel(x, y, (WarmColors.rgb(c ushr 8, continuous) shl 8) or (c and 0xff))
        }
      }
    }
    // Recorded before originals so that a pixmap replaced under a duplicate name is still
    // disposed.
    retained += p
    originals[name] = p
  }

  private fun Pixmap.color(hex: String) {
    // Color.valueOf parses the hex; six digits give full alpha, so translucent colors are set with
    // setColor floats instead.
    setColor(Color.valueOf(hex))
  }

  /**
   * Returns the shared region; an unknown id throws NoSuchElementException.
   */
  operator fun get(id: String): TextureRegion = regions.getValue(id)

  /**
   * Regions handed out earlier point into atlas textures, so they must not be drawn after this
   * call.
   */
  override fun dispose() {
    regions.clear()
    atlas.dispose()
    packer.dispose()
  }
}
