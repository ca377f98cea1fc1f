/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.lang.util;

import org.apache.commons.lang3.RandomUtils;

public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {

    /**
     * [start, end) 之间的随机数
     */
    public static int nextInt(int start, int end) {
        return RandomUtils.nextInt(start, end);
    }
}
