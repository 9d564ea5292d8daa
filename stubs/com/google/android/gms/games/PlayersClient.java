// Stand-in for Play Games' PlayersClient (the app only holds it).
package com.google.android.gms.games;

/**
 * There are no members, unlike the real client, which loads player data.
 */
public class PlayersClient {
}
