/*
 * Base for channels served by the servlet receptionist; the constructors that take a gateway pass
 * it to MessageChannel.
 */
package meldevel.gateway.core.gw.servlet;

import javax.servlet.Servlet;

import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;

public abstract class ServletMessageChannel extends MessageChannel {
	public ServletMessageChannel() {
	}

	public ServletMessageChannel(Gateway gateway) throws Exception {
		super(gateway);
	}

	/**
	 * This is the signature that ServletReceptionist.prepareChannel looks up reflectively.
	 */
	public ServletMessageChannel(Gateway gateway, Servlet servlet) throws Exception {
		super(gateway);
	}
}
