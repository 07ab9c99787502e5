/*
 * Extends Gateway to mirror sessions across the peer gateways listed in Replication-Peers as
 * host:port pairs. Adding, updating or removing a ReplicableChannel sends its
 * MessageChannelInformation to each peer in turn. A background thread on Replication-Port applies
 * what peers send by creating, updating or closing the matching channel. Each connection carries a
 * remove flag, the serialized information and a one-byte acknowledgement, and the adding and
 * removing flags on a channel keep a change received from a peer from being sent back.
 */
package meldevel.gateway.core.gw.replication;

import com.meldevel.util.StringUtil;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.GatewayManager;
import meldevel.gateway.core.gw.MessageChannel;

public class ReplicableGateway extends Gateway {
	public ReplicableGateway(GatewayManager manager, Properties prtParameter) {
		super(manager, prtParameter);
	}

	public long getReplicationUpdateDelay() {
		return Long.parseLong(StringUtil.nvl(getParameter("Replication-Update-Delay"), "0"));
	}

	public void start() throws Exception {
		super.start();
		ServerSocket server = new ServerSocket(Integer.parseInt(getParameter("Replication-Port")));
		new Thread(() -> {
			while (true) {
				// Connections are served one at a time on this thread; a failure is logged and the
				// loop goes on.
				try (Socket socket = server.accept()) {
					receive(socket);
				} catch (Exception ex) {
					log.error("replication receipt: ", ex);
				}
			}
		}, "Replication-" + getThreadID()).start();
	}

	public void addChannel(MessageChannel channel) {
		super.addChannel(channel);
		// receive sets the adding flag while it adds a peer's channel, so that add is not echoed
		// back.
		if (channel instanceof ReplicableChannel && !((ReplicableChannel) channel).isReplicableAdding()) {
			send((ReplicableChannel) channel, false);
		}
	}

	public void updateChannel(ReplicableChannel channel) {
		send(channel, false);
	}

	public void removeChannel(MessageChannel channel) {
		super.removeChannel(channel);
		if (channel instanceof ReplicableChannel && !((ReplicableChannel) channel).isReplicableRemoving()) {
			send((ReplicableChannel) channel, true);
		}
	}

	private String[] getPeers() {
		return StringUtil.nvl(getParameter("Replication-Peers"), "").split("\\s*,\\s*");
	}

	// Sends the channel's information to each peer and waits for its acknowledgement
	private void send(ReplicableChannel channel, boolean bRemove) {
		MessageChannelInformation mci = channel.getInformation();
		for (String strPeer : getPeers()) {
			if (strPeer.isEmpty()) {
				continue;
			}
			try (Socket socket = new Socket()) {
				String[] arrPeer = strPeer.split(":");
				// The limits are 3 s to connect and 10 s to wait for the acknowledgement, spent on
				// the caller's thread one peer after another. Failures are only logged, with no
				// retry.
				socket.connect(new InetSocketAddress(arrPeer[0], Integer.parseInt(arrPeer[1])), 3000);
				socket.setSoTimeout(10000);
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeBoolean(bRemove);
				out.writeObject(mci);
				out.flush();
				// The byte's value is not checked; this call just blocks until the peer has
				// applied the change.
				socket.getInputStream().read();
			} catch (Exception ex) {
				log.warn("replication to {} failed: {}", strPeer, ex.toString());
			}
		}
	}

	private void receive(Socket socket) throws Exception {
		boolean bPeer = false;
		for (String strPeer : getPeers()) {
			bPeer |= !strPeer.isEmpty() && InetAddress.getByName(strPeer.split(":")[0]).equals(socket.getInetAddress());
		}
		if (!bPeer) {
			throw new Exception("Not a replication peer: " + socket.getInetAddress());
		}
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		// The filter admits only the information class and the listed java.util types, and rejects
		// any other class in the stream.
		in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(MessageChannelInformation.class.getName()
				+ ";java.util.Date;java.util.Properties;java.util.Hashtable;java.util.Map$Entry;!*"));
		boolean bRemove = in.readBoolean();
		MessageChannelInformation mci = (MessageChannelInformation) in.readObject();
		ReplicableChannel channel = (ReplicableChannel) getChannel(mci.mstrSessionID);
		if (bRemove && channel != null) {
			// Marked first so that the close below, which calls removeChannel, does not send the
			// removal back.
			channel.setReplicableRemoving(true);
			((MessageChannel) channel).close(0, "Closed on " + mci.mstrGatewayID);
		} else if (channel != null) {
			channel.update(mci);
		} else if (!bRemove) {
			channel = ((ReplicableReceptionist) mreceptionist).createReplicatedChannel(mci);
			channel.setReplicableAdding(true);
			addChannel((MessageChannel) channel);
			channel.setReplicableAdding(false);
		}
		// Reached only when handling succeeds; otherwise the sender's read ends when this socket
		// closes.
		socket.getOutputStream().write(1);
	}
}
