package de.zenlavia.cabo.phone

import androidx.compose.runtime.Composable

/**
 * Must match the cases where PhoneState.onBack returns true; RESULT and NONE sheets are not
 * consumed.
 */
@Composable
private fun onBackWouldConsume(st: PhoneState) = st.confirmCabo || st.armed != null || st.sheet == Sheet.RULES || st.sheet == Sheet.LOG
