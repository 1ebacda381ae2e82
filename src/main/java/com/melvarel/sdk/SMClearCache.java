package com.melvarel.sdk;

/**
 * How long in-app messages stay in the cache. Auto picks Week or Day (see CacheManager).
 */
public enum SMClearCache {
    Auto, None, Day, Week, Month, Quarter
}
