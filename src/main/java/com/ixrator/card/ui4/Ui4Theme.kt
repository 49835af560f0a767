package com.ixrator.card.ui4

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Light scheme only; Ui4Theme never picks a dark scheme, so system dark mode has no effect. Status
 * colors double as containers: editing ProcessingBg or FailedBg also changes primaryContainer or
 * errorContainer.
 */
private val ui4ColorScheme = lightColorScheme(
    primary              = Ui4.Accent,
    onPrimary            = Color.White,
    primaryContainer     = Ui4.ProcessingBg,
    onPrimaryContainer   = Ui4.ProcessingText,
    inversePrimary       = Ui4.HeroEnd,
    secondary            = Ui4.Teal,
    onSecondary          = Color.White,
    secondaryContainer   = Ui4.OrgEventBg,
    onSecondaryContainer = Ui4.OrgEventText,
    tertiary             = Ui4.Purple,
    onTertiary           = Color.White,
    tertiaryContainer    = Ui4.OrgIdeaBg,
    onTertiaryContainer  = Ui4.OrgIdeaText,
    background           = Ui4.Bg,
    onBackground         = Ui4.Text,
    surface              = Ui4.Surface,
    onSurface            = Ui4.Text,
    surfaceVariant       = Ui4.PendingBg,
    onSurfaceVariant     = Ui4.Muted,
    surfaceTint          = Ui4.Accent,
    inverseSurface       = Ui4.Text,
    inverseOnSurface     = Ui4.Surface,
    error                = Ui4.Red,
    onError              = Color.White,
    errorContainer       = Ui4.FailedBg,
    onErrorContainer     = Ui4.FailedText,
    outline              = Ui4.Chevron,
    outlineVariant       = Ui4.Border,
    scrim                = Ui4.Mask
)

@Composable
fun Ui4Theme(content: @Composable () -> Unit) {
    // Only colors are set; typography and shapes are not overridden here.
    MaterialTheme(
        colorScheme = ui4ColorScheme,
        content     = content
    )
}
