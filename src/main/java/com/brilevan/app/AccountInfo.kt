/*
 * Immutable account record with a derived remaining total.
 */
package com.brilevan.app

data class AccountInfo(
    val username: String,
    val trialRemaining: Int,
    val credits: Int,
    val price: Double,
    val cardUses: Int,
    val registeredAt: Long
) {
    /**
     * Recomputed on each read: trial 3 plus credits 5 gives 8.
     */
    val totalRemaining: Int
        get() = trialRemaining + credits
}
