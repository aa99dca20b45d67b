/*
 * Runs a subclass's three hooks in order on each execute call. Each call launches a new Job in its
 * own main-dispatcher scope, and the returned Job is the only handle for cancelling it.
 */
package com.alvavex.svenbenny.applib.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AsyncTask in coroutines: onPreExecute and onPostExecute run on the main thread,
 * doInBackground on Dispatchers.IO.
 */
abstract class CoroutineTask<Params, Progress, Result> {
    protected open fun onPreExecute() {}

    protected abstract fun doInBackground(vararg params: Params): Result

    protected open fun onPostExecute(result: Result) {}

    fun execute(vararg params: Params): Job = CoroutineScope(Dispatchers.Main).launch {
        onPreExecute()
        // withContext suspends this coroutine until doInBackground returns, so onPostExecute never
        // runs before the result exists. If doInBackground throws, onPostExecute is skipped.
        val result = withContext(Dispatchers.IO) { doInBackground(*params) }
        onPostExecute(result)
    }
}
