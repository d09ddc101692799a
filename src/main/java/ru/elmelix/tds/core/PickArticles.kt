package ru.elmelix.tds.core

/**
 * Чистое правило показа идентичности строки в карте сборки. Артикул продавца — главная видимая
 * идентичность, артикул маркетплейса показывается отдельно, если он отличается от показанного.
 * Размер/цвет — не идентичность, а дополнение к ней.
 */
internal object PickArticles {

    enum class Kind { SELLER, MARKETPLACE }

    data class Row(val kind: Kind, val value: String)

    /**
     * Строки артикулов в порядке показа: артикул продавца, затем — если он задан и не совпадает
     * с уже показанным артикулом [shownArticle] — артикул маркетплейса.
     */
    fun rows(sellerArticle: String, marketplaceArticle: String, shownArticle: String = ""): List<Row> {
        val seller = sellerArticle.trim()
        val marketplace = marketplaceArticle.trim()
        val shown = shownArticle.trim()
        return buildList {
            if (seller.isNotEmpty()) add(Row(Kind.SELLER, seller))
            // Пустой MP-артикул и совпадающий с показанным (без учёта регистра) не показываем.
            if (marketplace.isNotEmpty() && !marketplace.equals(shown, ignoreCase = true)) {
                add(Row(Kind.MARKETPLACE, marketplace))
            }
        }
    }

    /** Текст идентичности: `артикул · размер · цвет`, пустые части опускаются. */
    fun identity(article: String, size: String, color: String): Identity {
        val articleText = article.trim()
        val attributes = listOf(size, color)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .joinToString(" · ")
        // Examples: ("A1", " ", "red") gives "A1 · red", ("", "M", "red") gives "M · red", and all
        // blank gives "".
        val text = when {
            articleText.isEmpty() -> attributes
            attributes.isEmpty() -> articleText
            else -> "$articleText · $attributes"
        }
        // hasNumber depends only on the article, so "M · red" has hasNumber = false.
        return Identity(text, hasNumber = articleText.isNotEmpty())
    }

    data class Identity(
        val text: String,
        val hasNumber: Boolean,
    )
}
