/*
 * Callback that receives a bootstrap offer's outcome as a success or failure Result.
 */
package com.belmeza.messenger.history

interface BootstrapListener {
    fun onResult(result: Result<Unit>)
}
