/*
 * A mutable pile, index and face-up triple naming one slot on the board. equals and hashCode both
 * cover all three fields, so two instances with the same contents match, which lets
 * CardImageView's setter skip unchanged positions. The copy constructor copies field by field, and
 * it and the three-argument constructor log the pile through Logcat.error.
 */
package me.zalbevex.solitaire

import me.zalbevex.gameutils.Logcat

class CardPosition {

    var pile: Int
    var index: Int
    var faceUp: Boolean

    /**
     * The same field as faceUp, under the name the Spider screen uses.
     */
    var isTurnedDown: Boolean
        get() = faceUp
        set(value) {
            faceUp = value
        }

    constructor() {
        pile = 0
        index = 0
        faceUp = false
    }

    constructor(pos: CardPosition) {
        Logcat.error("CardPosition", "Pile: ${pos.pile}")
        pile = pos.pile
        index = pos.index
        faceUp = pos.faceUp
    }

    constructor(pile: Int, index: Int, faceUp: Boolean) {
        Logcat.error("CardPosition", "Pile: $pile")
        this.pile = pile
        this.index = index
        this.faceUp = faceUp
    }

    /**
     * Equal only to another CardPosition with the same pile, index and faceUp.
     */
    override fun equals(other: Any?): Boolean {
        var res = false
        if (other is CardPosition) {
            if (other.pile == pile &&
                other.index == index &&
                faceUp == other.faceUp
            ) res = true
        }
        return res
    }

    /**
     * Example: index 2, pile 3, faceUp true gives 31·2+3 = 65, then 31·65 + 1231 = 3246.
     */
    override fun hashCode(): Int {
        var result = index
        result = 31 * result + pile
        result = 31 * result + faceUp.hashCode()
        return result
    }
}
