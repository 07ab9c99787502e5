/*
 * Receptionist for servlet-hosted RTEC channels that builds replicable channels and works out the
 * client IP. prepareChannel takes the parent's channel, rejects any that is not an
 * RTECReplicableChannel and marks it replicable. createReplicatedChannel goes through that same
 * path, loads a snapshot received from another gateway, then turns the flag off again. The
 * IPSource-Header parameter names a request header whose value replaces the socket address, and
 * fillParameter must run before getRemoteAddr, which reads the header name it loads.
 */
package meldevel.gateway.core.cmp.gw_rtec.replication;

import com.meldevel.thread.ParameterUtil;
import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;

import meldevel.gateway.core.cmp.gw_rtec.RTECReceptionist;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.replication.MessageChannelInformation;
import meldevel.gateway.core.gw.replication.ReplicableChannel;
import meldevel.gateway.core.gw.replication.ReplicableReceptionist;
import meldevel.gateway.core.gw.servlet.ServletMessageChannel;

/**
 * Receptionist thực hiện chức năng của receptionist, chạy trên môi trường servlet
 */
public class RTECReplicableReceptionist extends RTECReceptionist implements ReplicableReceptionist
{
    //<editor-fold defaultstate="collapsed" desc="Khai báo">
    /**
     * Header Name chứa thông tin IP Source
     */
    private String mstrIPSourceHeader;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Khởi tạo">

    /**
     * Constructor
     * 
     * @param gateway
     *            Đối tượng gateway
     */
    public RTECReplicableReceptionist(Gateway gateway)
    {
        super(gateway);
    }

    @Override
    public ReplicableChannel createReplicatedChannel(MessageChannelInformation messageChannelInformation) throws Exception
    {
        // The cast cannot fail here, since prepareChannel throws for any other channel type.
        RTECReplicableChannel channel=(RTECReplicableChannel)prepareChannel(this.getServlet());
        channel.update(messageChannelInformation);
        // prepareChannel has just set this flag to true, so it is reset after the snapshot is
        // applied.
        channel.setReplicable(false);
        return channel;
    }

    /**
     * Return ServletMessageChannel tương ứng với sessionid trong servletRequest
     * 
     * @return ServletMessageChannel
     * @throws  Exception
     */
    @Override
    public ServletMessageChannel prepareChannel(Servlet servlet) throws  Exception 
    {
        ServletMessageChannel sc=super.prepareChannel(servlet);
        // Any channel of another type is reported as an invalid session id.
        if (!(sc instanceof RTECReplicableChannel))
            throw new Exception("Invalid Session Id");
        RTECReplicableChannel channel=(RTECReplicableChannel)sc;
        channel.setReplicable(true);
        return sc;
    }
    //</editor-fold>

    @Override
    public Vector getParameterDefinition()
    {
        Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();
        // This receptionist's parameter is listed ahead of the parent's definitions.
        vtReturn.add(ParameterUtil.createParameter("IPSource-Header", "", 2, "100"));
        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException 
    {
        super.fillParameter();
        // A missing parameter becomes an empty string, which makes getRemoteAddr use the socket
        // address.
        mstrIPSourceHeader=StringUtil.nvl(this.getGateway().getParameter("IPSource-Header"),"");
    }

    @Override
    public String getRemoteAddr(HttpServletRequest req)
    {
        if (mstrIPSourceHeader.equals(""))
            return req.getRemoteAddr();
        String str;
        str = StringUtil.nvl(req.getHeader(mstrIPSourceHeader),"");
        if (str.equals(""))
        {
            return req.getRemoteAddr();
        }
        return str;
    }
    
}
