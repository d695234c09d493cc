package com.belmeza.messenger.ui.diagnostics

// Default content type for lazy list items: none.
internal data object LogsNoContentType : (kotlin.Any?) -> kotlin.Nothing? {
    /**
     * Returning null for every item gives all summaries one shared content type.
     */
    override fun invoke(item: kotlin.Any?): kotlin.Nothing? = null
}
