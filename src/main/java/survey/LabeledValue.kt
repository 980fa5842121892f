/*
 * Holds one option's label and value, read from the "Label" and "Value" keys.
 */
package survey

class LabeledValue(val label: String, val value: String)
