/*
 * Turns a zero-based index into a one-based number: page index 0 becomes 1.
 */
package com.elvavia.pdfreader.ui

fun Int.toBase1() = this + 1
