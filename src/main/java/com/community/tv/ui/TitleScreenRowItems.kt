package com.community.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import com.community.tv.data.EpisodeItem

/**
 * Returns item content for a lazy list, where r selects one row of episodes.
 */
private fun TitleScreenRowItems(
    rows: List<List<IndexedValue<EpisodeItem>>>,
    first: FocusRequester,
    onPlay: ((suspend () -> String) -> Unit),
    episodeUrl: suspend (Int) -> String,
): @Composable LazyItemScope.(Int) -> Unit = { r ->
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The index is the episode's position in the whole list, not in the row, so only the first
        // episode overall gets the shared focus requester.
        for ((index, e) in rows[r]) {
            val focus =
                if (index == 0) {
                    Modifier.focusRequester(first)
                } else {
                    Modifier
                }
            Button(
                onClick = TitleScreenPlayAction(onPlay, episodeUrl, e),
                modifier = Modifier.weight(1f).then(focus),
                contentPadding = PaddingValues(8.dp, 8.dp),
            ) {
                TitleScreenButtonLabel(e, index)
            }
        }
        // Fill the remaining slots so every row keeps four equal columns.
        val missing = 4 - rows[r].size
        // A row with more than four items makes this negative, and repeat then adds nothing. Those
        // buttons just split the width.
        repeat(missing) {
            Spacer(Modifier.weight(1f))
        }
    }
}
