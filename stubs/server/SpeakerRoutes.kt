/*
 * Part of the stand-in for the app's server (see StandInServer.kt): speakers and voiceprint suggestions (transcript/TranscriptApi.kt).
 * Its issue fills this in with server.route(...) calls.
 */
package com.ixrator.card.stubs

fun speakerRoutes(server: StandInServer) {
}
