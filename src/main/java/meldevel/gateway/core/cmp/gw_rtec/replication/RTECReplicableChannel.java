/*
 * Adds replication state to the RTEC message channel so that a session can be copied between
 * gateways. getInformation takes a snapshot of the channel's expiry, session context, attributes
 * and client address as a MessageChannelInformation, and update writes such a snapshot back onto a
 * channel. updateExpireTime refreshes the expiry and, no more often than the owning gateway's
 * replication update delay allows, pushes this channel through the ReplicableGateway. The owning
 * gateway must be a ReplicableGateway, or the cast in both updateExpireTime overloads fails. The
 * replicable flags are plain state that callers of the ReplicableChannel interface read and set.
 */
package meldevel.gateway.core.cmp.gw_rtec.replication;

import com.meldevel.util.StringUtil;

import java.util.Properties;

import javax.servlet.Servlet;

import meldevel.gateway.core.cmp.gw_rtec.RTECMessageChannel;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.replication.MessageChannelInformation;
import meldevel.gateway.core.gw.replication.ReplicableChannel;
import meldevel.gateway.core.gw.replication.ReplicableGateway;
import meldevel.gateway.core.log.SessionContext;

public class RTECReplicableChannel extends RTECMessageChannel implements ReplicableChannel
{
    //<editor-fold defaultstate="collapsed" desc="Khai báo">
    /**
     * Thời điểm channel được update lần cuối (phục vụ cho replication)
     */
    private long mlUpdateLastTime = 0;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Khởi tạo">
    /**
     * Constructor
     * @param gateway Writing log vào Gateway object
     */
    public RTECReplicableChannel(Gateway gateway)   throws  Exception
    {
        super(gateway);
    }
    public RTECReplicableChannel(Gateway gateway, Servlet servlet)   throws  Exception
    {
        super(gateway, servlet);
    }
    public RTECReplicableChannel()
    {
    }
    //</editor-fold>

    private boolean mbReplicable=false;
    /**
     * In the shown code these two flags are only stored and returned by the accessors below, so
     * their meaning is set by whoever calls them.
     */
    private boolean mbReplicableAdding=false;
    private boolean mbReplicableRemoving=false;
    @Override
    public boolean isReplicable()
    {
        return mbReplicable;
    }
    public void setReplicable(boolean bValue)
    {
        mbReplicable=bValue;
    }
    @Override
    public boolean isReplicableAdding()
    {
        return mbReplicableAdding;
    }
    @Override
    public boolean isReplicableRemoving()
    {
        return mbReplicableRemoving;
    }
    @Override
    public void setReplicableAdding(boolean bValue)
    {
        mbReplicableAdding=bValue;
    }
    @Override
    public void setReplicableRemoving(boolean bValue)
    {
        mbReplicableRemoving=bValue;
    }

    @Override
    public void startReceiptMessage() throws Exception
    {
        super.startReceiptMessage();
    }

    @Override
    public void stopReceiptMessage()
    {
        super.stopReceiptMessage();
    }

    //<editor-fold defaultstate="collapsed" desc="getInformation">
    /**
     * Lấy thông tin channel để phục vụ cho replication
     * @return MessageChannelInformation
     */
    @Override
    public MessageChannelInformation getInformation()
    {
        MessageChannelInformation mci = new MessageChannelInformation();
        mci.mlExpire = mlExpire;
        mci.mlUpdateLastTime=mlUpdateLastTime;
        SessionContext ssContext = getSessionContext();
        mci.mstrSessionID = ssContext.mstrSessionID;
        mci.mstrUserID = ssContext.mstrUserID;
        mci.mstrUserName = ssContext.mstrUserName;
        mci.mdtLogin = ssContext.mdtLogin;
        mci.mdtCreated = ssContext.mdtCreated;
        mci.mbPasswordExpired = mbPasswordExpired;
        mci.mstrGatewayID = this.getGateway().getThreadID();
        // putAll fills a fresh Properties, so adding or removing keys on the channel later does
        // not change the snapshot, although the value objects are shared.
        mci.mprtAttribute = new Properties();
        mci.mprtAttribute.putAll(this.getAttributes());
        // extendData carries the client address, and update reads it back with null turned into an
        // empty string.
        mci.extendData=this.getClientAddress();
        return mci;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="update">
    /**
     * Update channel từ thông tin channel nhận được từ gateway khác
     */
    @Override
    public void update(MessageChannelInformation ci)
    {
        //nếu expire time trong ci lớn hơn expire time của channel hiện tại => update
        if (mlExpire < ci.mlExpire)
        {
            // Expiry only moves forward: with a local 1000 and an incoming 900 the channel keeps
            // 1000, and with an incoming 1200 it takes 1200.
            mlExpire = ci.mlExpire;
        }
        // Unlike expiry, the session identity, login times, update time and password-expired flag
        // are overwritten every time, even with older or null values.
        SessionContext ssContext = getSessionContext();
        ssContext.mstrSessionID = ci.mstrSessionID;
        ssContext.mstrUserID = ci.mstrUserID;
        ssContext.mstrUserName = ci.mstrUserName;
        ssContext.mdtLogin = ci.mdtLogin;
        ssContext.mdtCreated = ci.mdtCreated;
        mlUpdateLastTime=ci.mlUpdateLastTime;
        mbPasswordExpired = ci.mbPasswordExpired;
        this.setAttributes(ci.mprtAttribute);
        // A missing address in the snapshot becomes an empty string rather than null.
        this.setClientAddr(StringUtil.nvl(ci.extendData, ""));
    }
    //</editor-fold>

    public long getUpdateLastTime()
    {
        return mlUpdateLastTime;
    }

    public void setUpdateLastTime(long lUpdateLastTime)
    {
        mlUpdateLastTime=lUpdateLastTime;
    }

    //<editor-fold defaultstate="collapsed" desc="updateExpireTime">
    /**
     * Update mlExpire
     */
    @Override
    public void updateExpireTime()
    {
        // The parent refresh always runs first, and the replication push below is optional and
        // throttled.
        super.updateExpireTime();
        // Zero means the clock was never started, so the first call only starts it, and the first
        // push waits a full delay.
        if (mlUpdateLastTime == 0)
        {
            mlUpdateLastTime = System.currentTimeMillis();
        }
        ReplicableGateway rgw = (ReplicableGateway) this.getGateway();
        // A delay of 0 turns off pushing from here entirely.
        if (rgw.getReplicationUpdateDelay() != 0)
        {
            // Example with a delay of 5000 and a last update of 10000: at a current time of 14000
            // the test is 10000 <= 9000, which is false, so nothing is pushed; at 15000 it is
            // 10000 <= 10000, so the channel is pushed.
            if (mlUpdateLastTime <= System.currentTimeMillis() - rgw.getReplicationUpdateDelay())
            {
                try
                {
                    // The timestamp is set before the push, so a failed push still restarts the
                    // timer and the next attempt waits a full delay.
                    mlUpdateLastTime = System.currentTimeMillis();
                    rgw.updateChannel(this);
                    this.getGateway().logMonitor(String.format("[%s] Update expire time", this.getSessionID()));
                }
                catch (Exception ex)
                {
                    // Errors are logged and not rethrown, so the local expiry refresh still
                    // stands.
                    this.getGateway().logMonitor("update session error: " + ex.getMessage());
                }
            }
        }
    }
    //</editor-fold>
    
    public void updateExpireTime(String strReason)
    {
        // Same throttled push as updateExpireTime(), except that a successful push writes no
        // monitor log entry.
        super.updateExpireTime();
        if (mlUpdateLastTime == 0)
        {
            mlUpdateLastTime = System.currentTimeMillis();
        }
        ReplicableGateway rgw = (ReplicableGateway) this.getGateway();
        if (rgw.getReplicationUpdateDelay() != 0)
        {
            if (mlUpdateLastTime <= System.currentTimeMillis() - rgw.getReplicationUpdateDelay())
            {
                try
                {
                    mlUpdateLastTime = System.currentTimeMillis();
                    rgw.updateChannel(this);
                }
                catch (Exception ex)
                {
                    this.getGateway().logMonitor("update session error: " + ex.getMessage());
                }
            }
        }
    }
}
