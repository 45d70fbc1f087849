package by.peltelin.crypto.avtkncsp;

import java.util.Enumeration;

/**
 * Lists the container names on one token through a native handle. The handle is opened on the
 * first call to hasMoreElements, nextElement or count.
 */
public class TokenContainersEnumeration implements Enumeration<String> {

	// Debug
	private final static sun.security.util.Debug debug = sun.security.util
			.Debug.getInstance("avtkncsp");

	/**
	 * A value of 0 means no native handle is open; close() resets it to 0 so the handle is
	 * released at most once.
	 */
	private long handle;
	private boolean opened = false;
	private boolean closed = false;
	private String current;
	private Token token;
	private boolean first = true;
	/**
	 * This is the native count cached at open time. It is not reduced for names that the presence
	 * check skips, so it can exceed the number of names returned.
	 */
	private int count = 0;
	private final boolean checkContainerPresenceEnabled;
	
	TokenContainersEnumeration(Token token, boolean checkContainerPresenceEnabled) {
		this.token = token;
		this.checkContainerPresenceEnabled = checkContainerPresenceEnabled;
	}

	@Override
	public boolean hasMoreElements() {
		// The name fetched here is held in current, so the next nextElement returns that same name
		// instead of skipping it.
		synchronized (TokenLibrary.lock) {
			checkOpen();
			if (!opened || closed) {
				return false;
			}
			if (current == null) {
				current = next();
			}
			return current != null;
		}
	}

	@Override
	public String nextElement() {
		synchronized (TokenLibrary.lock) {
			checkOpen();
			if (!opened || closed) {
				return null;
			}
			String value = null;
			if (current == null) {
				value = next();
			} else {
				value = current;
				current = null;
			}
			return value;
		}
	}

	public int count() {
		synchronized (TokenLibrary.lock) {
			checkOpen();
			return this.count;
		}
	}
	
	public void close() {
		synchronized (TokenLibrary.lock) {
			if (handle != 0) {
				if (debug != null) {
					debug.println("TokenContainersEnumeration.close(" + handle
							+ ")");
				}
				
				try {
					close(handle);
				} catch (TokenException e) {
					if (debug != null) {
						debug.println("close error");
						e.printStackTrace();
					}
				}
				
				handle = 0;
			}
			closed = true;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
	}
	
	/**
	 * A count error is logged and reported as 0.
	 */
	private int cacheCount() {
		if (debug != null) {
			debug.println("TokenContainersEnumeration.count(" + handle
					+ ")");
		}
		int count = 0;
		
		try {
			count = count(handle);
		} catch (TokenException e) {
			if (debug != null) {
				debug.println("count error");
				e.printStackTrace();
			}
		}
		
		if (debug != null) {
			debug.println("count=" + count);
		}
		
		return count;
	}
	
	private String next() {
		if (debug != null) {
			debug.println("TokenContainersEnumeration.next(" + handle
					+ ")");
		}
		String result;
		try {
			result = next(handle);
		} catch (TokenException e) {
			if (debug != null) {
				debug.println("next error");
				e.printStackTrace();
			}
			return null;
		}
		if (debug != null) {
			debug.println("next=" + result);
		}
		// A null name marks the end of the list and releases the handle at once.
		if (result == null) {
			close();
			return null;
		}
		
		// A name whose container is absent is skipped by recursing, so each run of absent names
		// adds one stack frame per name.
		if (checkContainerPresenceEnabled) {
			try {
				// This call takes TokenLibrary.lock again while the caller already holds it. Java
				// monitors are reentrant, so this does not block.
				if (token.isContainerPresent(result)) {
					return result;
				} else {
					// skip names of containers that are not actually present
					return next();
				}
			} catch (TokenException e) {
				if (debug != null) {
					debug.println("error checking container presence");
					e.printStackTrace();
				}
				close();
				return null;
			}
		} else {
			return result;
		}

	}

	private void checkOpen() {
		if (!opened) {
			if (debug != null) {
				debug.println("TokenContainersEnumeration.open("
						+ this.token.type + ", "
						+ TokenLibrary.array2hex(this.token.serialNumber) + ")");
			}
			
			try {
				handle = open(token.type, token.serialNumber);
			} catch (TokenException e) {
				handle = 0;
				if (debug != null) {
					debug.println("open error");
					e.printStackTrace();
				}
			}

			if (debug != null) {
				debug.println("TokenContainersEnumeration.handle=" + handle);
			}

			// If open fails, opened stays false and the next call tries to open again.
			opened = handle != 0;
			
			if (opened) {
				count = cacheCount();
			}
		}
	}

	private static native long open(int type, byte[] serialNumber) throws TokenException;

	private static native void close(long handle) throws TokenException;

	private native String next(long handle) throws TokenException;

	private static native int count(long handle) throws TokenException;

}
