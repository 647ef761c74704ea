package org.solteren.sim

/** The entity an action targets, if any. */
public fun Action.entityId(): Long? = when (this) {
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
}

/** Whether the action is a purchase. */
public fun Action.isPurchase(): Boolean =
    this is Action.LearnSkill || this is Action.ResetSkills ||
        this is Action.FitArmor || this is Action.TrainHero ||
        this is Action.TrainTower || this is Action.Place ||
        this is Action.Upgrade || this is Action.Specialize ||
        this is Action.Repair || this is Action.Recover || this is Action.DeployHero

/** The queue an action would occupy; hero training and deployment share
 *  one queue, keyed -1. */
public fun Action.queueOwner(): Long? = when (this) {
    is Action.TrainHero, is Action.DeployHero -> -1L
    else -> entityId()
}
