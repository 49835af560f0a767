/*
 * Forwards UploadConfig's base URL, the token and the profile id to
 * TranscriptApi.getProfileUtterances, returning its ProfileDetailDto.
 */
package com.ixrator.card.transcript

import android.content.Context
import com.ixrator.card.upload.UploadConfig

suspend fun fetchProfileDetail(context: Context, token: String, profileId: String): ProfileDetailDto =
    TranscriptApi.getProfileUtterances(UploadConfig.baseUrl(context), token, profileId)
