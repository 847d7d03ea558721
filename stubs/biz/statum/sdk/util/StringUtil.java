/*
 * Stand-in for the maker's SDK class biz.statum.sdk.util.StringUtil, which no package registry
 * serves. It holds only the two methods ServerEngine calls.
 */
package biz.statum.sdk.util;

public class StringUtil {

    /**
     * @return true when any of the given strings is null or empty.
     */
    public static boolean isEmpty(String[] strings) {
        for (String string : strings) {
            if (string == null || string.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the string, or "" for null.
     */
    public static String noNull(String string) {
        return string == null ? "" : string;
    }
}
