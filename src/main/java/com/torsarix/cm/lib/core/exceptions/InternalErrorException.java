/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package com.torsarix.cm.lib.core.exceptions;

public class InternalErrorException extends Exception{
	public InternalErrorException(){
		super();
	}

	public InternalErrorException(String msg){
		super(msg);
	}

	public InternalErrorException(Throwable th){
		super(th);
	}

	public InternalErrorException(String msg, Throwable th){
		super (msg,th);
	}
}
