/*
 * Marker interface with no methods, visible only inside this package.
 */
package me.zalbevex.gameutils;

interface Marshallable
{
}
