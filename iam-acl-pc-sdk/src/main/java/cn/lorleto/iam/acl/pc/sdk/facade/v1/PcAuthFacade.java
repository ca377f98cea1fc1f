/*
 * Contract for password login, ticket resolution, per-scope admin checks and user lookups by id or
 * account name against the remote account service; lookups return the user model, or null when
 * nothing matches.
 */
package cn.lorleto.iam.acl.pc.sdk.facade.v1;

import cn.lorleto.iam.acl.pc.sdk.entity.PcUser;
import cn.lorleto.iam.acl.pc.sdk.exception.PcAuthServerException;
import cn.lorleto.iam.acl.pc.sdk.exception.PcTokenException;
import cn.lorleto.iam.acl.pc.sdk.exception.PcUserLockedException;

import java.util.List;

public interface PcAuthFacade {

    String login(String shortName, String password)
            throws PcTokenException, PcUserLockedException, PcAuthServerException;

    PcUser getAuthResult(String st);


    /**
     * 内部自动维护缓存,刷新
     */
    boolean isAdmin(Long userId, String appCode);


    PcUser getByUserId(long userId);


    /**
     * 先模糊查询出符合的结果集，再从中精确匹配 username，无匹配时返回 null
     */
    PcUser getByUsername(String username);


    List<PcUser> findByUsername(String username);
}
