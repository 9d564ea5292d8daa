/*
 * Marker interface with no methods, so implementing it adds no obligations.
 */
package me.zalbevex.gameutils;

public interface BillingManager {
}
