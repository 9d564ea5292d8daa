/*
 * An image view that shows one board position's card as its face, its back, or its face tinted,
 * fetching the card through GameEngine.getCard on every update. A drawable table keyed by rank and
 * suit is shared by all views and built once, by the first view constructed. Setters such as
 * cover, uncover, cardPosition, setCardBackResource and resetState only raise needsRedraw. update
 * then repaints only when shouldRedraw sees a change, and clears the flag afterwards. The shared
 * reveal flag makes covered cards show their tinted face instead of the back, which each view
 * picks up at its next update.
 */
package me.zalbevex.solitaire

import android.content.Context
import android.util.SparseIntArray
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import me.zalbevex.gameutils.Card

class CardImageView(context: Context, position: CardPosition) :
    AppCompatImageView(context) {
    private var card: Card? = null
    private var covered: Boolean = false
    private var cardBackResource: Int = R.drawable.back_4
    private var locked: Boolean = false

    /**
     * Raised by the state setters and read by shouldRedraw; update clears it only after
     * setCardDrawable has run.
     */
    private var needsRedraw = false

    init {
        initView()
    }

    private fun initView() {
        if (drawableIds == null) buildDrawableIds(this.context)
        setBackgroundColor(0)
        adjustViewBounds = false
        scaleType = ImageView.ScaleType.FIT_CENTER
        outlineProvider = ViewOutlineProvider.BOUNDS
        elevation = this.context.resources.getDimension(R.dimen.card_elevation)
        needsRedraw = true
    }

    /**
     * True when an uncovered view has no card yet, when the held card differs from the given one,
     * when the tint no longer matches reveal, or when needsRedraw is set; a covered view with no
     * card and no pending flag stays as it is.
     */
    private fun shouldRedraw(card: Card?): Boolean {
        return (this.card == null && !covered) ||
                ((this.card != null) && (this.card != card)) ||
                (reveal && colorFilter == null) ||
                (!reveal && colorFilter != null) || needsRedraw
    }

    /**
     * Lookup key is rank shl 8 or suit, so rank 12, suit 2 gives 3072 + 2 = 3074. A covered card
     * without reveal gets only the back drawable; with reveal it keeps its face and gets the
     * card_cover tint below.
     */
    private fun setCardDrawable(card: Card?) {
        if (drawableIds == null) return
        if (shouldRedraw(card)) {
            this.card = card
            needsRedraw = true

            if (card != null) {
                if (!covered || reveal) setImageDrawable(
                    AppCompatResources.getDrawable(
                        context, drawableIds!![(card.rank shl 8) or card.suit]
                    )
                )
                if (covered) {
                    contentDescription = if (reveal) "Covered $card" else "Card Back"
                    if (!reveal) setImageDrawable(
                        AppCompatResources.getDrawable(
                            context, cardBackResource
                        )
                    )
                } else {
                    contentDescription = card.toString()
                }
            } else {
                contentDescription = null
                // INVISIBLE rather than GONE, so the view keeps its place in the layout; it is
                // never made visible again here.
                if (visibility == View.VISIBLE) visibility = View.INVISIBLE
            }

            // this.card was just set to card, so this tests the incoming card.
            if (covered && reveal && this.card != null) {
                setColorFilter(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.card_cover,
                        context.theme
                    )
                )
            } else {
                clearColorFilter()
            }
        }
    }

    /**
     * Leaves visibility and needsRedraw alone; recycle adds the flag reset.
     */
    fun clearCard() {
        setImageDrawable(null)
        this.card = null
        clearColorFilter()
    }

    fun cover() {
        // Raises the flag only on a real change, so repeated calls cause no repaint.
        if (!covered) needsRedraw = true
        covered = true
    }

    fun uncover() {
        if (covered) needsRedraw = true
        covered = false
    }

    fun update(gameEngine: GameEngine) {
        // Order matters: shouldRedraw must see needsRedraw before it is cleared on the next line.
        setCardDrawable(getCard(gameEngine))
        needsRedraw = false
    }

    fun setCardBackResource(resource: Int) {
        cardBackResource = resource
        needsRedraw = true
    }

    /**
     * This view's own instance, copied from the constructor's: the setter copies the fields, so
     * it never holds the caller's object.
     */
    var cardPosition: CardPosition = CardPosition(position)
        set(pos) {
        // Compared by value through CardPosition.equals, so a copy of the same position triggers
        // no repaint.
        if (pos != cardPosition)
            needsRedraw = true

        cardPosition.faceUp = pos.faceUp
        cardPosition.pile = pos.pile
        cardPosition.index = pos.index
    }

    /** Drops the face of a view taken off the board, so that it can show another card.  */
    fun recycle() {
        clearCard()
        resetState()
    }

    /** Unlocked, and repainted on its next update.  */
    fun resetState() {
        locked = false
        needsRedraw = true
    }

    fun lock() {
        locked = true
    }

    fun unlock() {
        locked = false
    }

    fun getCard(gameEngine: GameEngine): Card? {
        return gameEngine.getCard(cardPosition)
    }

    fun isUnlocked(): Boolean {
        return !locked
    }

    fun isCovered(): Boolean {
        return covered
    }

    /**
     * Runs the same test update would, without painting anything.
     */
    fun needsUpdate(gameEngine: GameEngine): Boolean {
        return shouldRedraw(gameEngine.getCard(cardPosition))
    }

    companion object {
        /**
         * Shared by every instance; filled by the first view built and never rebuilt.
         */
        private var drawableIds: SparseIntArray? = null
        /**
         * Shared by all views, and it defaults to true.
         */
        private var reveal = true
        private fun buildDrawableIds(context: Context) {
            if (drawableIds == null) {
                val rawIds = SparseIntArray(52)
                drawableIds = rawIds
                var rankString: String
                for (rank in 1..13)
                    for (suit in 0..3) {
                        // Ranks 2 to 10 use their number; 1, 11, 12 and 13 use Card.Rank.nameOf.
                        rankString = if (2 <= rank && rank in 2..10) rank.toString() else
                            Card.Rank.nameOf(rank)
                        val suitName = Card.Suit
                            .nameOf(suit)
                        // Drawable names are "<suit without trailing letter>_<rank>", keyed by rank << 8 | suit
                        rawIds.put(
                            (rank shl 8) or suit,
                            context.resources.getIdentifier(
                                String.format(
                                    "%s_%s",
                                    suitName.substring(0, suitName.length - 1),
                                    rankString
                                ),
                                "drawable",
                                context.packageName
                            )
                        )
                    }
            }
        }

        fun getReveal(): Boolean {
            return reveal
        }

        /**
         * JvmStatic makes this callable from Java as a static method of CardImageView.
         */
        @JvmStatic
        fun setReveal(value: Boolean) {
            reveal = value
        }

    }

}
