/*
 * Maps the repository's string-list flow to screen states, showing Loading until the first list
 * arrives.
 */
package com.example.xdownloader.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.xdownloader.data.DataRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainScreenViewModel(
    dataRepository: DataRepository
) : ViewModel() {
    /**
     * Typing map's result as MainScreenUiState lets catch emit Error, after which the flow
     * completes and Error stays. Upstream collection stops 5 seconds after the last subscriber
     * leaves.
     */
    val uiState: StateFlow<MainScreenUiState> = dataRepository
        .data
        .map<List<String>, MainScreenUiState> { MainScreenUiState.Success(it) }
        .catch { emit(MainScreenUiState.Error(it)) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = MainScreenUiState.Loading
        )
}
