package com.dalvovik.acc;

/**
 * Status of a screen's PlaylistManager, kept in its preferences under "STATUS".
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress and an error state.
     */
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
