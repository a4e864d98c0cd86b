/*
 * Applies tab values from a flow only while no card move is in flight.
 */
package de.zenlavia.cabo.phone

import kotlinx.coroutines.flow.FlowCollector

internal class TabCollector(private val st: PhoneState) : FlowCollector<Int> { override suspend fun emit(value: Int) { if (st.legs.isEmpty()) st.tab = value } }
