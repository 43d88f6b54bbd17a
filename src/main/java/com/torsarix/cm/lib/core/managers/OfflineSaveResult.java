package com.torsarix.cm.lib.core.managers;

/**
 * The outcome of saving an area's hotspots for offline use.
 */
public enum OfflineSaveResult {
    OFFLINE_SAVE_RESULT_SUCCESS,
    OFFLINE_SAVE_RESULT_ERROR,
    OFFLINE_SAVE_RESULT_AREA_WITHOUT_HOTSPOTS
}
