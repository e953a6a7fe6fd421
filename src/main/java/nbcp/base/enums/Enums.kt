package nbcp.base.enums

enum class AlignDirectionEnum {
    CENTER
}

/** The framework's components, each with its own bit in [nbcp.base.comm.config.loadedComponent]. */
enum class MyOqlComponentEnum(val value: Int) {
    /**
     * Each value must be a single bit, or isJustSet cannot match it.
     */
    HTTP_CLIENT_API(1);

    /** True when this component's bit is the highest one set: it was registered last. */
    fun isJustSet(mask: Int): Boolean = Integer.highestOneBit(mask) == this.value
}
