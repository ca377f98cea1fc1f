/*
 * Remote bus event that uses one token string as both key and payload, like the client removal
 * event.
 */
package cn.lorleto.iam.auth.bus.v1.event;

import cn.lorleto.fx.bus.event.SimpleRemoteApplicationEvent;

public class TokenRemoveEvent extends SimpleRemoteApplicationEvent<String, String> {

    protected TokenRemoveEvent() {
    }

    public TokenRemoveEvent(Object source, String token) {
        super(source, token, token);
    }
}
