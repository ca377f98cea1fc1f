/*
 * Picks the client address from proxy headers. It reads X-Forwarded-For, or X-Real-IP when that
 * header is absent, splits the value on commas and returns the first entry that matches no prefix
 * in LOCAL_IPS.
 */
package cn.lorleto.iam.gateway.util;

import cn.lorleto.fx.common.lang.util.ArrayUtils;
import cn.lorleto.fx.common.lang.util.StringUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMessage;
import org.springframework.util.Assert;

public class IpUtils {
    private static final Logger log = LoggerFactory.getLogger(IpUtils.class);
    /**
     * Prefix strings that isLocalIp matches with startsWith.
     */
    public static String[] LOCAL_IPS = {"192.168.", "10.", "172.16", "172.17", "172.18", "172.19", "172.20", "172.21", "172.22", "172.23",
            "172.24", "172.25", "172.26", "172.27", "172.28", "172.29", "172.30", "172.31"};

    public static Optional<String> getIp(HttpMessage request) {
        Assert.notNull(request, "request is need!");
        String ipLink = RequestUtils.getHeader(request, "X-Forwarded-For")
                .orElse(RequestUtils.getHeader(request, "X-Real-IP").orElse(""));
        //若有几个 ip 地址
        String ip = null;
        String[] ips = StringUtils.split(ipLink, ",");
        if (ArrayUtils.isNotEmpty(ips)) {
            for (String s : ips) {
                if (StringUtils.isBlank(s)) {
                    continue;
                }
                ip = s.trim();
                //该 ip 不是内网 ip
                if (!isLocalIp(ip)) {
                    break;
                }

                ip = null;
            }

            // Every entry was blank or matched a local prefix, so the first listed entry is used
            // as it stands.
            if (ip == null) {
                //最后都没找到合适的 ip
                ip = ips[0];
            }
        }

        // A missing header, or one that yields no entries, leaves ip null, which becomes the fixed
        // default, so the Optional is never empty.
        return Optional.of(StringUtils.defaultString(ip, "192.168.1.1"));
    }

    public static boolean isLocalIp(String ip) {
        // Null or blank input counts as not local.
        if (!StringUtils.isBlank(ip)) {
            for (String s : LOCAL_IPS) {
                if (ip.startsWith(s)) {
                    return true;
                }
            }
        }

        return false;
    }
}
