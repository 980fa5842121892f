package survey

/**
 * The title and name every required-info item carries.
 */
class RequiredInfoHeader(private val title: String, private val name: String) : RequiredInfo {
    /**
     * The wrappers below forward getTitle and getName to the RequiredInfo they wrap, such as this
     * header.
     */
    override fun getTitle(): String = title
    override fun getName(): String = name
}

/**
 * Asks the user for a date.
 */
class DateRequiredInfo(val requiredInfo: RequiredInfo) : RequiredInfo by requiredInfo

/**
 * Asks the user for a whole number between [min] and [max].
 */
class NaturalNumberRequiredInfo(
    val requiredInfo: RequiredInfo,
    val hint: String,
    val min: Int,
    val max: Int,
    val invalidAnswerMsg: String
) : RequiredInfo by requiredInfo
