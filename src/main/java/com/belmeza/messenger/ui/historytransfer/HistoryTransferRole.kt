/*
 * Lists the two roles a transfer side can take: source or target.
 */
package com.belmeza.messenger.ui.historytransfer

enum class HistoryTransferRole {
    SOURCE,
    TARGET,
}
