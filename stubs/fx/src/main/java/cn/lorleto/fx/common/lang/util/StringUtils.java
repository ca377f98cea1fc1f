/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.lang.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * 只留首尾各 4 个字符, 用于日志
     */
    public static String mask(String value) {
        if (value == null || value.length() <= 8) {
            return repeat('*', length(value));
        }
        return left(value, 4) + "****" + right(value, 4);
    }
}
