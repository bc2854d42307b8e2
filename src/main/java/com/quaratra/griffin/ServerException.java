/*
 * Checked exception carrying an integer error code with its message: the HTTP status, or -1 from
 * ServerApi.post.
 */
package com.quaratra.griffin;

public class ServerException extends Exception {

	private int errorCode;

	public ServerException(int errorCode, String message, Throwable e) {
		super(message, e);
		this.errorCode = errorCode;
	}
	
	public ServerException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

}
