/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.lang.util;

public class BooleanUtils extends org.apache.commons.lang3.BooleanUtils {
}
