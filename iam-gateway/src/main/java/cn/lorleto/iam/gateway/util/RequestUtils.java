/*
 * Returns the first value of a named header, or an empty Optional when the header is absent or has
 * no values. A null request or a blank name fails the assertions with IllegalArgumentException.
 */
package cn.lorleto.iam.gateway.util;

import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpMessage;
import org.springframework.util.Assert;

public class RequestUtils {

    public static Optional<String> getHeader(HttpMessage request, String header) {
        Assert.notNull(request, "request is need!");
        Assert.hasText(header, "header is need!");
        List<String> list = request.getHeaders().get(header);
        return Optional.ofNullable((list == null || list.isEmpty()) ? null : list.get(0));
    }

}
