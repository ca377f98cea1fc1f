/*
 * Declares an empty class with no fields, methods or superclass.
 */
package cn.lorleto.iam.acl.api.facade.v1.exception;

public class UserExpireException {

}
