/*
 * Declares a source that exposes its data as a flow of string lists for callers to collect.
 */
package com.example.xdownloader.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    val data: Flow<List<String>>
}
