package com.syrilia.chat

    /**
     * Zero-argument action; invoke has no effect, usable as () -> Unit.
     */
    object MePageAction4 : () -> Unit {
        override fun invoke() {
        }

    }
