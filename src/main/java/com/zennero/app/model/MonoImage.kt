package com.zennero.app.model

/** An image as a width×height grid of mono dots. */
class MonoImage(val width: Int, val height: Int, val dots: BooleanArray)
