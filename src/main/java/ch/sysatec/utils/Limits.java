/*
 * Clamps a value into [min, max] for int, float and short and returns it boxed as a Number; when
 * min exceeds max, the result is always min.
 */
package ch.sysatec.utils;

/**
 * Limits a value to a range [min, max].
 */
public final class Limits {
    private Limits() {
    }

    public static Number limit(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static Number limit(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static Number limit(short value, short min, short max) {
        return (short) Math.max(min, Math.min(max, value));
    }
}
