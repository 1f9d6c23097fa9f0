package com.zallaro.data.transfer

/**
 * The arguments are swapped, so the newest createdAtMillis sorts first.
 */
class RemoteSourceCreatedAtDescendingComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues((((b as RemoteManifestSource).remote).createdAtMillis), (((a as RemoteManifestSource).remote).createdAtMillis)) } }
