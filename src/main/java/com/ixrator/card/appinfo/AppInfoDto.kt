/*
 * Plain version record that AppInfoParser builds from server data.
 */
package com.ixrator.card.appinfo

data class AppInfoDto(
    val versionName: String,
    val versionCode: Int,
    val summary: String,
    val releaseNotes: List<String>,
    val acceptanceItems: List<String>,
)
