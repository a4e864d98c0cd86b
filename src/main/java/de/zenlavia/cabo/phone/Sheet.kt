/*
 * Which overlay sheet is open; NONE means only the main screen shows.
 */
package de.zenlavia.cabo.phone

internal enum class Sheet { NONE, RULES, LOG, RESULT }
