package net.mivorio.dev260045.app515450;

/**
 * Marks a component that reports cache status changes (AudioCacheService); the screens keep
 * nullable references of this type.
 */
public interface StatusTask {
}
