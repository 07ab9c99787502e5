// Stand-in for the service platform behind the gateway, which can't be had here: it answers every
// command with result 0, the corrected ISDN of the context and the values of the request map it was given.
package meldevel.gateway.stub;

import java.util.HashMap;
import java.util.Map;

import meldevel.gateway.core.gw.MessageProcessor;
import meldevel.gateway.core.log.MessageContext;

public class ServicePlatformStub implements MessageProcessor {
	public Map process(MessageContext ctx, Map mpRequest) {
		Map mpReply = new HashMap(mpRequest);
		mpReply.put("result", "0");
		mpReply.put("isdn", ctx.getIsdn());
		return mpReply;
	}
}
