/*
 * The base notification handler service under this package, unchanged.
 */
package com.syvezo.fon;

public class NotificationHandlerService extends com.torsarix.wifi.notification.NotificationHandlerService {
	
}
