/*
 * Checked exception with no state of its own; its four constructors forward an optional message
 * and cause to Exception.
 */
package com.torsarix.cm.lib.core.exceptions;

public class MapNoHotspotsInRegionException extends Exception{
	public MapNoHotspotsInRegionException(){
		super();
	}

	public MapNoHotspotsInRegionException(String msg){
		super(msg);
	}

	public MapNoHotspotsInRegionException(Throwable th){
		super(th);
	}

	public MapNoHotspotsInRegionException(String msg, Throwable th){
		super (msg,th);
	}
}
