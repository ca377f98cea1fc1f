/*
 * Login failure raised when the service reports wrong credentials.
 */
package cn.lorleto.iam.acl.pc.sdk.exception;

public class PcIllegalPrincipalException extends PcUserAuthException {
    public PcIllegalPrincipalException() {
        super("账号或密码错误");
    }
}
