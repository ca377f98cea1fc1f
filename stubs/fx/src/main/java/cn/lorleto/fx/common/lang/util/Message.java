/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.lang.util;

import org.slf4j.helpers.MessageFormatter;

public class Message {

    /**
     * 依次用参数替换消息中的 {}
     */
    public static String of(String pattern, Object... args) {
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }
}
