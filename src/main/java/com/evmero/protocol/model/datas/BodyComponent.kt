/*
 * Holds body composition results as floats, built either from ready float values or from raw
 * integers counted in tenths. The Int constructor scales and truncates each value through
 * floatScale, then delegates to the Float constructor, so both paths end in the same assignments.
 * The collection time lives in the lateinit timeBean, which must be set before toString is used.
 */
package com.evmero.protocol.model.datas

import java.math.BigDecimal
import java.math.RoundingMode

class BodyComponent {
    /**
     * BMI
     */
    var BMI = 0f

    /**
     * 体脂率
     */
    var bodyFatRate = 0f

    /**
     * 脂肪量
     */
    var fatRate = 0f

    /**
     * 去脂体重
     */
    var FFM = 0f

    /**
     * 肌肉率
     */
    var muscleRate = 0f

    /**
     * 肌肉量
     */
    var muscleMass = 0f

    /**
     * 皮下脂肪
     */
    var subcutaneousFat = 0f

    /**
     * 体内水分
     */
    var bodyWater = 0f

    /**
     * 含水量
     */
    var waterContent = 0f

    /**
     * 骨骼肌率
     */
    var skeletalMuscleRate = 0f

    /**
     * 骨量
     */
    var boneMass = 0f

    /**
     * 蛋白质占比
     */
    var proteinProportion = 0f

    /**
     * 蛋白质量
     */
    var proteinMass = 0f

    /**
     * 基础代谢率
     */
    var basalMetabolicRate = 0f

    /**
     * 采集时间
     */
    lateinit var timeBean: TimeData

    var duration = 0

    /**
     * The 0 initialisers are overwritten by every constructor, so a new instance always starts
     * with idType 1 and id -1.
     */
    var idType = 0
    var id = 0

    /**
     * Stores each value exactly as given, with no scaling or rounding. The Int constructor also
     * ends here after converting its arguments.
     */
    constructor(
        bmi: Float, bodyFatRate: Float, fatRate: Float, ffm: Float, muscleRate: Float,
        muscleMass: Float, subcutaneousFat: Float, bodyWater: Float, waterContent: Float,
        skeletalMuscleRate: Float, boneMass: Float, proteinProportion: Float,
        proteinMass: Float, basalMetabolicRate: Float
    ) {
        // bmi and ffm differ in case from BMI and FFM, so these two assignments need no this
        // qualifier.
        BMI = bmi
        this.bodyFatRate = bodyFatRate
        this.fatRate = fatRate
        FFM = ffm
        this.muscleRate = muscleRate
        this.muscleMass = muscleMass
        this.subcutaneousFat = subcutaneousFat
        this.bodyWater = bodyWater
        this.waterContent = waterContent
        this.skeletalMuscleRate = skeletalMuscleRate
        this.boneMass = boneMass
        this.proteinProportion = proteinProportion
        this.proteinMass = proteinMass
        this.basalMetabolicRate = basalMetabolicRate

        idType = 1
        id=-1
    }

    /**
     * Treats each raw integer as tenths. For example, bmi 235 becomes 235/10f = 23.5f, and
     * floatScale keeps it at one decimal, 23.5f.
     */
    constructor(
        bmi: Int, bodyFatRate: Int, fatRate: Int, ffm: Int, muscleRate: Int,
        muscleMass: Int, subcutaneousFat: Int, bodyWater: Int, waterContent: Int,
        skeletalMuscleRate: Int, boneMass: Int, proteinProportion: Int,
        proteinMass: Int, basalMetabolicRate: Int
    ) : this(
        floatScale((bmi.toFloat() / 10)),
        floatScale((bodyFatRate.toFloat() / 10)),
        floatScale((fatRate.toFloat() / 10)),
        floatScale((ffm.toFloat() / 10)),
        floatScale((muscleRate.toFloat() / 10)),
        floatScale((muscleMass.toFloat() / 10)),
        floatScale((subcutaneousFat.toFloat() / 10)),
        floatScale((bodyWater.toFloat() / 10)),
        floatScale((waterContent.toFloat() / 10)),
        floatScale((skeletalMuscleRate.toFloat() / 10)),
        floatScale((boneMass.toFloat() / 10)),
        floatScale((proteinProportion.toFloat() / 10)),
        floatScale((proteinMass.toFloat() / 10)),
        floatScale((basalMetabolicRate.toFloat() / 10))

    ) {

    }

    companion object {
         /**
          * Builds the BigDecimal from input.toString() so it sees the short decimal text, not the
          * float's exact binary expansion. It then cuts to scale digits toward zero: 12.37f gives
          * 12.3f and -12.37f gives -12.3f. A NaN or infinite input makes the BigDecimal
          * constructor throw NumberFormatException.
          */
         fun floatScale(input: Float, scale: Int = 1): Float {
            return BigDecimal(input.toString()).setScale(
                scale,
                RoundingMode.DOWN
            ).toFloat()
        }
    }
    /**
     * Reads timeBean, so calling it before timeBean is assigned throws
     * UninitializedPropertyAccessException. duration, idType and id are left out of the text.
     */
    override fun toString(): String {
        return "BodyComponent(" +
                "BMI=" + BMI +
                ", 体脂率=" + bodyFatRate +
                ", 脂肪量=" + fatRate +
                ", 去脂体重=" + FFM +
                ", 肌肉率=" + muscleRate +
                ", 肌肉量=" + muscleMass +
                ", 皮下脂肪=" + subcutaneousFat +
                ", 体内水分=" + bodyWater +
                ", 含水量=" + waterContent +
                ", 骨骼肌率=" + skeletalMuscleRate +
                ", 骨量=" + boneMass +
                ", 蛋白质占比=" + proteinProportion +
                ", 时间=" + timeBean +
                ", 蛋白质量=" + proteinMass +
                ", 基础代谢率=" + basalMetabolicRate +
                ")"
    }
}
