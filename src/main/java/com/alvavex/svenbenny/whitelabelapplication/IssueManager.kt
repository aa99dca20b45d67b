package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import java.io.File

/**
 * The issues downloaded on this device: the entries of the app's files/issues folder.
 */
class IssueManager private constructor(private val issuesFolder: File) {
    val localProducts: List<File>
        get() = issuesFolder.listFiles()?.toList() ?: emptyList()

    fun deleteIssue(issue: File) {
        // Deletes a folder's contents too; the success result is dropped.
        issue.deleteRecursively()
    }

    companion object {
        private var instance: IssueManager? = null

        /** Null until the start has set it up. */
        fun getInstance(): IssueManager? = instance

        fun setUp(context: Context) {
            instance = IssueManager(File(context.filesDir, "issues"))
        }
    }
}
