/*
 * Two recording modes, automatic or manual.
 */
package com.ixrator.card.db

public enum class RecordingMode {
  AUTO,
  MANUAL,
}
