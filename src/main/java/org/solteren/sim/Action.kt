package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * Every player or system command. Queue rows and commands are saved, so the serial names and
 * fields here are part of the save format.
 */
@Serializable
sealed class Action {
    @Serializable data class Place(val family: String, val cell: Cell) : Action()
    @Serializable data class DeployHero(val cell: Cell) : Action()
    @Serializable data class MoveHero(val cell: Cell) : Action()
    /** Id -1 places the carried Mara. */
    @Serializable data class PlaceCarried(val id: Long, val cell: Cell, val token: Int) : Action()
    /**
     * Upgrade, Specialize and the actions with expected values carry what the player saw when the
     * command was made, beside the id.
     */
    @Serializable data class Upgrade(val id: Long, val tier: Int, val family: String, val branch: String?) : Action()
    @Serializable data class Specialize(val id: Long, val branch: String, val tier: Int, val family: String, val oldBranch: String?) : Action()
    @Serializable data class LearnSkill(val id: Long, val nodeId: String, val family: String, val expectedSkills: List<String>) : Action()
    @Serializable data class ResetSkills(val id: Long, val family: String, val expectedSkills: List<String>) : Action()
    @Serializable data class FitArmor(val id: Long, val expectedLevel: Int) : Action()
    /**
     * POWER raises power training; every other track raises armor training.
     */
    @Serializable data class TrainTower(val id: Long, val track: TrainingTrack, val expectedRank: Int) : Action()
    @Serializable data class TrainHero(val expectedRank: Int) : Action()
    /** Id 0 repairs the relay objective. */
    @Serializable data class Repair(val id: Long) : Action()
    @Serializable data class Recover(val id: Long) : Action()
    @Serializable data class Salvage(val id: Long) : Action()
    @Serializable data class Convert(val id: Long, val family: String) : Action()
    /** -1 turns automatic repair off, 0 follows the global threshold. */
    @Serializable data class SetRepairThreshold(val id: Long, val percent: Int) : Action()
    @Serializable data class SetTargeting(val id: Long, val targeting: Targeting, val priorities: List<TargetPriority>) : Action()
    /**
     * Wraps another action; the engine stores the reserved form as a queue row at an index chosen
     * by PurchasePlans, instead of applying it now.
     */
    @Serializable data class Enqueue(val action: Action) : Action()
    @Serializable data class LaunchWave(val expectedWave: Int, val resume: Boolean) : Action()
    /** With [all] every pause but a save error is lifted; otherwise only lifecycle and menu pauses. */
    @Serializable data class Resume(val all: Boolean = false) : Action()
    @Serializable data class SetPause(val reason: PauseReason, val paused: Boolean) : Action()
    /**
     * A value outside GameSpeeds.halfUnits is refused as an unknown speed.
     */
    @Serializable data class SetSpeed(val halfUnits: Int) : Action()
    @Serializable data class SetAutomation(val options: AutomationOptions) : Action()
    /**
     * The target index is clamped into the queue; an unknown id is refused.
     */
    @Serializable data class MoveQueue(val id: Long, val offset: Int) : Action()
    /** A null [before] moves the row to the end. */
    @Serializable data class MoveQueueBefore(val id: Long, val before: Long?) : Action()
    /**
     * Moves [id] and [ids] as one block, duplicates dropped; a [before] inside the block is
     * refused.
     */
    @Serializable data class MoveQueueGroupBefore(val id: Long, val before: Long?, val ids: List<Long>) : Action()
    @Serializable data class RemoveQueue(val id: Long) : Action()
    @Serializable data class PrioritizeQueue(val id: Long) : Action()
    /**
     * Only marks the brace as pending; Mara braces on her next tick.
     */
    @Serializable data object Brace : Action()
    @Serializable data object ContinueEndless : Action()
    /** Ends an unfinished defense for good. */
    @Serializable data object Abandon : Action()
    /** Leaves the expedition camp for the next stage. */
    @Serializable data object LeaveCamp : Action()
}
