/*
 * Part of the stand-in for the app's server (see StandInServer.kt): transcripts, revisions, tasks, transcription settings, search (transcript/TranscriptApi.kt).
 * Its issue fills this in with server.route(...) calls.
 */
package com.ixrator.card.stubs

fun transcriptRoutes(server: StandInServer) {
}
