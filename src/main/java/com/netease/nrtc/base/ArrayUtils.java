/*
 * Static array helpers: a null-tolerant length for any array type, emptiness checks built on it,
 * Integer-to-int unboxing, and linear indexOf/contains searches. Every isEmpty overload goes
 * through length, so a null array counts as empty. The indexOf overloads use that to return -1
 * early, and contains only tests indexOf against -1.
 */
package com.netease.nrtc.base;

public class ArrayUtils {

    /**
     * Zero-length arrays hold no elements, so one instance of each can be handed out repeatedly;
     * toIntArray returns EMPTY_INTS for empty input.
     */
    private static final Integer[] EMPTY_INTEGERS = new Integer[]{};
    public static final char[] EMPTY_CHARS = new char[]{};
    public static final boolean[] EMPTY_BOOLEANS = new boolean[]{};
    public static final float[] EMPTY_FLOATS = new float[]{};
    public static final double[] EMPTY_DOUBLES = new double[]{};
    public static final byte[] EMPTY_BYTES = new byte[]{};
    public static final short[] EMPTY_SHORTS = new short[]{};
    public static final int[] EMPTY_INTS = new int[]{};
    public static final long[] EMPTY_LONGS = new long[]{};

    /**
     * Checks reference arrays first, then each primitive element type in turn. Null returns 0
     * rather than throwing, which makes isEmpty(null) true.
     */
    public static int length(Object array) {
        if (array == null) {
            return 0;
        }
        if (array instanceof Object[]) {
            return ((Object[]) array).length;
        }
        if (array instanceof boolean[]) {
            return ((boolean[]) array).length;
        }
        if (array instanceof byte[]) {
            return ((byte[]) array).length;
        }
        if (array instanceof char[]) {
            return ((char[]) array).length;
        }
        if (array instanceof double[]) {
            return ((double[]) array).length;
        }
        if (array instanceof float[]) {
            return ((float[]) array).length;
        }
        if (array instanceof int[]) {
            return ((int[]) array).length;
        }
        if (array instanceof long[]) {
            return ((long[]) array).length;
        }
        if (array instanceof short[]) {
            return ((short[]) array).length;
        }
        // throwArrayError throws before it can return, so this throw only satisfies the compiler's
        // need for a return or throw.
        throw throwArrayError(array);
    }

    private static RuntimeException throwArrayError(Object array) {
        if (array == null) {
            throw new NullPointerException("array == null");
        }
        if (!array.getClass().isArray()) {
            throw notArrayException(array);
        }
        throw incompatibleArrayException(array);
    }

    private static IllegalArgumentException notArrayException(Object array) {
        throw new IllegalArgumentException("Not an array: " + array.getClass());
    }

    private static IllegalArgumentException incompatibleArrayException(Object array) {
        throw new IllegalArgumentException("Array has incompatible type: " + array.getClass());
    }

    public static boolean isEmpty(byte[] array) {
        return length(array) == 0;
    }

    /**
     * Null input gives null, and empty input gives the shared EMPTY_INTS. Unboxing a null element
     * throws NullPointerException.
     */
    public static int[] toIntArray(Integer[] array) {
        if (array == null) {
            return null;
        }
        if (array.length == 0) {
            return EMPTY_INTS;
        }
        final int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }

    public static boolean isEmpty(int[] array) {
        return length(array) == 0;
    }

    public static int indexOf(Object[] array, Object objectToFind) {
        return indexOf(array, objectToFind, 0);
    }

    /**
     * A negative startIndex is clamped to 0, so -3 searches from the start; a start at or past the
     * end skips the loop and gives -1. Null is matched by identity, and anything else by
     * objectToFind.equals.
     */
    public static int indexOf(Object[] array, Object objectToFind, int startIndex) {
        if (isEmpty(array)) {
            return -1;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }
        if (objectToFind == null) {
            for (int i = startIndex; i < array.length; i++) {
                if (array[i] == null) {
                    return i;
                }
            }
        } else {
            for (int i = startIndex; i < array.length; i++) {
                if (objectToFind.equals(array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean isEmpty(Object[] array) {
        return length(array) == 0;
    }

    public static boolean contains(int[] array, int valueToFind) {
        return indexOf(array, valueToFind) != -1;
    }

    public static int indexOf(int[] array, int valueToFind) {
        return indexOf(array, valueToFind, 0);
    }

    /**
     * Same clamping as the Object version, comparing with ==; e.g. {4,7,7} searched for 7 returns
     * 1, the first hit.
     */
    public static int indexOf(int[] array, int valueToFind, int startIndex) {
        if (isEmpty(array)) {
            return -1;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }
        for (int i = startIndex; i < array.length; i++) {
            if (valueToFind == array[i]) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(Object[] array, Object objectToFind) {
        return indexOf(array, objectToFind) != -1;
    }
}
