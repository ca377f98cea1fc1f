/*
 * Exposes the PC authentication SDK through anonymous /open-api/foo/pc endpoints. Each endpoint
 * forwards its request parameters to PcAuthFacade and gathers the answers in an insertion-ordered
 * map.
 */
package cn.lorleto.iam.demo.res.foo.controller;

import cn.lorleto.iam.acl.pc.sdk.facade.v1.PcAuthFacade;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * PC SDK 的用法
 */
@RestController
@RequiredArgsConstructor
@RequestMapping("/open-api/foo/pc")
public class PcController {
    private final PcAuthFacade pcAuthFacade;

    /**
     * 登录得到票据, 再以票据取得用户
     */
    @PostMapping("/login")
    public Map<String, Object> login(@RequestParam String username, @RequestParam String password) {
        // Only status 0 returns a ticket; other statuses throw a Pc exception, so getAuthResult
        // runs only after a successful login.
        String ticket = pcAuthFacade.login(username, password);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ticket", ticket);
        result.put("user", pcAuthFacade.getAuthResult(ticket));
        return result;
    }

    @GetMapping("/users/{userId}")
    public Map<String, Object> getByUserId(@PathVariable long userId, @RequestParam String app) {
        Map<String, Object> result = new LinkedHashMap<>();
        // getByUserId gives null when the server has no record for the id, so "user" can be null
        // while "admin" is still answered.
        result.put("user", pcAuthFacade.getByUserId(userId));
        result.put("admin", pcAuthFacade.isAdmin(userId, app));
        return result;
    }

    /**
     * 模糊查询的结果, 以及精确匹配 username 的用户
     */
    @GetMapping("/users")
    public Map<String, Object> findByUsername(@RequestParam String username) {
        Map<String, Object> result = new LinkedHashMap<>();
        // findByUsername is a fuzzy search, while getByUsername returns only an exact username
        // match; for "ali" the search finds alice and alicia, but "user" is null.
        result.put("users", pcAuthFacade.findByUsername(username));
        result.put("user", pcAuthFacade.getByUsername(username));
        return result;
    }
}
