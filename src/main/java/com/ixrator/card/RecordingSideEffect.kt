/*
 * Closed set of three effects: start or stop the foreground service, update the notification.
 */
package com.ixrator.card

internal sealed interface RecordingSideEffect {
    data object StartForegroundService : RecordingSideEffect
    data object StopForegroundService : RecordingSideEffect
    data object UpdateNotification : RecordingSideEffect
}
