package com.evtenia.ringtonesnun3456;

/**
 * Status of a playlist manager's last load, expand or save. It is stored in preferences by name
 * and read back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    /**
     * Only names are stored, not the order, so constants may be reordered or added.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
