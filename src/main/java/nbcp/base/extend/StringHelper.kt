@file:JvmName("StringHelper")

package nbcp.base.extend

import nbcp.base.enums.AlignDirectionEnum
import org.slf4j.Logger

fun String?.hasValue(): Boolean = !this.isNullOrBlank()

fun Collection<*>?.hasValue(): Boolean = !this.isNullOrEmpty()

/** The text of any value; null gives "". */
fun Any?.AsString(): String = this?.toString() ?: ""

/** The part from [start] up to [end] (exclusive); a negative index counts from the end. */
fun String.Slice(start: Int, end: Int): String {
    // A negative index counts from the end, then both are clamped: "abcdef".Slice(-2, 99) gives
    // "ef" (4 to 6).
    fun at(index: Int) = (if (index < 0) this.length + index else index).coerceIn(0, this.length)
    val from = at(start)
    val to = at(end)
    return if (from < to) this.substring(from, to) else ""
}

/** Draws a box of box-drawing lines around the text, each line aligned inside it. */
fun String.WrapByRectangle(align: AlignDirectionEnum): String {
    val lines = this.lines().map { it.trim() }
    // The extra 2 leaves at least one space on each side of the longest line.
    val width = lines.maxOf { it.length } + 2
    val body = lines.map {
        val left = when (align) {
            // An odd remainder goes to the right: width 10 and a 5-character line give 2 spaces
            // left and 3 right.
            AlignDirectionEnum.CENTER -> (width - it.length) / 2
        }
        "│" + " ".repeat(left) + it + " ".repeat(width - left - it.length) + "│"
    }
    return (listOf("┌" + "─".repeat(width) + "┐") + body + ("└" + "─".repeat(width) + "┘")).joinToString("\n")
}

/** Logs a message that should stand out, at INFO. */
fun Logger.Important(msg: String) = this.info(msg)
