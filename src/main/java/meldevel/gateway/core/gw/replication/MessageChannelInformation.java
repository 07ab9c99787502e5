/*
 * Serializable snapshot of a channel's session state, exchanged through ReplicableChannel
 * getInformation and update and through ReplicableReceptionist when channels are replicated.
 */
package meldevel.gateway.core.gw.replication;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

public class MessageChannelInformation implements Serializable {
	public long mlExpire;
	public long mlUpdateLastTime;
	public String mstrSessionID;
	public String mstrUserID;
	public String mstrUserName;
	public Date mdtLogin;
	public Date mdtCreated;
	public boolean mbPasswordExpired;
	public String mstrGatewayID;
	public Properties mprtAttribute;
	public String extendData;
}
