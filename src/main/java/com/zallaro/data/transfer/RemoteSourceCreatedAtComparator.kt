package com.zallaro.data.transfer

/**
 * Oldest first by remote createdAtMillis; any element that is not a RemoteManifestSource throws
 * ClassCastException.
 */
class RemoteSourceCreatedAtComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues((((a as RemoteManifestSource).remote).createdAtMillis), (((b as RemoteManifestSource).remote).createdAtMillis)) } }
