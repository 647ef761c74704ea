/*
 * Defines the game's fixed map layouts as 20-row, 12-column character grids and provides lookup,
 * description and selection over them. Two maps spell out their rows directly. The rest go through
 * layout, which fills in road between each route's corner points, stamps blocked terrain from area
 * rectangles or explicit cell lists, then places an optional objective. Every map is built when
 * Maps is first initialized, so a malformed route or objective fails at that moment. Maps are
 * split into legacy and selectable lists; all joins them for get and description, while
 * newSelection and random only yield selectable maps.
 */
package org.solteren.sim

/**
 * Property order matters: legacy, selectable and all read the map properties while the object
 * initializes, so each map must be declared above any list that names it.
 */
object Maps {
    /**
     * Each string is one row y, counted from 0 at the top, and each character is column x. Cell(1,
     * 0) is the 'r' at index 1 of row 0, and the destination Cell(10, 19) is the 'r' at index 10
     * of the last row.
     */
    val pine = MapDefinition(
        "pine",
        "Pine Relay",
        listOf(
            ".r..........",
            ".r..........",
            "fr..........",
            ".r.........f",
            ".rrrrrrrr..f",
            "........r...",
            "f.......r...",
            "f.......r..f",
            "........r...",
            "...rrrrrr...",
            "...r.......f",
            "ff.r.......f",
            "f..r.......f",
            "...r........",
            "...rrrrrrrr.",
            "..........r.",
            "..........r.",
            "ff.....f..r.",
            "f.....ff..r.",
            "......f...r.",
        ),
        listOf(Cell(1, 0)),
        Cell(10, 19),
    )

    /**
     * The spawns are the 'r' cells at x 1 and x 10 of row 0. The objective Cell(7, 11) matches the
     * 'o' already drawn in row 11, so the grid and that argument must be kept in step by hand.
     */
    val basalt = MapDefinition(
        "basalt",
        "Basalt Works",
        listOf(
            ".r........r.",
            ".r.##..#..r.",
            ".r.##..##.r.",
            ".r........r.",
            ".r........r.",
            ".rrrrrrrrrr.",
            ".....r......",
            ".....r..~~..",
            ".....r..~~..",
            ".....r..~~##",
            "..rrrr.....#",
            "..r....o....",
            "..r...#.....",
            "#.r...##....",
            "#.r.........",
            "#.rrrrrrrr..",
            ".........r..",
            "....~....r..",
            "....~~...r.#",
            "....~~...r.#",
        ),
        listOf(Cell(1, 0), Cell(10, 0)),
        Cell(9, 19),
        Cell(7, 11),
    )

    /**
     * layout fills each straight leg, so Cell(1, 3) to Cell(10, 3) marks x 1 through 10 on row 3.
     * The first cell is the spawn and Cell(9, 19) is the destination.
     */
    val ridge = layout(
        "ridge",
        "Switchback Ridge",
        routes = listOf(
            listOf(Cell(1, 0), Cell(1, 3), Cell(10, 3), Cell(10, 8), Cell(2, 8), Cell(2, 13), Cell(9, 13), Cell(9, 19)),
        ),
        blocked = area(4..6, 5..6, '#') + area(5..6, 10..11, '#') + area(0..1, 16..18, 'f'),
    )

    /**
     * Both routes share every corner from Cell(5, 2) on, so the second only adds the stretch from
     * x 11 to x 5 on row 2.
     */
    val crosswind = layout(
        "crosswind",
        "Crosswind Junction",
        routes = listOf(
            listOf(Cell(0, 2), Cell(5, 2), Cell(5, 7), Cell(10, 7), Cell(10, 12), Cell(3, 12), Cell(3, 19)),
            listOf(Cell(11, 2), Cell(5, 2), Cell(5, 7), Cell(10, 7), Cell(10, 12), Cell(3, 12), Cell(3, 19)),
        ),
        blocked = area(0..2, 8..10, 'f') + area(6..8, 15..17, '#'),
        objective = Cell(8, 11),
    )

    /**
     * None of the '~' rectangles touches the route, but any cell that did would stay road, because
     * layout skips road cells when stamping.
     */
    val basin = layout(
        "basin",
        "Flood Basin",
        routes = listOf(
            listOf(Cell(2, 0), Cell(2, 5), Cell(9, 5), Cell(9, 10), Cell(3, 10), Cell(3, 15), Cell(10, 15), Cell(10, 19)),
        ),
        blocked = area(4..7, 1..3, '~') + area(0..1, 7..9, '~') + area(5..7, 7..8, '~') +
            area(5..8, 12..13, '~') + area(0..2, 17..19, '~'),
    )

    /**
     * The route ends inside the grid at Cell(4, 10), which becomes the destination. That cell lies
     * inside the '#' area(3..5, 8..10) yet stays road, because blocked cells never replace road.
     */
    val spiral = layout(
        "spiral",
        "Signal Spiral",
        routes = listOf(
            listOf(
                Cell(1, 0), Cell(1, 2), Cell(10, 2), Cell(10, 17), Cell(1, 17),
                Cell(1, 6), Cell(7, 6), Cell(7, 13), Cell(4, 13), Cell(4, 10),
            ),
        ),
        blocked = area(3..5, 8..10, '#') + area(2..3, 3..4, 'f'),
    )

    /**
     * There are three spawns on row 0. The middle route joins the others at Cell(5, 9), the outer
     * two meet at Cell(5, 5), and all end at Cell(3, 19).
     */
    val delta = layout(
        "delta",
        "Threefold Pass",
        routes = listOf(
            listOf(Cell(1, 0), Cell(1, 5), Cell(5, 5), Cell(5, 9), Cell(10, 9), Cell(10, 14), Cell(3, 14), Cell(3, 19)),
            listOf(Cell(5, 0), Cell(5, 9), Cell(10, 9), Cell(10, 14), Cell(3, 14), Cell(3, 19)),
            listOf(Cell(10, 0), Cell(10, 5), Cell(5, 5), Cell(5, 9), Cell(10, 9), Cell(10, 14), Cell(3, 14), Cell(3, 19)),
        ),
        blocked = area(7..8, 1..3, '#') + area(1..2, 10..12, 'f') + area(6..7, 16..18, '~'),
    )

    val quarry = layout(
        "quarry",
        "Quarry Gate",
        routes = listOf(listOf(Cell(5, 0), Cell(5, 7), Cell(8, 7), Cell(8, 13), Cell(5, 13), Cell(5, 19))),
        blocked = area(0..2, 1..5, '#') + area(8..11, 1..4, '#') + area(0..2, 9..13, '#') +
            area(10..11, 9..17, '#') + area(0..2, 16..19, '#'),
    )

    val causeway = layout(
        "causeway",
        "Twin Causeway",
        routes = listOf(
            listOf(Cell(1, 0), Cell(1, 12), Cell(5, 12), Cell(5, 19)),
            listOf(Cell(10, 0), Cell(10, 12), Cell(5, 12), Cell(5, 19)),
        ),
        blocked = area(4..7, 0..9, '~') + area(0..2, 15..18, '~') + area(8..11, 15..18, '~'),
    )

    val court = layout(
        "court",
        "Lantern Court",
        routes = listOf(
            listOf(Cell(2, 0), Cell(2, 3), Cell(1, 3), Cell(1, 15), Cell(10, 15), Cell(10, 19)),
            listOf(Cell(9, 0), Cell(9, 3), Cell(1, 3), Cell(1, 15), Cell(10, 15), Cell(10, 19)),
        ),
        blocked = area(4..6, 6..8, 'f') + area(4..6, 11..12, '#') + area(0..2, 17..19, 'f'),
    )

    val narrows = layout(
        "narrows",
        "Relay Narrows",
        routes = listOf(listOf(Cell(1, 0), Cell(1, 5), Cell(9, 5), Cell(9, 10), Cell(3, 10), Cell(3, 15), Cell(9, 15), Cell(9, 19))),
        blocked = area(3..6, 1..3, '~') + area(5..6, 7..8, '#') + area(5..6, 12..13, '~') +
            area(0..1, 16..19, '#'),
        objective = Cell(8, 11),
    )

    val orchard = layout(
        "orchard",
        "Broken Orchard",
        routes = listOf(listOf(Cell(6, 0), Cell(6, 4), Cell(2, 4), Cell(2, 10), Cell(9, 10), Cell(9, 16), Cell(5, 16), Cell(5, 19))),
        blocked = area(3..4, 6..8, 'f') + area(6..7, 12..14, 'f') + area(0..1, 14..17, 'f') +
            area(9..10, 2..5, 'f'),
    )

    /**
     * A single straight route crosses row 10. '#' fills rows 0 to 5 and 15 to 19 across the full
     * width, so apart from two small blocks only rows 6 to 14 stay open.
     */
    val firewall = layout(
        "firewall",
        "Firewall Breach",
        routes = listOf(listOf(Cell(0, 10), Cell(11, 10))),
        blocked = area(0..11, 0..5, '#') + area(0..11, 15..19, '#') + area(2..3, 6..8, '#') + area(6..7, 12..14, '#'),
    )

    val airgap = layout(
        "airgap",
        "Airgap Islands",
        routes = listOf(
            listOf(Cell(0, 2), Cell(2, 2), Cell(2, 16), Cell(6, 16), Cell(6, 19)),
            listOf(Cell(11, 2), Cell(9, 2), Cell(9, 16), Cell(6, 16), Cell(6, 19)),
        ),
        blocked = area(4..7, 0..13, '~') + area(0..1, 6..13, '~') + area(10..11, 6..13, '~'),
    )

    /**
     * Spawns sit on the left edge at rows 4 and 16, at the top and at the bottom of column 6. All
     * four merge at Cell(6, 10) and exit at Cell(11, 10) on the right edge.
     */
    val mesh = layout(
        "mesh",
        "Mesh Exchange",
        routes = listOf(
            listOf(Cell(0, 4), Cell(6, 4), Cell(6, 10), Cell(11, 10)),
            listOf(Cell(0, 16), Cell(6, 16), Cell(6, 10), Cell(11, 10)),
            listOf(Cell(6, 0), Cell(6, 10), Cell(11, 10)),
            listOf(Cell(6, 19), Cell(6, 10), Cell(11, 10)),
        ),
        blocked = area(1..3, 7..13, '#') + area(9..11, 0..6, 'f') + area(9..11, 14..19, 'f'),
        objective = Cell(8, 12),
    )

    /**
     * With no blocked argument, the grid holds only '.', road and the 'o' at Cell(7, 10). The
     * route ends inside the ring at Cell(6, 12).
     */
    val commons = layout(
        "commons",
        "Commons Ring",
        routes = listOf(listOf(Cell(0, 2), Cell(10, 2), Cell(10, 17), Cell(1, 17), Cell(1, 7), Cell(6, 7), Cell(6, 12))),
        objective = Cell(7, 10),
    )

    /**
     * The objective Cell(6, 7) lies between the lanes in columns 2 and 9, off every road cell, so
     * layout's require passes.
     */
    val splitkey = layout(
        "splitkey",
        "Split Key",
        routes = listOf(
            listOf(Cell(0, 0), Cell(2, 0), Cell(2, 16), Cell(6, 16), Cell(6, 19)),
            listOf(Cell(11, 0), Cell(9, 0), Cell(9, 16), Cell(6, 16), Cell(6, 19)),
        ),
        objective = Cell(6, 7),
    )

    val lastmile = layout(
        "lastmile",
        "Last Mile",
        routes = listOf(listOf(Cell(0, 4), Cell(11, 4), Cell(11, 10), Cell(0, 10), Cell(0, 16), Cell(11, 16))),
        blocked = area(4..7, 0..1, '~') + area(4..7, 18..19, '~'),
    )
    /**
     * The explicit pairs are the same cells, in the same order, that area(3..5, 7..8, '#') +
     * area(0..2, 13..15, 'f') would produce.
     */
    val checkpoint =
        layout(
            "checkpoint",
            "Checkpoint Bend",
            listOf(
                listOf(Cell(0, 5), Cell(8, 5), Cell(8, 14), Cell(11, 14)),
            ),
            listOf(Cell(3, 7) to '#', Cell(4, 7) to '#', Cell(5, 7) to '#', Cell(3, 8) to '#', Cell(4, 8) to '#', Cell(5, 8) to '#', Cell(0, 13) to 'f', Cell(1, 13) to 'f', Cell(2, 13) to 'f', Cell(0, 14) to 'f', Cell(1, 14) to 'f', Cell(2, 14) to 'f', Cell(0, 15) to 'f', Cell(1, 15) to 'f', Cell(2, 15) to 'f'),
        )

    /**
     * The route runs down column 1, up column 5 and down column 10, so rows 3 to 16 carry road in
     * all three columns. Passing emptyList() behaves the same as omitting blocked.
     */
    val hairpin_market =
        layout(
            "hairpin_market",
            "Hairpin Market",
            listOf(
                listOf(Cell(1, 0), Cell(1, 16), Cell(5, 16), Cell(5, 3), Cell(10, 3), Cell(10, 19)),
            ),
            emptyList(),
        )

    /**
     * The '~' pairs cover x 5..7 on rows 6..12, matching area(5..7, 6..12, '~'). The route ends at
     * Cell(11, 2) on the right edge.
     */
    val harbor =
        layout(
            "harbor",
            "Broken Harbor",
            listOf(
                listOf(Cell(0, 3), Cell(3, 3), Cell(3, 15), Cell(9, 15), Cell(9, 2), Cell(11, 2)),
            ),
            listOf(Cell(5, 6) to '~', Cell(6, 6) to '~', Cell(7, 6) to '~', Cell(5, 7) to '~', Cell(6, 7) to '~', Cell(7, 7) to '~', Cell(5, 8) to '~', Cell(6, 8) to '~', Cell(7, 8) to '~', Cell(5, 9) to '~', Cell(6, 9) to '~', Cell(7, 9) to '~', Cell(5, 10) to '~', Cell(6, 10) to '~', Cell(7, 10) to '~', Cell(5, 11) to '~', Cell(6, 11) to '~', Cell(7, 11) to '~', Cell(5, 12) to '~', Cell(6, 12) to '~', Cell(7, 12) to '~'),
        )

    /**
     * Both routes merge at Cell(6, 14) and end at Cell(0, 10) on the left edge. '~' fills x 5..6
     * on rows 4..10.
     */
    val confluence =
        layout(
            "confluence",
            "Late Confluence",
            listOf(
                listOf(Cell(0, 1), Cell(2, 1), Cell(2, 14), Cell(6, 14), Cell(6, 18), Cell(0, 18), Cell(0, 10)),
                listOf(Cell(11, 4), Cell(9, 4), Cell(9, 14), Cell(6, 14), Cell(6, 18), Cell(0, 18), Cell(0, 10)),
            ),
            listOf(Cell(5, 4) to '~', Cell(6, 4) to '~', Cell(5, 5) to '~', Cell(6, 5) to '~', Cell(5, 6) to '~', Cell(6, 6) to '~', Cell(5, 7) to '~', Cell(6, 7) to '~', Cell(5, 8) to '~', Cell(6, 8) to '~', Cell(5, 9) to '~', Cell(6, 9) to '~', Cell(5, 10) to '~', Cell(6, 10) to '~'),
        )

    /**
     * The third route starts at Cell(5, 0) and passes straight through the shared corner Cell(5,
     * 3). The two collinear legs are simply drawn one after the other.
     */
    val assembly =
        layout(
            "assembly",
            "Assembly Square",
            listOf(
                listOf(Cell(0, 3), Cell(5, 3), Cell(5, 7), Cell(9, 7), Cell(9, 14), Cell(3, 14), Cell(3, 19)),
                listOf(Cell(11, 3), Cell(5, 3), Cell(5, 7), Cell(9, 7), Cell(9, 14), Cell(3, 14), Cell(3, 19)),
                listOf(Cell(5, 0), Cell(5, 3), Cell(5, 7), Cell(9, 7), Cell(9, 14), Cell(3, 14), Cell(3, 19)),
            ),
            listOf(Cell(1, 6) to 'f', Cell(2, 6) to 'f', Cell(1, 7) to 'f', Cell(2, 7) to 'f', Cell(1, 8) to 'f', Cell(2, 8) to 'f', Cell(5, 10) to '#', Cell(6, 10) to '#', Cell(5, 11) to '#', Cell(6, 11) to '#'),
        )

    /**
     * The objective Cell(7, 11) sits one column right of the shared road in column 6. It is off
     * the road, as layout requires.
     */
    val switchyard =
        layout(
            "switchyard",
            "Switchyard Relay",
            listOf(
                listOf(Cell(0, 5), Cell(4, 5), Cell(4, 10), Cell(6, 10), Cell(6, 19)),
                listOf(Cell(11, 15), Cell(9, 15), Cell(9, 10), Cell(6, 10), Cell(6, 19)),
            ),
            listOf(Cell(1, 11) to '#', Cell(2, 11) to '#', Cell(1, 12) to '#', Cell(2, 12) to '#', Cell(1, 13) to '#', Cell(2, 13) to '#', Cell(8, 4) to 'f', Cell(9, 4) to 'f', Cell(10, 4) to 'f', Cell(8, 5) to 'f', Cell(9, 5) to 'f', Cell(10, 5) to 'f', Cell(8, 6) to 'f', Cell(9, 6) to 'f', Cell(10, 6) to 'f'),
            objective = Cell(7, 11),
        )

    /**
     * The route starts at Cell(11, 17) on the right edge and coils inward to an interior
     * destination, Cell(5, 7).
     */
    val inward =
        layout(
            "inward",
            "Inner Ward",
            listOf(
                listOf(Cell(11, 17), Cell(1, 17), Cell(1, 3), Cell(9, 3), Cell(9, 13), Cell(5, 13), Cell(5, 7)),
            ),
            listOf(Cell(3, 5) to 'f', Cell(4, 5) to 'f', Cell(3, 6) to 'f', Cell(4, 6) to 'f', Cell(0, 0) to '#', Cell(1, 0) to '#', Cell(0, 1) to '#', Cell(1, 1) to '#'),
        )

    /**
     * The route climbs from row 16 to row 10 and then row 4, exiting at Cell(11, 4). The objective
     * Cell(5, 11) sits just below the row-10 leg.
     */
    val uplink =
        layout(
            "uplink",
            "Uplink Steps",
            listOf(
                listOf(Cell(0, 16), Cell(4, 16), Cell(4, 10), Cell(9, 10), Cell(9, 4), Cell(11, 4)),
            ),
            listOf(Cell(1, 9) to '~', Cell(2, 9) to '~', Cell(1, 10) to '~', Cell(2, 10) to '~', Cell(1, 11) to '~', Cell(2, 11) to '~', Cell(6, 2) to '#', Cell(7, 2) to '#', Cell(6, 3) to '#', Cell(7, 3) to '#', Cell(6, 4) to '#', Cell(7, 4) to '#', Cell(6, 5) to '#', Cell(7, 5) to '#', Cell(8, 16) to 'f', Cell(9, 16) to 'f', Cell(10, 16) to 'f', Cell(8, 17) to 'f', Cell(9, 17) to 'f', Cell(10, 17) to 'f', Cell(8, 18) to 'f', Cell(9, 18) to 'f', Cell(10, 18) to 'f'),
            objective = Cell(5, 11),
        )

    // Draws the routes as road on a 20x12 grid, then blocked terrain off the road, then the objective.
    private fun layout(id: String, title: String, routes: List<List<Cell>>, blocked: List<Pair<Cell, Char>> = emptyList(), objective: Cell? = null): MapDefinition {
        // Indexed values[y][x], so any Cell with x outside 0..11 or y outside 0..19 throws
        // ArrayIndexOutOfBoundsException.
        val values = Array(20) { CharArray(12) { '.' } }
        // zipWithNext pairs consecutive corners, so n corners give n − 1 legs. A one-cell route
        // draws nothing but still supplies a spawn.
        for (route in routes) for ((a, b) in route.zipWithNext()) {
            // Each leg must be horizontal or vertical; a diagonal pair throws
            // IllegalArgumentException while Maps initializes.
            require(a.x == b.x || a.y == b.y)
            var cell = a
            // Marking the start here also covers a leg whose two ends are equal, where the loop
            // below never runs.
            values[cell.y][cell.x] = 'r'
            // The loop ends because only one coordinate differs and each step closes that gap by
            // one.
            while (cell != b) {
                // compareTo(0) gives the sign of the remaining offset. From Cell(10, 3) to
                // Cell(10, 8) every step is +1 in y, so five steps mark rows 4 to 8.
                cell = Cell(cell.x + (b.x - cell.x).compareTo(0), cell.y + (b.y - cell.y).compareTo(0))
                values[cell.y][cell.x] = 'r'
            }
        }
        // Entries apply in list order, so if two name the same off-road cell, the later type wins.
        for ((cell, type) in blocked) {
            // Road is never overwritten, so an area may overlap a route and only its off-road
            // cells change.
            if (values[cell.y][cell.x] != 'r') values[cell.y][cell.x] = type
        }
        if (objective != null) {
            // This check runs after the roads are drawn, so an objective on any route fails. One
            // landing on blocked terrain replaces that terrain.
            require(values[objective.y][objective.x] != 'r')
            values[objective.y][objective.x] = 'o'
        }
        // Each CharArray becomes one 12-character String, and the list index stays the row y, the
        // same shape pine writes directly.
        val rows = values.map(::String)
        // There is one spawn per route, in route order. An empty route throws
        // NoSuchElementException here.
        val spawns = routes.map { it.first() }
        // Only the first route's last cell is the destination; other routes' ends do not affect
        // it, and an empty route list throws here.
        val destination = routes.first().last()
        return MapDefinition(id, title, rows, spawns, destination, objective)
    }

    /**
     * Rows are the outer loop and columns the inner, so area(4..6, 5..6, '#') yields (4,5), (5,5),
     * (6,5), (4,6), (5,6), (6,6). An empty range yields nothing.
     */
    private fun area(x: IntRange, y: IntRange, type: Char): List<Pair<Cell, Char>> = y.flatMap { row -> x.map { column -> Cell(column, row) to type } }

    val legacy = listOf(
        pine,
        basalt,
        ridge,
        crosswind,
        basin,
        spiral,
        delta,
        quarry,
        causeway,
        court,
        narrows,
        orchard,
        firewall,
        airgap,
        mesh,
        commons,
        splitkey,
        lastmile,
    )
    /**
     * Only these 8 can come from newSelection or random, and checkpoint, the first entry, is the
     * fallback.
     */
    val selectable = listOf(checkpoint, hairpin_market, harbor, confluence, assembly, switchyard, inward, uplink)
    val selectableIds = selectable.map { it.id }
    /**
     * Legacy maps come first, so all and ids hold 26 entries in this order.
     */
    val all = legacy + selectable
    val ids = all.map { it.id }
    /**
     * An id is kept only if it is selectable. Anything else, including a valid legacy id such as
     * "pine", becomes "checkpoint".
     */
    fun newSelection(id: String) = if (id in selectableIds) id else selectable.first().id

    /**
     * There is a branch for each of the 26 ids in all; any other id throws IllegalStateException
     * through error.
     */
    fun description(id: String): String = when (id) {
        "pine" -> "Winding road · generous build space"
        "basalt" -> "Two entries · protect gate and relay"
        "ridge" -> "Long switchbacks · overlapping coverage"
        "crosswind" -> "Two approaches · exposed relay"
        "basin" -> "Flooded platforms · long bends"
        "spiral" -> "Inward spiral · central gate"
        "delta" -> "Three entries · shared final pass"
        "quarry" -> "Straight approaches · narrow platforms"
        "causeway" -> "Split lanes · late merge"
        "court" -> "Wide court · early merge"
        "narrows" -> "Exposed relay · siege pressure"
        "orchard" -> "Obstacle islands · room to shape routes"
        "firewall" -> "Short horizontal sprint · scarce firing platforms · slow and burst"
        "airgap" -> "Isolated banks · split your defense · late shared gate"
        "mesh" -> "Four converging approaches · central coverage or defend the exit"
        "commons" -> "Perimeter ring into a central gate · open interior · shared firing coverage"
        "checkpoint" -> "Short elbow · two firing fronts · focus the approach or slow both corners"
        "hairpin_market" -> "Open hairpins · repeated exposure · reuse central guns or fortify the final lane"
        "harbor" -> "Waterbound U · top exit · split shore batteries or hold the southern bend"
        "confluence" -> "Late merge · distant flanks · cover both fronts or reinforce the last junction"
        "assembly" -> "Three early entries · long shared tail · opening splash or successive finishing batteries"
        "switchyard" -> "Opposing approaches · exposed relay · intercept siege early or fortify the junction"
        "inward" -> "Open inward coil · interior gate · spread outer fire or defend the inner ward"
        "uplink" -> "Upward steps · exposed relay · intercept below or split relay and exit defenses"
        "splitkey" -> "Separated flank lanes · late merge · protect the exposed central relay"
        "lastmile" -> "Three long horizontal passes · open firing corridors · repeated exposure"
        else -> error("Unknown map $id")
    }

    /**
     * Searches all in order; the ids are distinct, so the first match is the only one. An unknown
     * id throws IllegalStateException.
     */
    fun get(id: String) = all.firstOrNull { it.id == id } ?: error("Unknown map $id")

    /**
     * The index comes from a DeterministicRng built from seed and bounded by selectable.size, so a
     * legacy map is never returned.
     */
    fun random(seed: Long): MapDefinition =
        selectable[DeterministicRng(seed).nextBounded(selectable.size)]
}
