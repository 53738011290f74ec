package com.norsadex.minigrocery

/**
 * One product in the sale being rung up; qty is changed from the New Sale screen.
 */
data class CartLine(val product: Product, var qty: Int)
