/*
 * Supplies a fixed cold flow that emits one single-item list and then completes.
 */
package com.example.xdownloader.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DefaultDataRepository : DataRepository {
    /**
     * Each collector gets its own fresh emission.
     */
    override val data: Flow<List<String>> = flow {
        emit(listOf("Android"))
    }
}
