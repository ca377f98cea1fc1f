/*
 * Fixed scope identifiers plus one display name, constants only.
 */
package cn.lorleto.iam.common.constant;

public interface ConfigConstant {

    static final String IAM_SCOPE_NAME = "身份识别/访问管理";

    String IAM_SCOPE = "iam";

    String SEM_SCOPE = "sem";

    String MP_SCOPE = "mp";
}
