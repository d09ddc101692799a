package ru.elmelix.tds.core

fun lookupCodeKind(raw: String): LookupCodeKind {
    // Trimmed and uppercased first, so lowercase prefixes match too; anything unmatched is
    // PRODUCT.
    val code = raw.trim().uppercase()
    return when {
        code.startsWith("CELL-") || Regex("""^[A-ZА-ЯЁ]-\d+-\d+-\d+$""").matches(code) -> LookupCodeKind.CELL
        code.startsWith("STR-") -> LookupCodeKind.BOX
        else -> LookupCodeKind.PRODUCT
    }
}
