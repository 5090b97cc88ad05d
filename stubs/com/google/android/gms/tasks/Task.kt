// Stand-in for the Google sign-in service's tasks: every task here is already complete.
package com.google.android.gms.tasks

import android.app.Activity
import com.google.android.gms.common.api.ApiException

class Task<T>(private val result: T?, private val exception: ApiException?) {
    val isComplete = true

    val isSuccessful: Boolean
        get() = exception == null

    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        if (exception != null) throw exception
        return result
    }

    /**
     * Calls the listener at once, unlike Play services, which posts it later.
     */
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
