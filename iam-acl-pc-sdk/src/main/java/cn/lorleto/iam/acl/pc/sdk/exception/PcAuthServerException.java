/*
 * Base business exception for failures calling the account verification service, with a default
 * message.
 */
package cn.lorleto.iam.acl.pc.sdk.exception;

import cn.lorleto.fx.common.exception.business.BusinessException;

public class PcAuthServerException extends BusinessException {
    public PcAuthServerException() {
        this("用户账号验证服务调用失败，请联系系统管理员");
    }

    public PcAuthServerException(String message) {
        super(message);
    }
}
