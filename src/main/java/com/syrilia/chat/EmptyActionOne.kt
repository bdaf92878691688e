/*
 * Private singleton no-op () -> Unit, visible only within its own source file.
 */
package com.syrilia.chat

private object EmptyActionOne : () -> Unit {
  override fun invoke(): Unit = Unit
}
