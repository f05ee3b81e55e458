/*
 * Holds the gender, age, height and weight a mini checkup was taken with, as ints filled in
 * through setters; MiniCheckupManualData keeps it as basePersonalInfo.
 */
package com.evmero.protocol.model.datas;

/**
 * The person a mini checkup was measured on.
 */
public class MiniCheckupBasePersonalInfo {
    private int gender;
    private int age;
    private int height;
    private int weight;

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
