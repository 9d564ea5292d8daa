/*
 * Represents one of the 52 playing cards as a rank and suit pair, and converts it to and from a
 * two-character code made of one character from RANK_CODES and one from SUIT_CODES. The parsing
 * constructor and serialize() undo each other for ranks 1 to 13 and suits 0 to 3, and equals and
 * hashCode use the same two fields. The nested Rank and Suit helpers turn the numbers into the
 * words toString joins. The static builders make the ordered full deck, which createDeck and
 * newDeck both return as a fresh list.
 */
package me.zalbevex.gameutils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * An immutable playing card: rank 1 (ace) to 13 (king), suit 0 hearts, 1 clubs, 2 diamonds,
 * 3 spades. Cards are equal when rank and suit are.
 */
public final class Card implements Marshallable
{
    /**
     * A character's index plus one is its rank: 'A' at index 0 is rank 1, 'T' at index 9 is rank
     * 10 and 'K' at index 12 is rank 13.
     */
    private static final String RANK_CODES = "A23456789TJQK";
    /**
     * A character's index is its suit number, in the same order as Suit.NAMES.
     */
    private static final String SUIT_CODES = "hcds";

    private final int rank;
    private final int suit;

    /**
     * There is no range check here. serialize throws for a rank outside 1 to 13 or a suit outside
     * 0 to 3, while toString throws only for a bad suit.
     */
    public Card(int rank, int suit)
    {
        this.rank = rank;
        this.suit = suit;
    }

    /**
     * Reads one card from the front of text, in the two characters serialize() writes, for
     * example "Qh" or "Ts", and stores the characters read in consumed[0]. Text shorter than two
     * characters throws IndexOutOfBoundsException.
     */
    public Card(String text, int[] consumed) throws ParseException
    {
        // indexOf gives -1 for an unknown character, which makes rank 0 so the check below rejects
        // it. For "Qh", 'Q' is at index 11, so the rank is 12.
        rank = RANK_CODES.indexOf(text.charAt(0)) + 1;
        // A ParseException at offset 0 marks the rank character as bad; the one at offset 1 below
        // marks the suit character.
        if (rank == 0)
            throw new ParseException(text, 0);
        // Only the first two characters are read, so the text may go on after the card.
        suit = SUIT_CODES.indexOf(text.charAt(1));
        if (suit < 0)
            throw new ParseException(text, 1);
        // This is written only on success; a ParseException leaves consumed untouched.
        consumed[0] = 2;
    }

    public String serialize()
    {
        // Rank 10 with suit 3 gives "Ts", which the parsing constructor reads back as the same
        // card.
        return "" + RANK_CODES.charAt(rank - 1) + SUIT_CODES.charAt(suit);
    }

    public int getRank()
    {
        return rank;
    }

    /**
     * The same as the rank.
     */
    public int getValue()
    {
        return rank;
    }

    public int getSuit()
    {
        return suit;
    }

    /**
     * 0 for hearts and diamonds, 1 for clubs and spades.
     */
    public int getColor()
    {
        // This works because the suit order alternates, so the even suits give 0 and the odd suits
        // give 1.
        return suit % 2;
    }

    @Override
    public boolean equals(Object other)
    {
        // instanceof is false for null, so equals(null) returns false.
        return other instanceof Card && ((Card) other).rank == rank && ((Card) other).suit == suit;
    }

    @Override
    public int hashCode()
    {
        // Every valid card gets a different hash because suit stays below 31; the queen of hearts
        // (12, 0) gives 372.
        return rank * 31 + suit;
    }

    /**
     * For example "queen of hearts" or "7 of clubs".
     */
    @Override
    public String toString()
    {
        return Rank.nameOf(rank) + " of " + Suit.nameOf(suit);
    }

    /**
     * The 13 cards of one suit, ace to king.
     */
    public static List<Card> getSuitCards(int suit)
    {
        List<Card> cards = new ArrayList<>(13);
        // The index in the list is rank - 1.
        for (int rank = 1; rank <= 13; rank++)
            cards.add(new Card(rank, suit));
        return cards;
    }

    /**
     * All 52 cards in a fixed order, suit by suit from 0 to 3, each from ace to king. Game
     * numbers shuffle this order, so it must not change.
     */
    public static List<Card> getAllSuitCards()
    {
        List<Card> cards = new ArrayList<>(52);
        // Each suit takes 13 places, so a card's index is suit * 13 + rank - 1; the ace of clubs
        // is at 13.
        for (int suit = 0; suit < 4; suit++)
            cards.addAll(getSuitCards(suit));
        return cards;
    }

    public static List<Card> createDeck()
    {
        // Every call builds a new list, so a caller may shuffle or edit it without touching anyone
        // else's deck.
        return getAllSuitCards();
    }

    public static List<Card> newDeck()
    {
        return getAllSuitCards();
    }

    public static final class Rank
    {
        /**
         * "ace", "jack", "queen" and "king" for 1, 11, 12 and 13; the number for the others.
         */
        public static String nameOf(int rank)
        {
            switch (rank)
            {
                case 1:
                    return "ace";
                case 11:
                    return "jack";
                case 12:
                    return "queen";
                case 13:
                    return "king";
                default:
                    return String.valueOf(rank);
            }
        }
    }

    public static final class Suit
    {
        private static final String[] NAMES = {"hearts", "clubs", "diamonds", "spades"};

        public static String nameOf(int suit)
        {
            // A suit outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            return NAMES[suit];
        }
    }
}
