/*
 * Holds one numbered transcript version with its model, pipeline, optional language and sentences.
 */
package com.ixrator.card.transcript

/**
 * Nothing here ties sentenceCount to the size of sentences.
 */
data class TranscriptDto(
    val rawTranscriptId: String,
    val versionNo: Int,
    val modelName: String,
    val pipelineVersion: String,
    val language: String?,
    val sentenceCount: Int,
    val sentences: List<SentenceDto>
)
