/*
 * Draws one thumbnail cell of a lazy list as a rounded 54 by 64 dp tile. The tile shows the
 * downloaded media file once its load state is Ready, and otherwise the item's inline thumbnail
 * bytes. The entry at selectedIndex gets a white outline, a tap reports the cell's index through
 * onSelect, and video items get a play marker.
 */
package com.belmeza.messenger.ui.media

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

private class ThumbnailItemContent(
    private val items: List<MediaGalleryItem>,
    private val states: Map<String, MediaLoadState>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val item = items[index]
        // Only a Ready state yields a file; any other state, or no entry for this event id, gives
        // null.
        val file = (states[item.eventId] as? MediaLoadState.Ready)?.file
        Box(
            modifier = Modifier
                .size(54.dp, 64.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(Color(0xFF20242B))
                .then(
                    if (index == selectedIndex) {
                        // The outline reuses the clip's 7 dp corner radius so it follows the
                        // rounded edge instead of squaring it off.
                        Modifier.border(
                            BorderStroke(2.dp, Color.White),
                            RoundedCornerShape(7.dp),
                        )
                    } else {
                        Modifier
                    },
                )
                .clickable { onSelect(index) },
            contentAlignment = Alignment.Center,
        ) {
            // Prefers the loaded file and falls back to the thumbnail bytes; if both are null,
            // only the dark background remains visible.
            AsyncImage(
                model = file ?: item.thumbnail,
                contentDescription = item.fileName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The check is on the MIME type prefix, so any video/ type gets the centered play
            // glyph.
            if (item.isVideo) {
                Text(
                    text = "▶",
                    color = Color.White,
                    fontSize = 15.sp,
                )
            }
        }
    }
}
