/*
 * String constants, one per route key, shared wherever routes are named.
 */
package com.example.kbattery

object Routes {
    const val MAIN = "main"
    const val CHANGELOG = "changelog"
    const val CREATE_MODULE = "create_module"
    const val ENHANCEMENT_LIBRARY = "enhancement_library"
}
