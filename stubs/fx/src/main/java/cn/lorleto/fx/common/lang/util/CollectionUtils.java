/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.lang.util;

public abstract class CollectionUtils extends org.springframework.util.CollectionUtils {
}
