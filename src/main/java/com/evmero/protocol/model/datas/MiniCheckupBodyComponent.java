/*
 * Bundles a mini checkup's body composition. The four personal ints stay as fields, while the
 * fourteen body values go straight into one BodyComponent built in the constructor. Every field is
 * final, so an instance cannot change once built.
 */
package com.evmero.protocol.model.datas;

/**
 * A mini checkup's body composition: the person's gender, age, height and weight, and the
 * fourteen values a BodyComponent holds.
 */
public class MiniCheckupBodyComponent {
    private final int gender;
    private final int age;
    private final int height;
    private final int weight;
    private final BodyComponent bodyComponent;

    public MiniCheckupBodyComponent(int gender, int age, int height, int weight, float bmi, float bodyFatRate,
                                    float fatRate, float ffm, float muscleRate, float muscleMass,
                                    float subcutaneousFat, float bodyWater, float waterContent,
                                    float skeletalMuscleRate, float boneMass, float proteinProportion,
                                    float proteinMass, float basalMetabolicRate) {
        this.gender = gender;
        this.age = age;
        this.height = height;
        this.weight = weight;
        // The floats are passed on by position, so swapping two neighbouring arguments still
        // compiles and stores the values in the wrong slots; keep both orders in step.
        this.bodyComponent = new BodyComponent(bmi, bodyFatRate, fatRate, ffm, muscleRate, muscleMass,
                subcutaneousFat, bodyWater, waterContent, skeletalMuscleRate, boneMass, proteinProportion,
                proteinMass, basalMetabolicRate);
    }
}
