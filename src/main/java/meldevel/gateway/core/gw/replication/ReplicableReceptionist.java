/*
 * Rebuilds a local channel from a replicated MessageChannelInformation snapshot.
 */
package meldevel.gateway.core.gw.replication;

public interface ReplicableReceptionist {
	ReplicableChannel createReplicatedChannel(MessageChannelInformation messageChannelInformation) throws Exception;
}
