/*
 * Key function that ignores its item and always returns null.
 */
package com.example.chessapp.ui.screens

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
