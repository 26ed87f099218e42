// Stand-in for the weldabex framework's string helpers, handed on to commons-lang.
package com.weldabex.framework.util;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return org.apache.commons.lang.StringUtils.isEmpty(str);
    }
}
