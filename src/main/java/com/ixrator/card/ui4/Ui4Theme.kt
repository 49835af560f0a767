/*
 * Maps the Ui4 palette onto a Material 3 light color scheme and exposes a composable that applies
 * it. Material components inside content then pick up Ui4 colors through
 * MaterialTheme.colorScheme.
 */
package com.ixrator.card.ui4

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Built once when the file loads, and any role not listed keeps its lightColorScheme default. The
 * container roles reuse the status and org pairs: errorContainer and onErrorContainer are the
 * failed pill colors, and outlineVariant is the translucent border.
 */
private val ui4ColorScheme = lightColorScheme(
    primary              = Ui4.accent,
    onPrimary            = Color.White,
    primaryContainer     = Ui4.processingBg,
    onPrimaryContainer   = Ui4.ProcessingText,
    inversePrimary       = Ui4.heroEnd,
    secondary            = Ui4.teal,
    onSecondary          = Color.White,
    secondaryContainer   = Ui4.OrgEventBg,
    onSecondaryContainer = Ui4.OrgEventText,
    tertiary             = Ui4.purple,
    onTertiary           = Color.White,
    tertiaryContainer    = Ui4.OrgIdeaBg,
    onTertiaryContainer  = Ui4.OrgIdeaText,
    background           = Ui4.Bg,
    onBackground         = Ui4.text,
    surface              = Ui4.surface,
    onSurface            = Ui4.text,
    surfaceVariant       = Ui4.pendingBg,
    onSurfaceVariant     = Ui4.muted,
    surfaceTint          = Ui4.accent,
    inverseSurface       = Ui4.text,
    inverseOnSurface     = Ui4.surface,
    error                = Ui4.red,
    onError              = Color.White,
    errorContainer       = Ui4.FailedBg,
    onErrorContainer     = Ui4.FailedText,
    outline              = Ui4.chevron,
    outlineVariant       = Ui4.border,
    scrim                = Ui4.Mask
)

@Composable
fun Ui4Theme(content: @Composable () -> Unit) {
    // Only colors are overridden, so typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = ui4ColorScheme,
        content     = content
    )
}
