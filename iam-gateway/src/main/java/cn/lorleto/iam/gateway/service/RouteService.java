package cn.lorleto.iam.gateway.service;

/**
 * 路由服务
 */
public interface RouteService {

    /**
     * 从路由配置重新加载路由
     */
    void reload();
}
