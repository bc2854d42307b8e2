package com.quaratra.griffin;

public class ServerException extends Exception {

	private int errorCode;

	public ServerException(int le, String message, Throwable e) {
		super(message, e);
		this.errorCode = le;
	}
	
	public ServerException(int le, String message) {
		super(message);
		this.errorCode = le;
	}

}
