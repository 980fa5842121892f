package text

/**
 * Returns [string] with its first letter in lower case when [toLowerCase] is true, else in upper
 * case; "" stays "".
 */
fun changeFirstLetterCase(string: String, toLowerCase: Boolean): String {
    if (string.isEmpty()) return string
    val first = if (toLowerCase) string[0].lowercaseChar() else string[0].uppercaseChar()
    // substring(1) of a one-letter string is "", so "a" becomes "A".
    return first + string.substring(1)
}
