/*
 * Grouped by action: LOADING, EXPANDING and SAVING each lead to their own success, error or
 * cancelled constants.
 */
package com.telroto.serpientes;

/** The playlist manager's states, stored by name in its preferences. */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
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
