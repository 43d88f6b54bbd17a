package com.torsarix.cm.lib.core.exceptions;

/**
 * Used to indicate that the user name is too long
 */
public class UserTooLongException extends InvalidInputException{
	public UserTooLongException(){
		super();
	}

	public UserTooLongException(String msg){
		super(msg);
	}

	public UserTooLongException(Throwable th){
		super(th);
	}

	public UserTooLongException(String msg, Throwable th){
		super (msg, th);
	}
}
