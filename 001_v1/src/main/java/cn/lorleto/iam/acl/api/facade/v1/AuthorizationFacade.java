package cn.lorleto.iam.acl.api.facade.v1;

import cn.lorleto.iam.acl.api.facade.v1.dto.AuthorizationDTO;

import java.util.List;
import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Shares the Feign name "iam-acl" with UserFacade, so the distinct contextId keeps their client
 * configurations apart; an empty feign.acl.authorization property leaves the url blank and
 * resolves the service by name.
 */
@RequestMapping("/rpc/v1/authorizations")
@FeignClient(
        name = "iam-acl",
        contextId = "authorization",
        url = "${feign.acl.authorization:}",
        primary = false)
public interface AuthorizationFacade {

    /**
     * 获取用户授权信息
     *
     * @param userId 用户id
     * @param scopes 限定的场景
     * @return 授权信息
     */
    @GetMapping(params = "userId")
    List<AuthorizationDTO> getByUserId(@RequestParam("userId") Long userId,
                                       @RequestParam("scopes") Set<String> scopes);
}
