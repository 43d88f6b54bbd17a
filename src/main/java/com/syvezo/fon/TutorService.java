/*
 * Adds nothing to the stats TutorService and only re-declares it in this package.
 */
package com.syvezo.fon;

public class TutorService extends com.torsarix.wifi.stats.TutorService {
}
