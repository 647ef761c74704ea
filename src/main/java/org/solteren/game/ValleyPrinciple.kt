/*
 * Holds one titled text entry as an immutable value.
 */
package org.solteren.game

data class ValleyPrinciple(val title: String, val text: String)
