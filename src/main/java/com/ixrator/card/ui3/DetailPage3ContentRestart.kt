/*
 * Holds the six arguments of DetailPage3Content so the call can be run again later, given only a
 * Composer and a changed-flags int.
 */
package com.ixrator.card.ui3

import androidx.compose.runtime.Composer

internal class DetailPage3ContentRestart(
	private val title: String,
	private val subtitle: String,
	private val color: Long,
	private val backgroundColor: Long,
	private val width: Int,
	private val height: Int,
) : Function2<Composer?, Int, Unit?> {
	override fun invoke(composer: Composer?, changed: Int) { DetailPage3Content(title, subtitle, color, backgroundColor, width, height, composer, changed) }
}
