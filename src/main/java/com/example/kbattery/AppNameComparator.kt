/*
 * Orders installed-game candidates alphabetically by app name, lowercasing both names so case is
 * ignored.
 */
package com.example.kbattery

import kotlin.comparisons.compareValues

/**
 * 按应用名称排序的比较器
 */
class AppNameComparator : Comparator<InstalledGameCandidate> {
    override fun compare(a: InstalledGameCandidate, b: InstalledGameCandidate): Int =
        compareValues(a.appName.lowercase(), b.appName.lowercase())
}
