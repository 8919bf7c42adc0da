package matrix.db;

/**
 * Plain stand-in for the PLM server's client context: it keeps the user and a connected flag,
 * and never reaches a server.
 */
public class Context {

	private final String mHost;
	private String mUser;
	private boolean mConnected = false;

	public Context(String iHost) {
		mHost = iHost;
	}

	public void setUser(String iUser) {
		mUser = iUser;
	}

	public String getUser() {
		return mUser;
	}

	public void setPassword(String iPassword) {
		// the stand-in checks no password
	}

	public void connect() {
		mConnected = true;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void shutdown() {
		mConnected = false;
	}

	public Session getSession() {
		return new Session();
	}

	@Override
	public String toString() {
		return "Context[" + mUser + "@" + mHost + "]";
	}
}
