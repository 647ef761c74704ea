/*
 * Holds one enemy's display name and its story text as immutable data.
 */
package org.solteren.game

data class EnemyLore(val name:String,val story:String)
