/*
 * Receives two connection callbacks: closing with a cause, and errors with a message.
 */
package com.hp.util.net.msg;

public interface ConnectionListener {
	public void connectionClosed( Connection con, Throwable e );
	public void connectionError( Connection con, String message, Throwable e );
}
