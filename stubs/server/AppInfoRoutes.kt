/*
 * Part of the stand-in for the app's server (see StandInServer.kt): GET /app-info/latest (appinfo/AppInfoApi.kt).
 * Its issue fills this in with server.route(...) calls.
 */
package com.ixrator.card.stubs

fun appInfoRoutes(server: StandInServer) {
}
