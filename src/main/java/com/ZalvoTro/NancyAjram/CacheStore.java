package com.ZalvoTro.NancyAjram;

/** Placeholder type of the screens' unused cache task field. */
final class CacheStore {
}
