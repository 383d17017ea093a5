package com.example.xdownloader

import android.os.Looper
import com.example.xdownloader.data.DataRepository
import com.example.xdownloader.data.DefaultDataRepository
import com.example.xdownloader.ui.main.MainScreenUiState
import com.example.xdownloader.ui.main.MainScreenViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenViewModelTest {

    private fun stateOf(repository: DataRepository): MainScreenUiState {
        val viewModel = MainScreenViewModel(repository)
        assertEquals(MainScreenUiState.Loading, viewModel.uiState.value)
        CoroutineScope(Dispatchers.Main).launch { viewModel.uiState.collect {} }
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.uiState.value
    }

    @Test
    fun defaultRepositoryGivesSuccess() {
        assertEquals(MainScreenUiState.Success(listOf("Android")), stateOf(DefaultDataRepository()))
    }

    @Test
    fun throwingRepositoryGivesError() {
        val failing = object : DataRepository {
            override val data: Flow<List<String>> = flow { throw IllegalStateException("offline") }
        }
        val state = stateOf(failing)
        assertTrue(state is MainScreenUiState.Error && state.throwable.message == "offline")
    }
}
