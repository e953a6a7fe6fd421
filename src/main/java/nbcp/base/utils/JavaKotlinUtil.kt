package nbcp.base.utils

/** Kotlin helpers in a form Java can call. */
object JavaKotlinUtil {
    @JvmStatic
    fun <T> listOf(vararg items: T): List<T> = items.toList()
}
