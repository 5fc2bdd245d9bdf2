package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * The cache control that {@link AudioCacheService} offers; the screens hold it under this type.
 */
public interface AudioCacheControl {
}
