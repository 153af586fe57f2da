// Stand-in for PebbleKit Android 2's sender, which no registry here serves. The Pebble app and
// the watch are a device: this keeps what the app hands them, for a run or a test to read.
package io.rebble.pebblekit2.client

import android.content.Context
import io.rebble.pebblekit2.common.model.PebbleDictionaryItem
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class DefaultPebbleSender(@Suppress("UNUSED_PARAMETER") context: Context) {

    suspend fun startAppOnTheWatch(watchappUUID: UUID) {
        started += watchappUUID
    }

    suspend fun sendDataToPebble(watchappUUID: UUID, data: Map<UInt, PebbleDictionaryItem>) {
        sent += watchappUUID to data
    }

    /** Holds no connection, so there is nothing to release. */
    fun close() {}

    companion object {
        /** The watch apps started, in order. */
        val started: MutableList<UUID> = CopyOnWriteArrayList()

        /** The dictionaries sent, each with the watch app it went to, in order. */
        val sent: MutableList<Pair<UUID, Map<UInt, PebbleDictionaryItem>>> = CopyOnWriteArrayList()
    }
}
