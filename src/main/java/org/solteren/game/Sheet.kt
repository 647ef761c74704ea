/*
 * Lists every sheet the game can show. NONE comes first, and the order of the entries sets their
 * ordinals.
 */
package org.solteren.game

enum class Sheet {
    NONE,
    BUILD,
    INSPECT,
    MORE,
    BRANCH,
    HERO,
    ROSTER,
    FORECAST,
    PLAN,
    AUTOMATION,
    MENU,
    END,
    SALVAGE,
    SETUP,
    ADVANCED,
    MISSIONS,
    MISSION,
    PROGRESS,
    RECORDS,
    HELP,
    GUIDE,
    ABOUT,
    RESULT,
    CAMP,
    TARGETING
}
