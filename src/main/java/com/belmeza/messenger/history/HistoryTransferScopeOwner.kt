/*
 * Caches at most one lazily created Closeable for a single bound storage scope. establish binds a
 * scope, and get returns or creates the value only when the caller's scope matches. Rebinding,
 * logout or close release the value and increase the revision. Every public method holds the
 * owner's lock, so create runs under that lock.
 */
package com.belmeza.messenger.history

import java.io.Closeable

/** Keeps a non-persistent exact-scoped resource as one revocable owner. */
class HistoryTransferScopeOwner<T : Closeable> : Closeable {
    private var scope: HistoryTransferScope? = null
    private var value: T? = null
    private var epoch = 0L
    private var closed = false

    @get:Synchronized val revision: Long get() = epoch

    @Synchronized
    fun establish(next: HistoryTransferScope) {
        // Establishing a scope that already matches keeps the cached value.
        if (closed || scope?.matches(next) == true) return
        revoke()
        scope = next
    }

    /** True while the owner is open and bound to the expected scope. */
    @Synchronized
    fun acceptsRefresh(expected: HistoryTransferScope): Boolean =
        !closed && scope?.matches(expected) == true

    @Synchronized
    fun get(expected: HistoryTransferScope, create: (HistoryTransferScope) -> T): T? {
        if (closed) return null
        val active = scope?.takeIf { it.matches(expected) } ?: return null
        return value ?: create(active).also { value = it }
    }

    @Synchronized
    fun logout() {
        if (!closed) revoke()
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        revoke()
    }

    private fun revoke() {
        epoch += 1
        scope = null
        val old = value
        value = null
        // The fields are cleared first, so a throwing close still leaves the owner unbound.
        old?.close()
    }
}
