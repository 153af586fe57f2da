// Stand-in for PebbleKit Android 2's dictionary values, which no registry here serves.
package io.rebble.pebblekit2.common.model

/** One value of an AppMessage dictionary sent to a watch app. */
sealed interface PebbleDictionaryItem {
    data class Int32(val value: Int) : PebbleDictionaryItem
    data class Text(val value: String) : PebbleDictionaryItem
    class Bytes(val value: ByteArray) : PebbleDictionaryItem
}
