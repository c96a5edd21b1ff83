/*
 * Holds three payload strings, fixed at construction and exposed both as public final fields and
 * as getters; null is accepted for any of them.
 */
package com.zallador.talsec.security;

/**
 * The three values of a report's payload.
 */
public final class ValueProvider {
    public final String firstValue;
    public final String secondValue;
    public final String thirdValue;

    public ValueProvider(String firstValue, String secondValue, String thirdValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public String getThirdValue() {
        return thirdValue;
    }
}
