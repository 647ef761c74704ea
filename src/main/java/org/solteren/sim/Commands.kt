package org.solteren.sim

/** The entity an action targets, if any. */
public fun entityId(action: Action): Long? = with(action) { when (this) {
    is Action.LearnSkill -> id
    is Action.ResetSkills -> id
    is Action.SetRepairThreshold -> id
    is Action.FitArmor -> id
    is Action.TrainTower -> id
    is Action.Upgrade -> id
    is Action.Specialize -> id
    is Action.Convert -> id
    is Action.Repair -> id
    is Action.Recover -> id
    is Action.Salvage -> id
    is Action.SetTargeting -> id
    is Action.PlaceCarried -> id
    else -> null
} }

/** Whether the action is a purchase. */
public fun isPurchase(action: Action): Boolean =
    action is Action.LearnSkill || action is Action.ResetSkills ||
        action is Action.FitArmor || action is Action.TrainHero ||
        action is Action.TrainTower || action is Action.Place ||
        action is Action.Upgrade || action is Action.Specialize ||
        action is Action.Repair || action is Action.Recover || action is Action.DeployHero

/** The queue an action would occupy; hero training and deployment share
 *  one queue, keyed -1. */
public fun queueOwner(action: Action): Long? = when (action) {
    is Action.TrainHero, is Action.DeployHero -> -1L
    else -> entityId(action)
}
