/*
 * Implemented by objects that can turn themselves into a String.
 */
package me.zalbevex.solitaire

interface Marshallable {
	fun serialize(): String
}
