/*
 * Holds a route's id, target uri, the paths it matches and its update time.
 */
package cn.lorleto.iam.gateway.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 路由配置中的一条路由
 */
@Data
public class Route {
    private String id;
    private String uri;
    private String[] path;
    /**
     * 是否去掉路径的第一段再转发
     */
    private Boolean stripPath;
    private LocalDateTime updateTime;
}
