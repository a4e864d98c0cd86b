package de.zenlavia.cabo.phone

/** Visual weight of a big bottom button. */
internal enum class BtnKind { PRIMARY, DANGER, QUIET }
