/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.lang.constant;

public interface SwaggerConstant {

    /**
     * swagger 文档的路径
     */
    String[] WHITELIST = {"/swagger-ui/**", "/swagger-ui.html", "/swagger-resources/**", "/v2/api-docs", "/v3/api-docs/**",
            "/webjars/**", "/doc.html"};
}
