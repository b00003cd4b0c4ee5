/*
 * Carries the parameter handed to DSVTI: a hint string, or an already resolved data source and
 * connection that DSVTI uses in place of its own lookups. Serialization writes a version int
 * followed by the hint only, so ds and conn are not restored by readExternal.
 */
package oracle.essbase.ds.vti;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import oracle.essbase.ds.connection.ConnectionType;
import oracle.essbase.ds.datasource.DataSourceType;

/**
 * Used by DSVTI as parameter, contains the string (as hint)
 */

public class ConnectionInfo implements Externalizable {

	private static final int FIRST_VERSION = 0;
	public String hint;	
	
	public DataSourceType ds;
	public ConnectionType conn;
	
	/**
	 * Public no-argument constructor that Externalizable needs so readExternal can fill in the
	 * instance.
	 */
	public ConnectionInfo() {

	}

	public ConnectionInfo(String hint) {		
		this.hint = hint;
	}
	
	public ConnectionInfo(ConnectionType conn, DataSourceType ds) {		
		this.conn = conn;		
		this.ds = ds;		
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {		
		out.writeInt(FIRST_VERSION);
		out.writeObject(hint);		 
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		
		// The leading version int is read and discarded, keeping the stream position in step with
		// writeExternal.
		in.readInt();	
		hint = (String) in.readObject();		
	}
	
	@Override
	public String toString(){	
		return hint;
	}

	public DataSourceType getDs() {
		return ds;
	}

	public void setDs(DataSourceType ds) {
		this.ds = ds;
	}
	
	public ConnectionType getConn() {
		return conn;
	}

	public void setConn(ConnectionType conn) {
		this.conn = conn;
	}
	
}
