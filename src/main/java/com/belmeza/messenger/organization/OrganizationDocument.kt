/*
 * Keeps per-chat archive and mute state plus an ordered folder list, and each change returns a new
 * copy. Chat updates rebuild the list through a map keyed by id and add a default entry for any
 * unknown id. Folder updates check the name and the folder count before inserting or replacing.
 */
package com.belmeza.messenger.organization

data class OrganizationDocument(
    val chats: List<OrganizationChat> = emptyList(),
    val folders: List<OrganizationFolder> = emptyList(),
) {
    fun archived(id: String): Boolean {
        // A chat with no entry counts as not archived.
        return chats.find { it.id == id }?.archived == true
    }

    fun withArchive(ids: Set<String>, archived: Boolean): OrganizationDocument {
        // associateBy keeps the last chat for a duplicate id at its first position, so duplicates
        // collapse and new ids go to the end.
        val byId = chats.associateBy { it.id }.toMutableMap()
        ids.forEach { id ->
            val current = byId[id] ?: OrganizationChat(id, false, null)
            byId[id] = current.copy(archived = archived)
        }
        return copy(chats = byId.values.toList())
    }

    fun withMute(id: String, untilMs: Long?): OrganizationDocument {
        val byId = chats.associateBy { it.id }.toMutableMap()
        val current = byId[id] ?: OrganizationChat(id, false, null)
        byId[id] = current.copy(muteUntilMs = untilMs)
        return copy(chats = byId.values.toList())
    }

    fun putFolder(folder: OrganizationFolder): OrganizationDocument {
        require(folder.name.isNotBlank())
        // Counts code points, so a surrogate pair such as an emoji counts as one character.
        require(folder.name.codePointCount(0, folder.name.length) <= 80)
        // Reject control characters and bidirectional embedding/isolate marks in the name.
        require(folder.name.none { it.isISOControl() || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 })
        // At most 20 folders; replacing an existing folder is always allowed.
        require(folders.size < 20 || folders.any { it.id == folder.id })
        val next = if (folders.any { it.id == folder.id }) {
            folders.map { if (it.id == folder.id) folder else it }
        } else {
            folders + folder
        }
        return copy(folders = next)
    }

    fun moveFolder(id: String, offset: Int): OrganizationDocument {
        val index = folders.indexOfFirst { it.id == id }
        if (index < 0) return this
        // The id was found, so the list is non-empty and the range is valid. For example, with 3
        // folders, moving index 1 by +5 clamps to 2, the last slot.
        val next = (index + offset).coerceIn(folders.indices)
        val mutable = folders.toMutableList()
        // Removing first leaves n-1 items, so any index up to n-1 is valid for add.
        mutable.add(next, mutable.removeAt(index))
        return copy(folders = mutable)
    }
}
