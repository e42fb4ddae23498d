/*
 * Builds HashSets from varargs or from a delimited string.
 */
package com.netease.nrtc.base;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SetUtils {

    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... elements) {
        HashSet<E> set = new HashSet<E>(elements.length);
        Collections.addAll(set, elements);
        return set;
    }

    /**
     * separatorChars is passed to String.split, so it is read as a regular expression. Null or
     * empty input on either side gives an immutable empty set, and duplicates collapse, e.g. a,b,a
     * gives {a, b}.
     */
    public static Set<String> split(String value, String separatorChars) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(separatorChars)) {
            return Collections.emptySet();
        }
        String[] array = value.split(separatorChars);
        return newHashSet(array);
    }

}
