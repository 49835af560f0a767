/*
 * Runs as one suspending sequence: it starts a manual upload retry, shows a toast, then refreshes
 * the upload summary.
 */
package com.ixrator.card.ui3

import android.content.Context

import com.ixrator.card.RecordingController

import kotlinx.coroutines.delay

suspend fun retryUploadsAndRefresh(context: Context) {
    RecordingController.manualRetryUploads(context)
    Ui3Toast.show("已触发上传")
    delay(1500L)
    RecordingController.refreshUploadSummary(context)
}
