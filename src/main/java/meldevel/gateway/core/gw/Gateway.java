/*
 * Runs one gateway configured by a Properties object. start() builds the receptionist and message
 * processor reflectively from class names in those properties, fills in the receptionist's
 * defaults and then starts the listener. Channels sit in a concurrent map keyed by session ID. The
 * properties are shared and written during start, so defaults are visible through getParameter
 * afterwards.
 */
package meldevel.gateway.core.gw;

import com.meldevel.thread.ThreadParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.gw.servlet.ServletReceptionist;

public class Gateway {
	protected final Logger log = LoggerFactory.getLogger(getClass());

	private final GatewayManager mmanager;

	private final Properties mprtParameter;

	private final TranslateTable mtblTranslate;

	private final Map<String, MessageChannel> mmpChannel = new ConcurrentHashMap<>();

	protected ServletReceptionist mreceptionist;

	private MessageProcessor mprocessor;

	public Gateway(GatewayManager manager, Properties prtParameter) {
		mmanager = manager;
		mprtParameter = prtParameter;
		mtblTranslate = new TranslateTable(prtParameter);
	}

	public void start() throws Exception {
		mreceptionist = (ServletReceptionist) Class.forName(getParameter("Receptionist-Class"))
				.getConstructor(Gateway.class).newInstance(this);
		// Defaults are written only for names absent from the properties, and they must come
		// before fillParameter, which parses Port; a missing Port would reach it as null and fail.
		for (Object param : mreceptionist.getParameterDefinition()) {
			ThreadParameter prm = (ThreadParameter) param;
			if (getParameter(prm.mstrName) == null) {
				mprtParameter.setProperty(prm.mstrName, prm.mstrDefaultValue);
			}
		}
		mreceptionist.fillParameter();
		// The processor needs a public no-argument constructor and is set before the listener
		// starts accepting requests.
		mprocessor = (MessageProcessor) Class.forName(getParameter("Processor-Class")).newInstance();
		mreceptionist.startListener();
		logMonitor("Gateway started");
	}

	public String getParameter(String strName) {
		return mprtParameter.getProperty(strName);
	}

	public String getThreadID() {
		return getParameter("Gateway-ID");
	}

	public String getGatewayClassId() {
		return getParameter("Gateway-Type-ID");
	}

	public String getCommandID(String strCommand) {
		return getParameter("Command." + strCommand);
	}

	public int getMaxConnection() {
		// Throws NumberFormatException if the value is missing or not numeric; after start the
		// receptionist default is "0".
		return Integer.parseInt(getParameter("Max-Connection"));
	}

	public GatewayManager getGatewayManager() {
		return mmanager;
	}

	public TranslateTable getTranslateTable() {
		return mtblTranslate;
	}

	public MessageProcessor getProcessor() {
		return mprocessor;
	}

	public MessageChannel getChannel(String strID) {
		MessageChannel channel = mmpChannel.get(strID);
		// An expired channel is closed and reported as absent, but this method does not remove it
		// from the map.
		if (channel != null && channel.mlExpire < System.currentTimeMillis()) {
			channel.close(1, "Session expired");
			return null;
		}
		return channel;
	}

	public void addChannel(MessageChannel channel) {
		mmpChannel.put(channel.getSessionID(), channel);
	}

	public void removeChannel(MessageChannel channel) {
		mmpChannel.remove(channel.getSessionID());
	}

	public List<MessageChannel> getChannelList() {
		return new ArrayList<>(mmpChannel.values());
	}

	public void logMonitor(String strMessage) {
		log.info("[{}] {}", getThreadID(), strMessage);
	}
}
