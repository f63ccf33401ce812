/*
 * Static string helper that turns a delimited setting, such as a comma-separated list, into a set
 * for membership tests, with duplicates merged.
 */
package com.pelvemex.util;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers that commons-lang StringUtils lacks.
 */
public class PelvemexStringUtils {

    /**
     * Splits the string at the delimiter and returns the trimmed, non-blank parts. For example
     * " a, b,,c " with "," gives {a, b, c}.
     */
    public static Set<String> createTrimmedSet(String str, String delimiter) {
        Set<String> set = new HashSet<String>();
        // StringUtils.split treats each character of delimiter as a separator and skips runs of
        // adjacent ones, so ",," yields no empty part.
        for (String part : StringUtils.split(str, delimiter)) {
            if (StringUtils.isNotBlank(part)) {
                set.add(part.trim());
            }
        }
        return set;
    }
}
