/*
 * Value holder pairing a package name with an app name.
 */
package com.example.kbattery

data class InstalledGameCandidate(
    val packageName: String,
    val appName: String
)
