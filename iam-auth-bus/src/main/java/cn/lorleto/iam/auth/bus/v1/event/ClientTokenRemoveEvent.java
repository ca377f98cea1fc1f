/*
 * Remote bus event whose key and payload are the same client id; the no-argument constructor
 * serves deserialization.
 */
package cn.lorleto.iam.auth.bus.v1.event;

import cn.lorleto.fx.bus.event.SimpleRemoteApplicationEvent;

public class ClientTokenRemoveEvent extends SimpleRemoteApplicationEvent<String, String> {

    protected ClientTokenRemoveEvent() {
    }

    public ClientTokenRemoveEvent(Object source, String clientId) {
        super(source, clientId, clientId);
    }
}
