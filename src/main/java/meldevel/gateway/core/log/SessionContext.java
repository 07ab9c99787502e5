/*
 * Plain holder of session identity and login times, with public fields.
 */
package meldevel.gateway.core.log;

import java.util.Date;

public class SessionContext {
	public String mstrSessionID;
	public String mstrUserID;
	public String mstrUserName;
	public Date mdtLogin;
	public Date mdtCreated;
}
