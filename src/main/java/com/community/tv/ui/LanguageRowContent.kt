package com.community.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.community.tv.data.HomeResponse

@Composable
private fun LanguageRowContent(home: HomeResponse, langId: MutableState<Int?>) {
    LazyRow(
        contentPadding = PaddingValues(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The "All" chip stands for no filter: it shows selected only while langId is null, and
        // tapping it clears the choice.
        item { FilterChip("All", langId.value == null) { langId.value = null } }
        // Tapping a language chip stores its id in the shared state, which deselects "All" and any
        // other chip.
        items(home.languages) { l ->
            FilterChip(
                l.name,
                langId.value == l.id,
                { langId.value = l.id }
            )
        }
    }
}
