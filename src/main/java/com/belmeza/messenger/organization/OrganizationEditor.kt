/*
 * Keeps a draft OrganizationDocument, and each edit replaces it with a new copy. If putFolder's
 * checks fail, folder() throws and draft stays unchanged.
 */
package com.belmeza.messenger.organization

class OrganizationEditor(document: OrganizationDocument) {
    var draft: OrganizationDocument = document
        private set

    fun archive(ids: Set<String>, archived: Boolean) {
        draft = draft.withArchive(ids, archived)
    }

    fun folder(folder: OrganizationFolder) {
        draft = draft.putFolder(folder)
    }

    fun removeFolder(id: String) {
        draft = draft.copy(folders = draft.folders.filterNot { it.id == id })
    }

    fun moveFolder(id: String, offset: Int) {
        draft = draft.moveFolder(id, offset)
    }
}
