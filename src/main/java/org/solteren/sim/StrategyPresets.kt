/*
 * Normalizes, validates and upserts a list of named strategy presets. Names are NFC-normalized,
 * runs of whitespace collapse to one space, and the result is trimmed. Matching ignores case
 * through a lowercased key. Saving replaces the preset with the same key or appends a new one, and
 * returns the list only if the whole result passes validation.
 */
package org.solteren.sim

import java.text.Normalizer
import java.util.Locale

object StrategyPresets {
    /**
     * Maximum number of presets a valid list may hold.
     */
    const val LIMIT = 20
    fun label(name: String): String {
        val normalized = Normalizer.normalize(name, Normalizer.Form.NFC)
        return normalized.replace(Regex("""[\s\p{Z}]+"""), " ").trim()
    }

    fun key(name: String): String = label(name).lowercase(Locale.ROOT)
    fun valid(items: List<StrategyPreset>): Boolean =
        items.size <= LIMIT && items.all {
            // Each name must already be in label form, so a stored name with extra spaces fails
            // here rather than being repaired.
            it.name == label(it.name) &&
                it.name.length in 1..32 &&
                it.name.all { char -> !char.isISOControl() && char.category != CharCategory.FORMAT } &&
                it.policy.valid()
        } && items.map { key(it.name) }.distinct().size == items.size

    fun save(
        items: List<StrategyPreset>,
        name: String,
        policy: TargetPolicy,
    ): List<StrategyPreset>? {
        val label = label(name)
        // Matching ignores case, so saving "Rush" over an existing "rush" replaces it and keeps
        // the new spelling.
        val index = items.indexOfFirst { key(it.name) == key(label) }
        val updated = items.toMutableList()
        if (index < 0) {
            updated += StrategyPreset(label, policy)
        } else {
            updated[index] = StrategyPreset(label, policy)
        }
        // Null means the save was rejected, for example a 21st preset or an empty label; the input
        // list is never modified.
        return if (valid(updated)) updated else null
    }
}
