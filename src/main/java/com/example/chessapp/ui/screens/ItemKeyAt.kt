/*
 * Turns an item-based key function into an index-based one over a fixed list.
 */
package com.example.chessapp.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
