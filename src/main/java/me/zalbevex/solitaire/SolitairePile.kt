package me.zalbevex.solitaire

import me.zalbevex.gameutils.Card
import java.text.ParseException
import java.util.LinkedList

class SolitairePile : LinkedList<Card>, Marshallable {

  constructor() : super()

  constructor(other: Collection<Card>) : super(other)

  /**
   * Parses the "<count>.<cards>" text that serialize() writes. Each Card reports how many chars it
   * used in consumed[0]. If storeCount is given, its [0] receives the total chars read. For
   * example, a count token "3" puts walker at 2 before any card is read.
   */
  @Throws(ParseException::class)
  constructor(value: String, storeCount: IntArray?) : super() {
    val consumed: IntArray
    var cardCount = 0
    var walker = 0
    val tokens = value.split('.', limit = 2).toTypedArray()
    try {
      consumed = IntArray(1)
      // A count that is not a number throws NumberFormatException, which is not turned into a
      // ParseException.
      cardCount = Integer.parseInt(tokens[0])
      walker += tokens[0].length + 1

      for (i in 0 until cardCount) {
        val card = Card(tokens[1], consumed)
        add(card)
        walker += consumed[0]
        // Drops the chars this card used, so the next Card starts at its own text.
        tokens[1] = tokens[1].substring(consumed[0])
      }

      storeCount?.set(0, walker)
    } catch (ex: IndexOutOfBoundsException) {
      throw ParseException(value, walker)
    }
  }

  override fun contains(element: Card): Boolean {
    return containsCard(element)
  }

  override fun remove(element: Card): Boolean {
    return removeCard(element)
  }

  /**
   * Works at the tail, unlike LinkedList's push, which adds at the head. Together with pop, the
   * last card is the top of the pile.
   */
  override fun push(element: Card) {
    addLast(element)
  }

  override fun pop(): Card {
    return removeLast()
  }

  override fun indexOf(element: Card): Int {
    return indexOfCard(element)
  }

  override fun lastIndexOf(element: Card): Int {
    return lastIndexOfCard(element)
  }

  /**
   * Returns the size of the underlying list.
   */
  fun rawSize() = super.size

  /**
   * Each card is added at the front in turn, so the cards end up reversed. For example, pile [C]
   * with other [A, B] becomes [B, A, C].
   */
  fun prependAll(other: Collection<Card>) {
    for (card in other) {
      addFirst(card)
    }
  }

  override fun toString(): String {
    val value = StringBuilder()
    val iterator = iterator()
    while (iterator.hasNext()) {
      value.append(iterator.next().toString())
      if (iterator.hasNext()) {
        value.append(", ")
      }
    }
    return value.toString()
  }

  /**
   * Cards are written back to back with no separator. The parser splits them only by what each
   * Card reports it read.
   */
  override fun serialize(): String {
    val value = StringBuilder()
    value.append(size)
    value.append('.')

    for (next in this) {
      val nextCard = next?.serialize() ?: ""
      value.append(nextCard)
    }

    return value.toString()
  }

  fun containsCard(element: Card): Boolean {
    return super.contains(element)
  }

  fun removeCard(card: Card): Boolean {
    return super.remove(card)
  }

  fun indexOfCard(card: Card): Int {
    return super.indexOf(card)
  }

  fun getFirstOrNull(): Card? {
    return if (isEmpty()) null else first
  }

  /**
   * The last card, the top of the pile, or null when the pile is empty.
   */
  fun topCard(): Card? = getLastOrNull()

  /**
   * The first card, or null when the pile is empty.
   */
  fun bottomCard(): Card? = getFirstOrNull()

  fun lastIndexOfCard(card: Card): Int {
    return super.lastIndexOf(card)
  }

  fun getLastOrNull(): Card? {
    return if (isEmpty()) null else last
  }

  override val size: Int
    get() = rawSize()

  /**
   * Equal only to another SolitairePile with the same cards in the same order.
   */
  override fun equals(obj: Any?): Boolean {
    if (obj is SolitairePile) {
      if (this.size == obj.size) {
        val otherIterator = obj.iterator()
        val thisIterator = this.iterator()
        for (i in 0 until size) {
          val nextOther = otherIterator.next()
          val nextThis = thisIterator.next()
          if (nextOther != nextThis ) {
            return false
          }
        }

        return true
      }
    }

    return false
  }

  /**
   * Adds the last and first cards to the list hash. Equal piles still hash the same.
   */
  override fun hashCode(): Int {
    var hashCode = super.hashCode()
    hashCode *= 31
    hashCode += getLastOrNull()?.hashCode() ?: 0
    hashCode *= 31
    hashCode += getFirstOrNull()?.hashCode() ?: 0
    return hashCode
  }

  companion object {  }

}
