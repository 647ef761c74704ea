/*
 * Holds a tower family's subtitle, story and evolution text as immutable values.
 */
package org.solteren.game

data class FamilyLore(val subtitle:String, val story:String, val evolution:String)
