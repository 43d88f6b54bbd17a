/*
 * Checked exception whose four constructors forward an optional message and cause to Exception
 * unchanged.
 */
package com.torsarix.cm.lib.core.exceptions;

public class WisprException extends Exception{
	public WisprException(){
		super();
	}
	
	public WisprException(String msg){
		super(msg);
	}
	
	public WisprException(Throwable th){
		super(th);
	}
	
	public WisprException(String msg, Throwable th){
		super (msg,th);
	}
}
