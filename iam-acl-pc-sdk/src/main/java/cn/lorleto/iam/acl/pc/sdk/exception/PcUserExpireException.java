/*
 * Login failure used for the expired-account status codes -2 and -3.
 */
package cn.lorleto.iam.acl.pc.sdk.exception;

public class PcUserExpireException extends PcUserAuthException {
    public PcUserExpireException() {
        super("用户账号已过期");
    }
}
