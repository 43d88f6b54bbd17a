package com.torsarix.cm.lib.core.exceptions;

/**
 * Used to indicate that the user input not valid
 */
public class InvalidInputException extends Exception{
	public InvalidInputException(){
		super();
	}

	public InvalidInputException(String msg){
		super(msg);
	}

	public InvalidInputException(Throwable th){
		super(th);
	}

	public InvalidInputException(String msg, Throwable th){
		super (msg, th);
	}
}
