package com.torsarix.cm.lib.core.exceptions;

/**
 * Used to indicate that a user with the same name already exists
 */
public class UserAlreadyExistsException extends Exception{
	public UserAlreadyExistsException(){
		super();
	}

	public UserAlreadyExistsException(String msg){
		super(msg);
	}

	public UserAlreadyExistsException(Throwable th){
		super(th);
	}

	public UserAlreadyExistsException(String msg, Throwable th){
		super (msg, th);
	}
}
