/*
 * Sorts remote sources newest first by swapping the arguments to compareValues on remote
 * createdAtMillis.
 */
package com.zallaro.data.transfer

internal class RemoteSourceCreatedAtDescendingComparator : Comparator<RemoteManifestSource> { override fun compare(a: RemoteManifestSource, b: RemoteManifestSource): Int { return compareValues(b.remote.createdAtMillis, a.remote.createdAtMillis) } }
