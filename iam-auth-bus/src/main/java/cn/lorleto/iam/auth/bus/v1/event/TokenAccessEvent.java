/*
 * Remote bus event whose payload is an access record and whose key is that record's key id.
 */
package cn.lorleto.iam.auth.bus.v1.event;

import cn.lorleto.fx.bus.event.SimpleRemoteApplicationEvent;
import cn.lorleto.iam.auth.bus.v1.dto.AccessDTO;

public class TokenAccessEvent extends SimpleRemoteApplicationEvent<String, AccessDTO> {

    protected TokenAccessEvent() {
    }

    public TokenAccessEvent(Object source, AccessDTO dto) {
        // A null dto throws here.
        super(source, dto.getKeyId(), dto, "iam-auth");
    }
}
