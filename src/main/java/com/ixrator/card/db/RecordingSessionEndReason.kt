/*
 * Eight named reasons why a recording session can end.
 */
package com.ixrator.card.db

public enum class RecordingSessionEndReason {
  SILENCE_15_SECONDS,
  USER_STOP,
  MIC_PREEMPTED,
  SLEEP_WINDOW,
  SERVICE_DESTROYED,
  STORAGE_LOW,
  CAPTURE_ERROR,
  ENCODER_ERROR,
}
