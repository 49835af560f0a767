/*
 * Part of the stand-in for the app's server (see StandInServer.kt): GET /app-info/latest
 * (appinfo/AppInfoApi.kt) answers with the published release that has the highest versionCode.
 * Releases are the records of the app_releases table (kept in state.json with a state folder); with
 * none published the answer is 204 and the app keeps its built-in notes.
 */
package com.ixrator.card.stubs

import org.json.JSONObject

/** versionName -> {versionName, versionCode, summary, releaseNotes[], acceptanceItems[]} */
const val APP_RELEASES = "app_releases"

fun appInfoRoutes(server: StandInServer) {
    server.route("GET", "/app-info/latest") { _ ->
        val latest = server.state.table(APP_RELEASES).values.maxByOrNull { it.optInt("versionCode") }
            ?: return@route noContent()
        jsonReply(200, JSONObject(latest.toString()))
    }
}
