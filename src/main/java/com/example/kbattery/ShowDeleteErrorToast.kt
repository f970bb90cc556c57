/*
 * Shows the exception message from a failed module deletion as a short toast.
 */
package com.example.kbattery

import android.content.Context
import android.widget.Toast

internal fun showDeleteErrorToast(context: Context, e: Exception) {
    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
}
