/*
 * Shows a short, fixed toast confirming that a module was deleted.
 */
package com.example.kbattery

import android.content.Context
import android.widget.Toast

internal fun showModuleDeletedToast(context: Context) {
    Toast.makeText(context, "模块已删除", Toast.LENGTH_SHORT).show()
}
