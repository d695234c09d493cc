package com.belmeza.messenger.ui.diagnostics

// Default content type for lazy list items: none.
internal data object LogDetailNoContentType : (kotlin.Any?) -> kotlin.Nothing? {
    /**
     * Returning null for every item gives all entries one shared content type.
     */
    override fun invoke(item: kotlin.Any?): kotlin.Nothing? = null
}
