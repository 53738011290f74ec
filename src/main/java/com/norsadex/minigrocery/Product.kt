/*
 * Holds one catalog item; taxType is "VATABLE" unless another value is given.
 */
package com.norsadex.minigrocery

data class Product(val barcode:String,val name:String,val price:Long,val cost:Long,val stock:Int,val low:Int,val active:Boolean, val taxType:String="VATABLE")
