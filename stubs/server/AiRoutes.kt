/*
 * Part of the stand-in for the app's server (see StandInServer.kt): AI contents, organize, journal, polish, feedback, stats (transcript/TranscriptApi.kt).
 * Its issue fills this in with server.route(...) calls.
 */
package com.ixrator.card.stubs

fun aiRoutes(server: StandInServer) {
}
