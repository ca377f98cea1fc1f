/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.lang.util;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryUtils {
    private static final Logger log = LoggerFactory.getLogger(RetryUtils.class);

    /**
     * 最多执行 times 次, 失败后等待 waitMillis 毫秒再试; 最后一次的异常抛出
     */
    public static <T> T retry(Supplier<T> supplier, int times, long waitMillis) {
        for (int i = 1; ; i++) {
            try {
                return supplier.get();
            } catch (RuntimeException e) {
                if (i >= times) {
                    throw e;
                }
                log.warn("retry {}/{} after {} ms: {}", i, times, waitMillis, e.getMessage());
                try {
                    Thread.sleep(waitMillis);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
