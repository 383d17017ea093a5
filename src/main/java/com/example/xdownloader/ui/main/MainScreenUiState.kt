/*
 * Screen states: loading, error with its throwable, or success with strings.
 */
package com.example.xdownloader.ui.main

interface MainScreenUiState {
    object Loading : MainScreenUiState
    data class Error(val throwable: Throwable) : MainScreenUiState
    data class Success(val data: List<String>) : MainScreenUiState
}
