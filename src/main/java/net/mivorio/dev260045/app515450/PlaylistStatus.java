package net.mivorio.dev260045.app515450;

/**
 * Status of the last job of a playlist manager, kept in its preferences by name() and sent in
 * its broadcasts. EXPANDING counts as loading and as saving; FRESH means a saved list within the
 * max age, STALE one too old or dated in the future, NOT_FOUND no saved list.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
