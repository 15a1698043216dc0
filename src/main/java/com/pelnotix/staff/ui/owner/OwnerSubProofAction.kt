/*
 * Proof callback bound to one entry; it forwards the given url plus entry.user.name to onProof.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.SubscriptionEntry

internal class OwnerSubProofAction(private val onProof: (String, String) -> Unit, private val entry: SubscriptionEntry) : (String) -> Unit { override fun invoke(url: String) = onProof(url, entry.user.name) }
