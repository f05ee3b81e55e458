/*
 * Lists compliance milestones, each with a byte tag and an English label, and resolves an integer
 * tag to one of them.
 */
package com.evmero.protocol.model.enums

enum class EQH15ComplianceType(val tag: Byte, val des: String) {
    BIOS_AGE(0, "BIOS Age"),
    HEART_AGE(1, "Heart Age"),
    FITNESS_AGE(2, "Fitness Age"),
    STEPS_GOAL(3, "Steps goal"),
    NUTRITION_GOAL(4, "Nutrition goal"),
    ALL_GOALS_ACHIEVED(5, "All goals achieved"),
    NEW_FITNESS_GOAL(6, "New fitness goals");

    companion object {
        fun getTypeWithTag(tag: Int): EQH15ComplianceType {
            // Tags outside 0..6, for example 9, fall back to BIOS_AGE.
            return entries.firstOrNull { it.tag.toInt() == tag } ?: BIOS_AGE
        }
    }
}
