/*
 * Passes the task id to the context's repo requeue, with UploadConfig's base URL, and returns its
 * Boolean result.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun requeueTask(context: Context, token: String, taskId: String): Boolean =
    TranscriptController.repo(context).requeue(UploadConfig.baseUrl(context), token, taskId)
