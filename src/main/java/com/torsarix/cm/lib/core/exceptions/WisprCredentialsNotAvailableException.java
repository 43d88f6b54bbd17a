/*
 * Checked exception holding nothing beyond what Exception holds; each constructor forwards its
 * message, cause, or both to the superclass.
 */
package com.torsarix.cm.lib.core.exceptions;

public class WisprCredentialsNotAvailableException extends Exception{
	public WisprCredentialsNotAvailableException(){
		super();
	}

	public WisprCredentialsNotAvailableException(String msg){
		super(msg);
	}

	public WisprCredentialsNotAvailableException(Throwable th){
		super(th);
	}

	public WisprCredentialsNotAvailableException(String msg, Throwable th){
		super (msg,th);
	}
}
