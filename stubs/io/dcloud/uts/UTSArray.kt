// Stand-in for the app host's UTS runtime (io.dcloud.uts): the JavaScript array as the module sees it.
package io.dcloud.uts

class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    operator fun get(index: Number): E = get(index.toInt())

    fun forEach(callback: (item: E, index: Number) -> Unit) {
        for (index in indices) {
            callback(get(index), index)
        }
    }

    companion object {
        fun fromNative(array: ByteArray): UTSArray<Number> = UTSArray<Number>().apply { array.forEach { add(it) } }
    }
}
