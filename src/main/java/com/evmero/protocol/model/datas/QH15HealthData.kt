/*
 * Holds one snapshot of computed health scores: three ages and fifteen risk scores, each paired
 * with a HealthStatus and an Int change, plus last-month and last-year versions of the ages, three
 * 90-entry daily age histories, nutritionStatus, goalStatus and a timestamp. Every property is a
 * var with a default, so a caller can build an empty instance and fill it field by field. The
 * class overrides equals and hashCode together because the generated versions would compare the
 * IntArray properties by reference. The two must stay in step: each field checked in equals is
 * also folded into hashCode, and a new property has to be added to both by hand.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.HealthStatus

/**
 * The three 90-day histories default to IntArray(90) filled with zeros, but nothing here checks
 * the length of an array assigned later. The generated copy() is shallow, so a copy shares the
 * same IntArray objects as the original, and writing into one array changes both. The generated
 * toString prints each IntArray as a type-and-hash token rather than its elements. The status
 * fields default to STABLE and the numeric fields to 0, so a freshly built instance reads as zero
 * scores with no change.
 */
data class QH15HealthData(
    var biosAge: Int = 0,
    var heartAge: Int = 0,
    var fitnessAge: Int = 0,
    var biosAgeStatus: HealthStatus = HealthStatus.STABLE,
    var heartAgeStatus: HealthStatus = HealthStatus.STABLE,
    var fitnessAgeStatus: HealthStatus = HealthStatus.STABLE,
    var biosAgeChange: Int = 0,
    var heartAgeChange: Int = 0,
    var fitnessAgeChange: Int = 0,
    var biosAge90Days: IntArray = IntArray(90),
    var heartAge90Days: IntArray = IntArray(90),
    var fitnessAge90Days: IntArray = IntArray(90),
    var biosAgeLastMonth: Int = 0,
    var heartAgeLastMonth: Int = 0,
    var fitnessAgeLastMonth: Int = 0,
    var biosAgeLastYear: Int = 0,
    var heartAgeLastYear: Int = 0,
    var fitnessAgeLastYear: Int = 0,
    var biosAgeLastMonthStatus: HealthStatus = HealthStatus.STABLE,
    var heartAgeLastMonthStatus: HealthStatus = HealthStatus.STABLE,
    var fitnessAgeLastMonthStatus: HealthStatus = HealthStatus.STABLE,
    var biosAgeLastYearStatus: HealthStatus = HealthStatus.STABLE,
    var heartAgeLastYearStatus: HealthStatus = HealthStatus.STABLE,
    var fitnessAgeLastYearStatus: HealthStatus = HealthStatus.STABLE,
    var biosAgeLastMonthChange: Int = 0,
    var heartAgeLastMonthChange: Int = 0,
    var fitnessAgeLastMonthChange: Int = 0,
    var biosAgeLastYearChange: Int = 0,
    var heartAgeLastYearChange: Int = 0,
    var fitnessAgeLastYearChange: Int = 0,


    var cardiovascularRisk: Int = 0,
    var dementiaRisk: Int = 0,
    var diabetesRisk: Int = 0,
    var cardiovascularRiskStatus: HealthStatus = HealthStatus.STABLE,
    var dementiaRiskStatus: HealthStatus = HealthStatus.STABLE,
    var diabetesRiskStatus: HealthStatus = HealthStatus.STABLE,
    var cardiovascularRiskChange: Int = 0,
    var dementiaRiskChange: Int = 0,
    var diabetesRiskChange: Int = 0,

    var heartAttackRisk: Int = 0,
    var strokeRisk: Int = 0,
    var heartFailureRisk: Int = 0,
    var heartAttackRiskStatus: HealthStatus = HealthStatus.STABLE,
    var strokeRiskStatus: HealthStatus = HealthStatus.STABLE,
    var heartFailureRiskStatus: HealthStatus = HealthStatus.STABLE,
    var heartAttackRiskChange: Int = 0,
    var strokeRiskChange: Int = 0,
    var heartFailureRiskChange: Int = 0,

    var memoryLossRisk: Int = 0,
    var fallInjuryRisk: Int = 0,
    var loseIndependentRisk: Int = 0,
    var memoryLossRiskStatus: HealthStatus = HealthStatus.STABLE,
    var fallInjuryRiskStatus: HealthStatus = HealthStatus.STABLE,
    var loseIndependentRiskStatus: HealthStatus = HealthStatus.STABLE,
    var memoryLossRiskChange: Int = 0,
    var fallInjuryRiskChange: Int = 0,
    var loseIndependentRiskChange: Int = 0,

    var kidneyDiseaseRisk: Int = 0,
    var nerveDamageRisk: Int = 0,
    var visionLossRisk: Int = 0,
    var kidneyDiseaseRiskStatus: HealthStatus = HealthStatus.STABLE,
    var nerveDamageRiskStatus: HealthStatus = HealthStatus.STABLE,
    var visionLossRiskStatus: HealthStatus = HealthStatus.STABLE,
    var kidneyDiseaseRiskChange: Int = 0,
    var nerveDamageRiskChange: Int = 0,
    var visionLossRiskChange: Int = 0,

    var nutritionStatus: Int = 0,
    var goalStatus: Int = 0,
    var timestamp: Int = 0
) {
    // The 90-day arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        // Identity shortcut, which also skips the per-field comparisons when an instance is
        // compared with itself.
        if (this === other) return true
        // A null argument gives a null javaClass here, so it returns false. Requiring the exact
        // same runtime class also keeps equality symmetric.
        if (javaClass != other?.javaClass) return false

        // This cast cannot fail because the class check above has already passed. From here on,
        // `other` is smart-cast for the field comparisons.
        other as QH15HealthData

        // Checks run in declaration order and return at the first mismatch. Reordering them
        // changes only speed, not the result.
        if (biosAge != other.biosAge) return false
        if (heartAge != other.heartAge) return false
        if (fitnessAge != other.fitnessAge) return false
        // HealthStatus is an enum, so != here amounts to comparing the constants by identity.
        if (biosAgeStatus != other.biosAgeStatus) return false
        if (heartAgeStatus != other.heartAgeStatus) return false
        if (fitnessAgeStatus != other.fitnessAgeStatus) return false
        // The change fields are compared as plain Ints, so a change of 0 and a change of -0 cannot
        // differ. Two instances with the same age but different change values are still unequal.
        if (biosAgeChange != other.biosAgeChange) return false
        if (heartAgeChange != other.heartAgeChange) return false
        if (fitnessAgeChange != other.fitnessAgeChange) return false
        // contentEquals is true only when both arrays have the same length and equal elements at
        // every index. For example, two default arrays of 90 zeros are equal, while arrays of
        // length 90 and 89 are not, even if their shared prefix matches.
        if (!biosAge90Days.contentEquals(other.biosAge90Days)) return false
        if (!heartAge90Days.contentEquals(other.heartAge90Days)) return false
        if (!fitnessAge90Days.contentEquals(other.fitnessAge90Days)) return false
        // Last-month and last-year values take part in equality just like current values, so a
        // snapshot differs if any history slot differs.
        if (biosAgeLastMonth != other.biosAgeLastMonth) return false
        if (heartAgeLastMonth != other.heartAgeLastMonth) return false
        if (fitnessAgeLastMonth != other.fitnessAgeLastMonth) return false
        if (biosAgeLastYear != other.biosAgeLastYear) return false
        if (heartAgeLastYear != other.heartAgeLastYear) return false
        if (fitnessAgeLastYear != other.fitnessAgeLastYear) return false
        if (biosAgeLastMonthStatus != other.biosAgeLastMonthStatus) return false
        if (heartAgeLastMonthStatus != other.heartAgeLastMonthStatus) return false
        if (fitnessAgeLastMonthStatus != other.fitnessAgeLastMonthStatus) return false
        if (biosAgeLastYearStatus != other.biosAgeLastYearStatus) return false
        if (heartAgeLastYearStatus != other.heartAgeLastYearStatus) return false
        if (fitnessAgeLastYearStatus != other.fitnessAgeLastYearStatus) return false
        if (biosAgeLastMonthChange != other.biosAgeLastMonthChange) return false
        if (heartAgeLastMonthChange != other.heartAgeLastMonthChange) return false
        if (fitnessAgeLastMonthChange != other.fitnessAgeLastMonthChange) return false
        if (biosAgeLastYearChange != other.biosAgeLastYearChange) return false
        if (heartAgeLastYearChange != other.heartAgeLastYearChange) return false
        if (fitnessAgeLastYearChange != other.fitnessAgeLastYearChange) return false
        // The risk groups follow the same score, status, change pattern in groups of three, and
        // each value is compared separately.
        if (cardiovascularRisk != other.cardiovascularRisk) return false
        if (dementiaRisk != other.dementiaRisk) return false
        if (diabetesRisk != other.diabetesRisk) return false
        if (cardiovascularRiskStatus != other.cardiovascularRiskStatus) return false
        if (dementiaRiskStatus != other.dementiaRiskStatus) return false
        if (diabetesRiskStatus != other.diabetesRiskStatus) return false
        if (cardiovascularRiskChange != other.cardiovascularRiskChange) return false
        if (dementiaRiskChange != other.dementiaRiskChange) return false
        if (diabetesRiskChange != other.diabetesRiskChange) return false
        if (heartAttackRisk != other.heartAttackRisk) return false
        if (strokeRisk != other.strokeRisk) return false
        if (heartFailureRisk != other.heartFailureRisk) return false
        if (heartAttackRiskStatus != other.heartAttackRiskStatus) return false
        if (strokeRiskStatus != other.strokeRiskStatus) return false
        if (heartFailureRiskStatus != other.heartFailureRiskStatus) return false
        if (heartAttackRiskChange != other.heartAttackRiskChange) return false
        if (strokeRiskChange != other.strokeRiskChange) return false
        if (heartFailureRiskChange != other.heartFailureRiskChange) return false
        if (memoryLossRisk != other.memoryLossRisk) return false
        if (fallInjuryRisk != other.fallInjuryRisk) return false
        if (loseIndependentRisk != other.loseIndependentRisk) return false
        if (memoryLossRiskStatus != other.memoryLossRiskStatus) return false
        if (fallInjuryRiskStatus != other.fallInjuryRiskStatus) return false
        if (loseIndependentRiskStatus != other.loseIndependentRiskStatus) return false
        if (memoryLossRiskChange != other.memoryLossRiskChange) return false
        if (fallInjuryRiskChange != other.fallInjuryRiskChange) return false
        if (loseIndependentRiskChange != other.loseIndependentRiskChange) return false
        if (kidneyDiseaseRisk != other.kidneyDiseaseRisk) return false
        if (nerveDamageRisk != other.nerveDamageRisk) return false
        if (visionLossRisk != other.visionLossRisk) return false
        if (kidneyDiseaseRiskStatus != other.kidneyDiseaseRiskStatus) return false
        if (nerveDamageRiskStatus != other.nerveDamageRiskStatus) return false
        if (visionLossRiskStatus != other.visionLossRiskStatus) return false
        if (kidneyDiseaseRiskChange != other.kidneyDiseaseRiskChange) return false
        if (nerveDamageRiskChange != other.nerveDamageRiskChange) return false
        if (visionLossRiskChange != other.visionLossRiskChange) return false
        // nutritionStatus and goalStatus are bare Ints rather than HealthStatus values, so they
        // are compared numerically.
        if (nutritionStatus != other.nutritionStatus) return false
        if (goalStatus != other.goalStatus) return false
        // timestamp is compared last. Two snapshots with identical scores but different timestamps
        // are therefore unequal, which matters when they are used as set members or map keys.
        return timestamp == other.timestamp
    }

    // The hash is built by repeatedly multiplying by 31 and adding the next field. For example,
    // with biosAge = 2 and heartAge = 3, the result is 2 after the first step, 31 * 2 + 3 = 65
    // after the second, and 31 * 65 + 0 = 2015 once the default fitnessAge is added. Int overflow
    // wraps silently, which is harmless for a hash.
    override fun hashCode(): Int {
        var result = biosAge
        result = 31 * result + heartAge
        result = 31 * result + fitnessAge
        // An enum's hashCode is its identity hash. Hashes of instances holding statuses can
        // therefore differ between process runs, so they are not suitable for persisting or
        // comparing across runs.
        result = 31 * result + biosAgeStatus.hashCode()
        result = 31 * result + heartAgeStatus.hashCode()
        result = 31 * result + fitnessAgeStatus.hashCode()
        result = 31 * result + biosAgeChange
        result = 31 * result + heartAgeChange
        result = 31 * result + fitnessAgeChange
        // contentHashCode pairs with the contentEquals check in equals, so arrays with equal
        // elements give equal contributions here. Without it, two equal instances could land in
        // different hash buckets.
        result = 31 * result + biosAge90Days.contentHashCode()
        result = 31 * result + heartAge90Days.contentHashCode()
        result = 31 * result + fitnessAge90Days.contentHashCode()
        result = 31 * result + biosAgeLastMonth
        result = 31 * result + heartAgeLastMonth
        result = 31 * result + fitnessAgeLastMonth
        result = 31 * result + biosAgeLastYear
        result = 31 * result + heartAgeLastYear
        result = 31 * result + fitnessAgeLastYear
        result = 31 * result + biosAgeLastMonthStatus.hashCode()
        result = 31 * result + heartAgeLastMonthStatus.hashCode()
        result = 31 * result + fitnessAgeLastMonthStatus.hashCode()
        result = 31 * result + biosAgeLastYearStatus.hashCode()
        result = 31 * result + heartAgeLastYearStatus.hashCode()
        result = 31 * result + fitnessAgeLastYearStatus.hashCode()
        // The change fields are folded in the same order equals checks them. The order affects the
        // hash value but not its consistency with equals.
        result = 31 * result + biosAgeLastMonthChange
        result = 31 * result + heartAgeLastMonthChange
        result = 31 * result + fitnessAgeLastMonthChange
        result = 31 * result + biosAgeLastYearChange
        result = 31 * result + heartAgeLastYearChange
        result = 31 * result + fitnessAgeLastYearChange
        result = 31 * result + cardiovascularRisk
        result = 31 * result + dementiaRisk
        result = 31 * result + diabetesRisk
        result = 31 * result + cardiovascularRiskStatus.hashCode()
        result = 31 * result + dementiaRiskStatus.hashCode()
        result = 31 * result + diabetesRiskStatus.hashCode()
        result = 31 * result + cardiovascularRiskChange
        result = 31 * result + dementiaRiskChange
        result = 31 * result + diabetesRiskChange
        result = 31 * result + heartAttackRisk
        result = 31 * result + strokeRisk
        result = 31 * result + heartFailureRisk
        result = 31 * result + heartAttackRiskStatus.hashCode()
        result = 31 * result + strokeRiskStatus.hashCode()
        result = 31 * result + heartFailureRiskStatus.hashCode()
        result = 31 * result + heartAttackRiskChange
        result = 31 * result + strokeRiskChange
        result = 31 * result + heartFailureRiskChange
        result = 31 * result + memoryLossRisk
        result = 31 * result + fallInjuryRisk
        result = 31 * result + loseIndependentRisk
        result = 31 * result + memoryLossRiskStatus.hashCode()
        result = 31 * result + fallInjuryRiskStatus.hashCode()
        result = 31 * result + loseIndependentRiskStatus.hashCode()
        result = 31 * result + memoryLossRiskChange
        result = 31 * result + fallInjuryRiskChange
        result = 31 * result + loseIndependentRiskChange
        result = 31 * result + kidneyDiseaseRisk
        result = 31 * result + nerveDamageRisk
        result = 31 * result + visionLossRisk
        result = 31 * result + kidneyDiseaseRiskStatus.hashCode()
        result = 31 * result + nerveDamageRiskStatus.hashCode()
        result = 31 * result + visionLossRiskStatus.hashCode()
        result = 31 * result + kidneyDiseaseRiskChange
        result = 31 * result + nerveDamageRiskChange
        result = 31 * result + visionLossRiskChange
        // nutritionStatus and goalStatus are added as raw Ints, unlike the enum statuses above.
        result = 31 * result + nutritionStatus
        result = 31 * result + goalStatus
        // The timestamp is the final term, so snapshots that differ only in timestamp usually hash
        // differently, matching equals.
        result = 31 * result + timestamp
        // A mutable instance used as a key in a HashMap or HashSet must not be changed afterwards.
        // Changing any var here, including an element inside one of the arrays, changes this value
        // and makes the entry unfindable.
        return result
    }
}
