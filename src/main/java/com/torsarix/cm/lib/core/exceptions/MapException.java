/*
 * Checked exception whose constructors pass an optional message and cause straight to Exception.
 */
package com.torsarix.cm.lib.core.exceptions;

public class MapException extends Exception{
	public MapException(){
		super();
	}
	
	public MapException(String msg){
		super(msg);
	}
	
	public MapException(Throwable th){
		super(th);
	}
	
	public MapException(String msg, Throwable th){
		super (msg,th);
	}
}
