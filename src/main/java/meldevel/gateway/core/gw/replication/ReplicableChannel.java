/*
 * Contract for channels copied through MessageChannelInformation snapshots, with flags for pending
 * replicated adds and removals.
 */
package meldevel.gateway.core.gw.replication;

public interface ReplicableChannel {
	boolean isReplicable();

	boolean isReplicableAdding();

	boolean isReplicableRemoving();

	void setReplicableAdding(boolean bValue);

	void setReplicableRemoving(boolean bValue);

	MessageChannelInformation getInformation();

	void update(MessageChannelInformation ci);
}
