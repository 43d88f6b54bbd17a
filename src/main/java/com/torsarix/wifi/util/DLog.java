package com.torsarix.wifi.util;

/**
 * The app's log calls. They are the library's own: every level is muted unless the library's debug
 * flag is on, errors excepted.
 */
public class DLog extends com.torsarix.cm.lib.core.utils.DLog {
}
