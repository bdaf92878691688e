/*
 * Private singleton () -> Unit whose invoke does nothing and returns Unit.
 */
package com.syrilia.chat

private object EmptyActionTwo : () -> Unit {
  override fun invoke(): Unit = Unit
}
