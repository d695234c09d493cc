/*
 * Failure codes a search reply can name; LocalSearchJson.response matches the reply's errorCode
 * text against these constant names.
 */
package com.belmeza.messenger.data

enum class LocalSearchError {
    INVALID_ARGUMENT,
    ACCOUNT_MISMATCH,
    CONVERSATION_UNAVAILABLE,
    PREPARING,
    STALE_REVISION,
    INVALID_CURSOR,
    CANCELLED,
    BUSY,
    STORAGE_ERROR,
    RESULT_UNAVAILABLE,
    RESOURCE_LIMIT,
    ABI_UNAVAILABLE
}
