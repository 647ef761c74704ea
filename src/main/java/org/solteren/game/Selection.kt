package org.solteren.game

import org.solteren.sim.Cell

/** Single, mutually exclusive play-surface selection. */
sealed interface Selection {
  /**
   * The empty selection; exactly one variant holds at a time, so choosing anything replaces the
   * previous choice.
   */
  data object None : Selection
  data class Ground(val cell: Cell) : Selection
  /** A built tower, selected by id. */
  data class Tower(val id: Long) : Selection
  /**
   * Carries no data because the play surface has only one hero.
   */
  data object Hero : Selection
  /** Hero move mode; [cell] is the chosen target, if any. */
  data class HeroMove(val cell: Cell? = null) : Selection
  data object Objective : Selection
  /** A carried tower with its id and token; [cell] is the chosen target, if any. */
  data class Carried(
    val id: Long,
    val token: Int,
    val cell: Cell? = null,
  ) : Selection
  /** Build intent for a tower family; [cell] is the chosen target, if any. */
  data class Build(val family: String, val cell: Cell? = null) : Selection
}
