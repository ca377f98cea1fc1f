package cn.lorleto.iam.resource.service;

/**
 * token服务
 */
public interface ClientTokenService {

    /**
     * 获取名称为 in-smart-iam 的应用的token
     *
     * @return 应用token
     */
    String getToken();

    /**
     * 清除当前token，下次获取时重新登录
     */
    void reLogin();
}
