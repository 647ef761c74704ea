/*
 * Holds the game's fixed narrative text as compile-time constants and read-only collections on one
 * singleton, and has no logic of its own. The world title, intro and ending are single strings.
 * Tower families, upgrade branches, enemies, maps and missions each get their own map, keyed by a
 * short lowercase or snake-case string. Each map is a separate key space, so one key can mean
 * unrelated things in two maps: "bulwark" is an upgrade branch in branches and an enemy in foes.
 * Nothing here checks that a key used elsewhere exists, and a Map get with an unlisted key returns
 * null.
 */
package org.solteren.game

/**
 * As a Kotlin object there is exactly one instance, created the first time any non-const member is
 * read. The lists and maps below are built once at that point and then shared by every reader.
 * Reading a const val does not start that initialization, because its value is copied into the
 * reading code when that code is compiled.
 */
object WorldLore {
    /**
     * A const val must be a compile-time String or primitive, and its value is inlined wherever it
     * is used. If this text changes, the code that reads it must be recompiled as well; rebuilding
     * only this object is not enough.
     */
    const val commanderName = "High Commissioner"
    /**
     * A plain literal with no string templates, so it reads the same on every run. Any part that
     * should vary, such as a name or a count, cannot be added here without giving up const.
     */
    const val ending = "Every family behind these walls chose to be here. Hold the road a little longer, and the Assessory's ledger runs another raid at a loss."
    /**
     * The valley's name appears here as repeated prose, not as a reference to worldTitle. Renaming
     * the valley therefore means editing this string, worldTitle and any other text that mentions
     * it, such as the "Crosswind" and "Lantern Court" place names in the maps below.
     */
    const val worldIntro = "Beyond the salt flats, the Assessory keeps its Rolls: every name a debt, every debt a body bound to labor. Some walk out at night. They come to the Unlisted Valley, where nobody's name is kept on paper, letters travel sealed, and a dozen villages built walls together. The Assessory calls them property. The valley makes every raid cost more than it carries home."
    /**
     * Kept in step with the name inside worldIntro only by hand, since the two constants share no
     * value.
     */
    const val worldTitle = "The Unlisted Valley"

    /**
     * An ordered, read-only list of six entries, kept in the order written because listOf
     * preserves order. Each ValleyPrinciple is built positionally, with a short heading first and
     * a longer body second. Both arguments are Strings, so swapping them still compiles, and the
     * mistake would only show in the displayed text.
     */
    val principles: List<ValleyPrinciple> = listOf(
        ValleyPrinciple(
            "Terms Anyone Can Check",
            "Every bargain is written in plain words, with a copy for each party. Anyone holding a copy can check it against the others, and a seal pressed before witnesses shows whose mark is whose."
        ),
        ValleyPrinciple(
            "Hold Your Own Key",
            "Each household cuts its own cipher key and keeps it. Tower patterns, coil windings and mortar tables are copied freely, so any crew can build, repair and check its own equipment."
        ),
        ValleyPrinciple(
            "Help by Choice",
            "When a village floods or burns, neighbors arrive with timber, grain and spare hands by their own choice. Lenders name a loan at the start; everything else is a gift, and gifts stay gifts."
        ),
        ValleyPrinciple(
            "No Name Kept",
            "Arrivals choose what to tell and whom to tell it. The valley keeps no registry of persons, so a captured ledger betrays no one."
        ),
        ValleyPrinciple(
            "Nobody Owns Anybody",
            "A person cannot be pledged against a debt. Bonds the Assessory wrote on human bodies are void here, and anyone who crosses the ridge walks in free."
        ),
        ValleyPrinciple(
            "Walls Raised by Hand",
            "Every post was built and crewed by volunteers. Trade and labor run on handshakes and sealed terms; nobody stands a wall because a magistrate ordered it."
        )
    )

    /**
     * Nine entries keyed "lance", "pulse", "coil", "shredder", "watch", "mortar", "relay",
     * "citadel" and "mara". Each FamilyLore takes three Strings positionally: a title, a main
     * description, and a paragraph on how crews split. That third text names upgrade lines whose
     * descriptions live in branches. For example, the "lance" text names Needle and Volley, which
     * match the keys "needle" and "volley", but only as prose; nothing here links them. The "mara"
     * entry also sits in this map, though its text describes training ranks, and no branch keys
     * follow it in branches.
     */
    val families: Map<String, FamilyLore> = mapOf(
        "lance" to FamilyLore(
            "The Shared Pattern",
            "The Lance began as a drawing passed between forges, folded inside sealed letters, with every measurement written out so any smith could check it. Every workshop holds the same pattern. Each one fires a single bolt along a straight line, biting through half of a target's armor and carrying on into a second and third marcher behind it, weaker with each body.",
            "Needle crews lengthen the barrel for heavier, armor-piercing shots at extra reach. Volley crews shorten the cycle and fire lighter bolts faster. Each line later splits again, and the forges trade notes on both."
        ),
        "pulse" to FamilyLore(
            "Fence-Line Pulsers",
            "Relay engineers built the first pulsers for farmers who wanted the mast's slowing tone on their own fence line, under their own hand. A pulser is a crank, a coil and a horn, easy to build and easy to repair. It hits lightly, but each burst drags a small patch of road, slowing every marcher inside it by a fifth.",
            "Lock crews tighten the horn: a smaller burst with a harder drag. Echo crews widen it to cover more road. Both give up some direct damage, and each splits again as the farmers compare results."
        ),
        "coil" to FamilyLore(
            "Mill-Stream Coils",
            "Coil towers came from the mill streams, where wheelwrights wound copper by lamplight and tested every winding in front of whoever would watch. A coil fires quickly. Its spark strikes one marcher, then jumps to a second and a third, the way a sealed letter passes between carriers who each know only the next door.",
            "Capacitor crews bank the charge for heavier chains and a slower recharge. Inductor crews cycle faster with lighter hits. Later windings hit harder, jump farther, reach a fourth marcher, or cycle faster still."
        ),
        "shredder" to FamilyLore(
            "Gate Mills",
            "Shredders are built for close work near the gate, where the road ends and the houses start. Each is a threshing drum fed with scrap and cranked by whoever holds the gate that night, cheap enough that any village can build one from its own salvage. Its hail of light hits tears runners apart up close and glances off heavy plate.",
            "Saw crews fit heavier blades that cut partway through armor at a slower rate. Drum crews widen the throw for more reach with lighter hits. Later builds add deeper cuts, thicker hulls, longer reach, or faster fire."
        ),
        "watch" to FamilyLore(
            "The Long Count",
            "Watchposts were the valley's first defense: a shed, a ridge, someone who stayed awake. Their crews learned the Assessory's columns by gait and banner, and learned that one clean shot at a collector's lead mule can turn a raid around. Accuracy matters here. A stray round can land on a neighbor's roof.",
            "Crews split by temperament. Patient shooters become marksmen who read armor seams; restless ones keep the repeaters hot. Both pass their methods down at the post, never on paper."
        ),
        "mortar" to FamilyLore(
            "Quarry Guns",
            "When the Assessory demanded the village bells as tax, the quarry towns buried them in slag heaps and reported them melted. The collectors left with a receipt and no bronze. The bells came back as the first mortars. They lob shells into a column's packed middle, though they can't fire on anything crowding their own sandbags. Reloading is slow, so crews pick their moment.",
            "Breach crews learn to crack plated wagons and armored bodies; scatter crews learn to sow a whole road. Later guns show which problem kept each quarry awake."
        ),
        "relay" to FamilyLore(
            "Signal Masts",
            "The relay masts carried sealed messages between villages before they carried anything else: coded flashes and pulsed tones no Assessory clerk could read. Engineers found the same pulse stiffens limbs. It barely wounds, but a slowed collector is a collector the guns can reach.",
            "Arc-wrights trade the cold drag for current jumping between three marchers. Frost-keepers lean into it, deepening the drag until a column moves like it's wading snowmelt."
        ),
        "citadel" to FamilyLore(
            "The Common Keep",
            "Twelve waves in, the villages pool iron, timber and labor into one battery that never moves and cannot be dismantled while it stands. Nobody owns the Citadel. Everyone who helped build it can name the beam they raised. It throws heavy splash shot and sees farther with every course of stone.",
            "Each paid tier adds masonry and reach. Builders then argue: a thicker keep that outlasts sieges, or a heavier array that breaks them. Keeps finished to the tenth course can be refined further."
        ),
        "mara" to FamilyLore(
            "Who Walked Out",
            "Mara was entered on the Rolls at nine as surety for her father's debt. At nineteen she copied a clerk's cipher, forged her own release, and led eleven people over the salt flats. She knows how collectors move because she watched them for ten years. She fights close, shoots slower on the run, and pulls back from the line to recover.",
            "Five ranks of training, paid for by the valley and taught by others who walked out. Each rank sharpens what she already knew: timing, nerve, where to stand."
        )
    )

    /**
     * Forty-eight plain-string entries. The key is the only identifier, since there is no separate
     * display name. The entries run in groups of six that follow the family order above, from
     * lance to citadel: "needle" to "salvo" for lance, "lock" to "rhythm" for pulse, and so on
     * through "bastion" to "earthshaker", which gives eight groups of six. Kotlin's mapOf keeps
     * insertion order when iterated, but the grouping is not stored anywhere, so you cannot find
     * which branches belong to a family from this map alone. If a pair is added with a key that
     * already exists, the later pair replaces the earlier one without any error. With this many
     * entries, check for an existing key before adding one.
     */
    val branches: Map<String, String> = mapOf(
        "needle" to "Longer barrels and hardened bolts trade a slower cycle for heavier shots that pierce most armor and reach a little farther down the road.",
        "volley" to "A lighter bolt and a quicker lever let the crew send line after line through the column, each hit softer than before.",
        "rail" to "Drawn-steel bolts from the canal forge ignore plate entirely and land hard, though the crew reloads a beat slower.",
        "horizon" to "A raised platform and a ground lens push the firing line much farther, so the bolts meet raiders long before the gate.",
        "phalanx" to "Crews wait until marchers line up on the straight, then send one bolt through as many as five of them.",
        "salvo" to "Two loaders feed the breech in turn, keeping fast line shots moving down the road with only a slight loss of weight per bolt.",
        "lock" to "A narrowed horn focuses the pulse into a smaller patch of road, where the drag on each marcher bites harder.",
        "echo" to "A flared horn spreads each burst across a broader stretch of road, slowing more marchers at once with a lighter sting.",
        "stasis" to "A second coil wound against the first deepens the drag again around every impact, leaving marchers in the patch heavy-footed.",
        "afterglow" to "The horn's tone lingers in the joints well after the burst, so each slowed marcher stays slow for longer.",
        "resonance" to "Tuned plates set the whole housing ringing, and the pulse spreads into a larger circle around each impact.",
        "rhythm" to "A spring-wound clapper lets the crew sound the horn more often, keeping the road under steady suppression.",
        "capacitor" to "Banked jars hold the charge longer before release, so each chain strikes harder and the coil takes longer to recharge.",
        "inductor" to "Thinner windings recover in moments, sending chain after chain through the column at the cost of a lighter spark.",
        "surge" to "A second bank of jars wired in series puts more weight behind every jump of the chain, with a slightly longer wait between discharges.",
        "conduit" to "Copper stakes driven along the verge let the spark leap farther between marchers, reaching targets spread out along the road.",
        "network" to "Wheelwrights add a fourth winding to the ring, so each discharge reaches a fourth marcher before it fades.",
        "oscillator" to "A ticking interrupter from a clockmaker's bench fires the coil in faster cycles, trading some weight per spark for speed.",
        "saw" to "Toothed blades cut deep enough to bite partway through armor, though the heavier drum turns slower between strikes.",
        "drum" to "A wider drum throws scrap in a larger ring, covering more close ground with lighter hits.",
        "cutter" to "Blades ground from Assessory chain links slice through most of the plate their makers forged.",
        "redoubt" to "Riveted boiler plate and packed earth wrap the housing, so the crew keeps cranking while sappers and engines hammer at it.",
        "sentry" to "A swivel mount and a longer feed chute stretch the shredder's reach around the gate approach.",
        "cyclone" to "A geared double crank spins the drum faster, filling the close ground with a steady storm of light scrap.",
        "marksman" to "Long-barreled rifles and a spotter's patience; one round placed where a collector's plate doesn't close.",
        "repeater" to "Lever guns passed hand to hand along the post, keeping a steady rain on anyone climbing the road.",
        "deadeye" to "Shooters who studied Assessory armor at the forge where it was made, and know exactly where it fails.",
        "lookout" to "High nests with longer sightlines and quicker hands, watching the passes the newcomers use.",
        "rifle_battery" to "A bench of heavy repeaters bolted together, hitting hard enough to dent enforcer plate.",
        "gatling" to "A crank gun built from mill gears, answering fast runners with a faster stream.",
        "breacher" to "Shaped charges for armored wagons; the blast stays small because the job is precise.",
        "scatter" to "Shells packed with quarry gravel to cover a road wide, punishing any column that bunches.",
        "demolisher" to "The heaviest bronze in the valley, slow to load, meant for things the Assessory armored on purpose.",
        "close_defense" to "Re-sleeved barrels that can drop shells at their own wall, with sandbags stacked twice as deep.",
        "fragmentation" to "Tighter casings that throw their fragments into a narrow, brutal ring.",
        "saturation" to "Light shells by the crate, laying a carpet across every lane the collectors might try.",
        "arclink" to "The mast drops its cold pulse and throws current instead, leaping between three marchers in turn.",
        "frostlink" to "A deeper, colder signal that holds limbs stiff longer, buying the escape roads extra minutes.",
        "overcharge" to "Banked current released in heavy, deliberate jolts; the mast hums a long while between them.",
        "rapid_arc" to "Quick, light sparks cycled fast enough that a column never stops flinching.",
        "deep_freeze" to "The pulse turned almost wholly to cold; it hurts little and cuts a marcher's pace by more than half, though nobody is ever frozen in place.",
        "long_winter" to "A broad, lingering chill reaching far down the road, the way the hard winters used to.",
        "bastion" to "Walls first: a keep built to absorb punishment while the village behind it sleeps.",
        "siege_array" to "Lighter walls, heavier guns; the builders bet on breaking assaults before they reach stone.",
        "bulwark" to "Another ring of masonry, then another, until the keep refuses to come down.",
        "guardian" to "Taller towers and faster crews, covering more of the valley each time it fires.",
        "penetrator" to "Hardened shot driven into one point, made to punch through the regime's best plate.",
        "earthshaker" to "Shells so heavy the reload takes an age, and the whole road shudders when they land."
    )

    /**
     * Ten entries. Each EnemyLore takes two Strings positionally: a display name first, then a
     * description. The keys differ from the displayed names. For example, "courier" is the Summons
     * Rider, "bulwark" the Bond Enforcer, "mender" the Revenue Keeper and "warden" the Magistrate,
     * so look entries up by key, not by the name players see. The figures in the descriptions are
     * literal text: a rider reaching the gate costing three lives, the Keeper healing up to three
     * allies every four seconds within two tiles, the Magistrate granting eight armor. Nothing in
     * this object ties them to the values used in play.
     */
    val foes: Map<String, EnemyLore> = mapOf(
        "courier" to EnemyLore(
            "Summons Rider",
            "Summons Riders carry the Assessory's writs ahead of the column, racing to post a claim at the valley gate before anyone can answer it. They are fragile and fall quickly under steady fire, but they cover ground fast. A rider who reaches the gate costs three lives. Slow them on the approach."
        ),
        "plated" to EnemyLore(
            "Ledger Guard",
            "Ledger Guards escort the Rolls themselves, sealed in iron chests, and wear plate thick enough to turn light rounds aside. They march slowly. Rapid, light fire barely marks them; armor-piercing shots and heavy hits do the work. A guard who reaches the gate costs three lives."
        ),
        "bearer" to EnemyLore(
            "Roll Bearer",
            "Roll Bearers carry the Assessory's standard, a pole hung with copied pages from the Rolls. Marchers within two tiles of a bearer move a quarter faster; overlapping standards grant that boost once, and the bearer keeps their own pace. Drop them early and the escort slows to match."
        ),
        "sapper" to EnemyLore(
            "Forfeit Sapper",
            "Forfeit Sappers march up to the defenses with pry bars and powder to wreck what the Assessory has declared forfeit. They are fragile and must close to short reach. Each strike takes under a second to wind up, then two seconds to reset. Depending on crew, they target the nearest, weakest, or hardest-hitting defender."
        ),
        "runner" to EnemyLore(
            "Levy Runner",
            "Conscripts sent ahead to snatch whoever lags on the road and drag them back for bounty. Wounded, they sprint hardest, afraid to return empty-handed. A slowing pulse breaks that last dash. Each one through costs a life."
        ),
        "raider" to EnemyLore(
            "Collector",
            "Collectors march in with writs and empty carts to seize harvests, tools and anyone named in the Rolls. Tough and stubborn, they patch themselves up if left unhit for a few seconds. Keep pressure on them."
        ),
        "bulwark" to EnemyLore(
            "Bond Enforcer",
            "Plate-armored enforcers who serve bond papers by force and haul debtors away in chains. Their armor shrugs off light fire; bring piercing shots. An enforcer who reaches the valley costs three lives."
        ),
        "siege" to EnemyLore(
            "Seizure Engine",
            "A rolling ram-and-crane that tears down homes declared forfeit. It halts near the defenses, winds up in plain view, then strikes a tower, Mara, or the signal relay: nearest, weakest, or hardest-hitting, depending on crew."
        ),
        "mender" to EnemyLore(
            "Revenue Keeper",
            "The field quartermaster who keeps a raid solvent, stitching wounds and handing out tonics. Every four seconds the Keeper heals up to three wounded allies within two tiles. Drop the Keeper first and the column bleeds."
        ),
        "warden" to EnemyLore(
            "Magistrate",
            "A robed magistrate whose seal turns a mob into lawful seizure. While the Magistrate stands, other allies within two tiles gain eight armor. Bring down the seal-bearer and the escort's plate goes thin."
        )
    )

    /**
     * Five entries keyed "quarry", "causeway", "court", "narrows" and "orchard", each mapped
     * straight to a paragraph. The names in the text are longer than the keys: "court" describes
     * Lantern Court, and the "orchard" text refers to Orchard Works. Searching for a place's
     * displayed name will not find its key.
     */
    val mapStories: Map<String, String> = mapOf(
        "quarry" to "The old bell quarry cuts a long, straight road through its middle, walled in by cut stone. Spoil platforms stand along both sides, high enough to give crews an open line down the approach. Raiders here march in file, and a well-placed battery can reach deep into the column.",
        "causeway" to "Two stone causeways cross the reed flats from separate landings, with open water between them. Each carries its own column for most of the way, and the roads meet only near the valley gate. Crews split their defenses across both lanes and hold the junction where they merge.",
        "court" to "Lantern Court is the old market square where traders still meet to swap goods on sealed terms. Its entry roads join early, then swing in a wide U around the open center. Towers built in the middle face the road on three sides.",
        "narrows" to "The Narrows squeeze the road between cliff and river near the gate. The relay mast that carries the villages' sealed messages stands on a ledge beside the road, close enough for sappers and seizure engines to reach. Crews defend two things here: the relay and the gate.",
        "orchard" to "The orchard terraces are open ground broken by islands of old fruit trees the growers keep. Crews can build across most of the space between them. In Orchard Works, the towers themselves shape the road, and every entrance needs an open path to the gate."
    )

    /**
     * Eight entries keyed by mission, and these keys do not match the keys in mapStories. For
     * example, "keep_relay" is set in the Narrows, but only its prose says so; no value here links
     * it to "narrows". Each dispatch names enemies by their display names, such as "Bond
     * Enforcers" for the "bulwark" entry in foes. Each also gives wave numbers as words, for
     * example a Seizure Engine "from the eighth" wave in "broken_supply". If the enemy roster or
     * wave timing changes, this text has to be updated by hand.
     */
    val missionDispatches: Map<String, String> = mapOf(
        "first_signal" to "The pine road carries sealed letters between the upper villages, and the Assessory wants it cut. You have Watchposts and Relay masts. Slow the columns on the bends with the masts' pulse, then let the watch crews finish them. Bond Enforcers join from the sixth wave.",
        "needle_pass" to "Ledger Guards are hauling a fresh copy of the Rolls up the quarry road, plated against light fire. Every name in those chests is someone the valley sheltered. Set Lance batteries along the straight to pierce their plate. Summons Riders join from the fifth wave.",
        "courier_intercept" to "Summons Riders race down both causeways with writs naming families who crossed the flats. A writ posted at the gate is a claim the Assessory will come back to enforce. Slow both lanes with Relays and Pulse towers, and keep Shredders near the gate for anyone who slips through.",
        "broken_supply" to "Spring floods cut the supply road, and the basin villages are holding with whatever they built by hand: watch rifles, bell mortars, relay masts. Drop mortar shells where the road doubles back. Bond Enforcers arrive from the fifth wave, and a Seizure Engine from the eighth.",
        "silent_standard" to "The Assessory marches its standard through Lantern Court to declare the market under its seal. Roll Bearers hurry the column, a Revenue Keeper mends it from the fourth wave, and a Magistrate thickens its plate from the eighth. Use support targeting to drop the escorts first.",
        "keep_relay" to "The Narrows relay passes sealed letters for every village up the valley, and the Assessory wants it silent. Forfeit Sappers come every wave, a Seizure Engine from the fifth, a Ledger Guard from the eighth. Set siege targeting and keep repairs moving on the exposed mast.",
        "orchard_works" to "The orchard growers agreed terms with the wall crews by sealed letter: the trees stay, and towers go anywhere between them. Plan detours before calling each wave, and leave every entrance an open path. Bond Enforcers march from the fifth wave, a Forfeit Sapper from the ninth.",
        "common_defense" to "Crews from a dozen villages came to Crosswind by their own choice, on terms each of them could check. The Assessory answers with everything it has, ending in a commander's Seizure Engine. Combine armor-piercing shots, slowing and splash across both roads."
    )
}
