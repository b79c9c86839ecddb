/*
 * Each call compiles a case-insensitive pattern matching any character other than an ASCII letter,
 * digit or space.
 */
package me.jalnerel.jalnerel

import java.util.regex.Pattern

internal object SpecialCharacterPatternProvider : () -> Pattern {
    override fun invoke(): Pattern = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE)
}
