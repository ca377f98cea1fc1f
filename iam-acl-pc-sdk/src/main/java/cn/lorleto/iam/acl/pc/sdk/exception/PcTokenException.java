/*
 * Account-auth failure with a fixed message saying the account token could not be interpreted.
 */
package cn.lorleto.iam.acl.pc.sdk.exception;

public class PcTokenException extends PcUserAuthException {
    public PcTokenException() {
        super("用户账号 Token 解释失败，请联系系统管理员");
    }
}
