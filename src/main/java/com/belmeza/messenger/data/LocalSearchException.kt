/*
 * Wraps a LocalSearchError and uses its constant name as the exception message.
 */
package com.belmeza.messenger.data

class LocalSearchException(val code: LocalSearchError) : IllegalStateException(code.name)
