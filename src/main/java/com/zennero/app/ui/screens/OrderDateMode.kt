/*
 * Names three date modes; declaration order fixes each ordinal.
 */
package com.zennero.app.ui.screens

enum class OrderDateMode { ALL, TODAY, RANGE }
