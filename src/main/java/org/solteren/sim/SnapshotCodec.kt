/*
 * Packs a SaveAggregate into a JSON envelope that pairs the payload string with a SHA-256 hex
 * checksum, and unpacks it with size, checksum and version checks. encode validates the save,
 * stamps it as content version 8, serializes it and wraps it; decode works through the same steps
 * in reverse. Before the typed decode, decode also reads the raw JSON tree to detect missing keys,
 * then backfills those fields for older saves. validate and validateWorld hold the invariants that
 * both directions enforce. Terminal records use a separate plain codec with no checksum.
 */
package org.solteren.sim

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Integrity-checked JSON encoding for the versioned save envelope. */
object SnapshotCodec {
    /**
     * 8 MiB, which is 8,388,608 bytes. It caps the whole envelope, including the checksum and the
     * escaped payload, not the payload alone.
     */
    const val MAX_BYTES = 8 * 1_048_576
    val json = Json {
        encodeDefaults = true
        // Every property is written even when it equals its default, so decode can treat an absent
        // randomMap, bestRuns or lifetimeTicks key as an older writer. Any key these classes do
        // not declare makes decoding fail instead of being dropped.
        ignoreUnknownKeys = false
    }

    fun encode(save: SaveAggregate): ByteArray {
        // This runs on the caller's save before the version stamp, so the input itself must
        // already carry a contentVersion in 1..8.
        validate(save)
        val bytes = json.encodeToString(SaveAggregate.serializer(), save.copy(contentVersion = 8))
            .toByteArray(Charsets.UTF_8)
        // The checksum covers exactly the UTF-8 bytes of the payload string, which is the same
        // form decode re-encodes before comparing.
        val envelope = SaveEnvelope(digest(bytes), bytes.toString(Charsets.UTF_8))
        // The limit is checked only after wrapping, because embedding the payload as a JSON string
        // escapes its quotes and makes the envelope larger than the payload.
        return json.encodeToString(SaveEnvelope.serializer(), envelope).toByteArray(Charsets.UTF_8)
            .also { require(it.size <= MAX_BYTES) { "Save exceeds safety limit" } }
    }

    fun decode(bytes: ByteArray): SaveAggregate {
        // Empty and oversized inputs fail before any parsing starts.
        require(bytes.size <= MAX_BYTES && bytes.isNotEmpty()) { "Invalid save size" }
        val envelope = json.decodeFromString(
            SaveEnvelope.serializer(),
            bytes.toString(Charsets.UTF_8),
        )
        // This is a plain comparison of lowercase hex strings. On a mismatch, require throws
        // IllegalArgumentException.
        require(envelope.checksum == digest(envelope.payload.toByteArray(Charsets.UTF_8))) { "Save checksum mismatch" }
        // The untyped tree keeps track of which keys were present. The typed decode below fills
        // absent fields with defaults and loses that information.
        val root = json.parseToJsonElement(envelope.payload).jsonObject
        val schema = root["schemaVersion"]?.jsonPrimitive?.intOrNull
        val content = root["contentVersion"]?.jsonPrimitive?.intOrNull
        // A missing or non-integer version reads as null and is rejected. For example, schema 1
        // with content 9, or content 0, throws UnsupportedSaveException rather than a require
        // failure.
        if (schema != 1 || content == null || content !in 1..8) {
            throw UnsupportedSaveException("This save uses an unsupported version; the file has been preserved")
        }
        var decoded = json.decodeFromString(SaveAggregate.serializer(), envelope.payload)
        // Saves written before random-map settings existed omit them; those
        // keep the fixed path. Runs, profile and revision stay untouched.
        if (root["settings"]?.jsonObject?.containsKey("randomMap") == false) {
            decoded = decoded.copy(settings = decoded.settings.copy(randomMap = false))
        }
        // Older profiles lack best runs and lifetime ticks; derive them from
        // the recorded results.
        root["profile"]?.jsonObject?.let { profile ->
            decoded = decoded.copy(profile = decoded.profile.copy(
                bestRuns = if (profile.containsKey("bestRuns")) {
                    decoded.profile.bestRuns
                } else {
                    BattleRecord.best(decoded.profile.results)
                },
                lifetimeTicks = if (profile.containsKey("lifetimeTicks")) {
                    decoded.profile.lifetimeTicks
                } else {
                    // This branch runs only when the key is absent. A stored value, even 0, is
                    // kept as it is.
                    decoded.profile.results.fold(0L) { total, result -> BattleRecord.add(total, result.ticks) }
                },
            ))
        }
        // Repeating the version check on the typed object means a version problem surfaces as
        // UnsupportedSaveException, not as validate's generic IllegalArgumentException.
        if (decoded.schemaVersion != 1 ||
            decoded.contentVersion !in 1..8
        ) throw UnsupportedSaveException(
            "This save uses an unsupported version; the file has been preserved",
        )
        // Validation runs after backfilling, so derived best runs and lifetime ticks must also
        // pass its limits.
        validate(decoded)
        // Any accepted stored version from 1 to 8 is returned as 8.
        return decoded.copy(contentVersion = 8)
    }

    /**
     * Uses the same Json settings and SHA-256 digest as saves, so worlds that serialize to
     * identical JSON get identical hashes.
     */
    fun hash(world: WorldState): String = digest(
        json.encodeToString(WorldState.serializer(), world).toByteArray(Charsets.UTF_8)
    )

    /**
     * Failures throw IllegalArgumentException from require. This is called on the way out in
     * encode and on the way in in decode.
     */
    fun validate(save: SaveAggregate) {
        require(save.schemaVersion == 1 && save.contentVersion in 1..8)
        require(save.settings.targetingDefaults.valid())
        require(StrategyPresets.valid(save.settings.strategyPresets))
        // A null lastScenarioId is allowed; otherwise it must match an id in SpecialMissions.all.
        require(save.settings.lastScenarioId == null ||
            SpecialMissions.all.any { it.id == save.settings.lastScenarioId })
        require(save.settings.preferredSpeedHalfUnits == null ||
            save.settings.preferredSpeedHalfUnits in GameSpeeds.halfUnits)
        save.settings.automationDefaults?.let { defaults ->
            require(defaults.earlyDestroyedPercent == null ||
                defaults.earlyDestroyedPercent in 10..100)
            require(defaults.earlyThreshold in 0..10 &&
                defaults.dangerTiles in 1..5 &&
                defaults.repairThreshold in listOf(30, 50, 70) &&
                defaults.repairBudget in 0..10_000L &&
                defaults.reserve in 0..10_000L)
        }
        // Duplicates are detected by comparing the distinct count with the full count.
        require(save.profile.completedScenarios.distinct().size == save.profile.completedScenarios.size)
        require(save.profile.completedScenarios.all { storyId ->
            SpecialMissions.all.any { it.id == storyId }
        })
        require(save.revision >= 0 && save.profile.commanderXp >= 0 &&
            save.profile.maraXp >= 0 && save.profile.citadelXp >= 0)
        require(save.profile.lifetimeTicks >= 0 && save.profile.bestRuns.size <= 10)
        validateRecord(save.profile.lifetimeCombat)
        save.profile.bestRuns.forEach { it.combat?.let(::validateRecord) }
        save.profile.results.forEach { it.combat?.let(::validateRecord) }
        require(save.profile.settledRunIds.distinct().size == save.profile.settledRunIds.size)
        save.activeRun?.let { run ->
            validateWorld(run)
            // An active run whose id already appears among the settled runs is rejected.
            require(run.runId !in save.profile.settledRunIds) { "Settled run cannot be active" }
        }
    }

    private fun validateRecord(record: BattleRecord) {
        // Per-family maps may only use tower catalog keys or the literal "mara".
        val families = Catalog.towers.keys + "mara"
        require(record.damageByFamily.keys.all { it in families })
        require(record.killsByFamily.keys.all { it in families })
        require(record.damageByFamily.values.all { it >= 0L })
        require(record.killsByFamily.values.all { it >= 0L })
        require(record.kills >= 0L && record.bosses >= 0L && record.siegeKills >= 0L &&
            record.repairedHp >= 0L && record.towersBuilt >= 0L && record.armorPackages >= 0L)
    }

    /**
     * Public so a world can be checked on its own; validate calls it for the active run.
     */
    fun validateWorld(world: WorldState) {
        require(world.speedHalfUnits in GameSpeeds.halfUnits)
        require(world.targetingDefaults.valid())
        validateRecord(world.combat)
        require(world.runId.length in 1..128 && world.tick >= 0 && world.revision >= 0 &&
            world.credits >= 0 && world.credits <= 1_000_000_000_000L &&
            (world.automation.earlyDestroyedPercent == null ||
                world.automation.earlyDestroyedPercent in 10..100))
        require(world.towers.size <= 240 &&
            world.enemies.size <= BalanceV1.MAX_ENEMIES && world.queue.size <= 30 &&
            world.waves.size <= 67 && world.recentCommandIds.size <= 128)
        require(world.gateHp in 0..20)
        require(world.objectiveHp in 0..500)
        require(world.stage in 0..1 && world.nextId > 0)
        require(world.growth.commanderLevel in 1..6)
        require(world.growth.maraLevel in 1..6)
        require(world.growth.citadelLevel in 1..6)
        // Towers, enemies and queue items share one id space, so a tower with id 5 and an enemy
        // with id 5 conflict.
        require(
            (world.towers.map(TowerState::id) + world.enemies.map(EnemyState::id) +
                world.queue.map(QueueItem::id)).let { it.distinct().size == it.size },
        )
        require((world.towers.map(TowerState::id) + world.enemies.map(EnemyState::id) +
            world.queue.map(QueueItem::id)).all {
            // Every id must be below nextId. For example, nextId 10 allows ids 1 through 9.
            it > 0L && it < world.nextId
        })
        SpecialMissions.validate(world.config)
        val map = Maps.get(world.mapId)
        // No two placed towers may share a cell. Towers without a cell are left out of both
        // counts.
        require(world.towers.mapNotNull(TowerState::cell).distinct().size ==
            world.towers.count { it.cell != null })
        world.towers.forEach { tower ->
            require(tower.armorLevel in 0..TowerArmor.MAX_LEVEL)
            require(TargetPolicy(tower.targeting, tower.targetPriorities).valid())
            require(tower.powerTraining in 0..TowerMastery.MAX_RANK &&
                tower.armorTraining in 0..TowerMastery.MAX_RANK &&
                tower.powerTraining + tower.armorTraining <= TowerMastery.MAX_RANK)
            require(tower.family in Catalog.towers)
            require(tower.tier in 1..TowerEvolution.MAX_TIER && tower.maxHp > 0 &&
                tower.hp in 0..tower.maxHp && tower.salvageBasis >= 0)
            require(TowerEvolution.valid(tower.family, tower.tier, tower.branch))
            require(TowerSkills.valid(tower))
            require(tower.damageDealt >= 0L)
            require(tower.autoRepairPercent in listOf(-1, 0, 30, 50, 70))
            require(tower.salvageBasis <= Catalog.asset(tower))
            // A nonzero mastery rank is allowed only at the maximum tier.
            require(TowerMastery.rank(tower) == 0 || tower.tier == TowerEvolution.MAX_TIER)
            require(tower.combatXp in 0L..1_000_000_000L &&
                tower.kills in 0L..1_000_000_000L)
            val baseHp = Catalog.towers.getValue(tower.family).hp
            // The bounds scale with the catalog base hp: base 200 allows resilienceXp up to 3,000
            // and a budget up to 400. The debt cannot exceed missing hp, so maxHp 100 with hp 70
            // allows 0 to 30.
            require(tower.resilienceXp in 0..baseHp * 15 &&
                tower.hostileDamageDebt in 0..(tower.maxHp - tower.hp) &&
                tower.neglectTicks in 0 until TowerProgression.NEGLECT_TICKS &&
                tower.resilienceWave in 0..world.completedWaves &&
                tower.resilienceBudgetUsed in 0..baseHp * 2)
            require(tower.cell == null || map.buildable(tower.cell))
            // A tower may lack a cell only in expedition mode at stage 1.
            require(tower.cell != null || (world.config.mode == Mode.EXPEDITION && world.stage == 1))
            require(tower.recoveryRemaining in 0..BalanceV1.RECOVERY_TICKS && tower.attackRemaining >= 0 &&
                tower.downtime >= 0)
            tower.repair?.let { repair ->
                require(repair.remaining in 1..BalanceV1.REPAIR_TICKS && repair.total == BalanceV1.REPAIR_TICKS &&
                    repair.budget > 0 && repair.healed in 0..repair.budget)
            }
        }
        world.queue.forEach { input ->
            (input.action as? Action.LearnSkill)?.let { learn ->
                val node = TowerSkills.nodes[learn.nodeId]
                require(node != null && TowerSkills.payload(learn.family, learn.expectedSkills) &&
                    learn.nodeId !in learn.expectedSkills &&
                    (node.family == null || node.family == learn.family)
                )
            }
            // check throws IllegalStateException here, unlike the require checks around it.
            check(input.action !is Action.ResetSkills) { "Skill reset cannot be queued" }
        }
        // The field is rebuilt from the map, the cells the world occupies and the maze config. Any
        // entry, enemy cell or next cell with a negative distance is rejected.
        val field = RoutePlanner.field(map, RoutePlanner.occupied(world), world.config.maze)
        require(map.entries.all { field.distance(it) >= 0 })
        world.enemies.forEach { enemy ->
            enemy.lastHitTick?.let { require(it in 0..world.tick) }
            require(enemy.contributors.size <= 16 &&
                enemy.contributors.distinct().size == enemy.contributors.size &&
                enemy.contributors.all { it > 0L && it < world.nextId })
            // A live enemy keeps at least 1 hp. Its next cell, if set, must be an adjacent cell
            // with a non-negative distance.
            require(enemy.role in Catalog.enemyRoles && enemy.hp in 1..enemy.stats.hp &&
                enemy.progress in 0 until TILE && enemy.movementRemainder in 0 until TICKS_PER_SECOND &&
                field.distance(enemy.cell) >= 0 &&
                (enemy.next == null || (field.distance(enemy.next) >= 0 && enemy.next in RoutePlanner.neighbors(enemy.cell))))
        }
        world.waves.forEach { wave ->
            wave.destroyed?.let { destroyed ->
                require(destroyed in 0..wave.cursor &&
                    destroyed + world.enemies.count { it.wave == wave.plan.index } <= wave.cursor)
            }
            require(wave.plan.spawns.size <= 120 &&
                wave.cursor in 0..wave.plan.spawns.size && wave.plan.index > 0)
        }
        require(world.nextPlan.spawns.size <= 120 &&
            world.nextPlan.index == world.lastLaunchedWave + 1)
        // A terminal world with a null result fails, because null never equals the runId.
        if (world.terminal) require(world.result?.runId == world.runId)
        require(world.hero.training in 0..HeroTraining.MAX_RANK &&
            (world.hero.lastDamageTick == null || world.hero.lastDamageTick in 0..world.tick) &&
            world.hero.hp in 0..world.hero.maxHp && world.hero.maxHp in 1..1_000_000 &&
            world.hero.progress in 0 until TILE)
    }

    /**
     * Unlike save encoding, this adds no checksum and applies no size limit.
     */
    fun encodeTerminal(record: TerminalRecord): ByteArray =
        json.encodeToString(TerminalRecord.serializer(), record).toByteArray(Charsets.UTF_8)

    fun decodeTerminal(bytes: ByteArray): TerminalRecord {
        // Terminal records are capped at 65,536 bytes, far below MAX_BYTES.
        require(bytes.size <= 65_536)
        val record = json.decodeFromString(TerminalRecord.serializer(), bytes.toString(Charsets.UTF_8))
        // Only the three end phases are accepted, and the record's runId must match its result's
        // runId.
        require(record.runId == record.result.runId &&
            record.result.outcome in listOf(Phase.VICTORY, Phase.DEFEAT, Phase.ABANDONED))
        return record
    }

    /**
     * Produces 64 lowercase hex characters. Masking with 0xff turns a signed byte such as -1 into
     * "ff".
     */
    fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
