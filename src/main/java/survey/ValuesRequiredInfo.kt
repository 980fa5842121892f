/*
 * Adds a list of labeled options to another RequiredInfo and delegates title and name to it.
 */
package survey

class ValuesRequiredInfo(val requiredInfo: RequiredInfo, val values: List<LabeledValue>) :
    RequiredInfo {

    override fun getTitle(): String {
        return requiredInfo.getTitle()
    }

    override fun getName(): String {
        return requiredInfo.getName()
    }

}
