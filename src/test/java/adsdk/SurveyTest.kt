/*
 * Checks that required-info JSON and calendar repeat rules parse into Result values. It tests
 * field values on success and Failure for bad type names, missing fields or non-JSON.
 */
package adsdk

import app.util.Result
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import survey.CalendarRepeatRule
import survey.DateRequiredInfo
import survey.NaturalNumberRequiredInfo
import survey.RequiredInfo
import survey.ValuesRequiredInfo

@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    private fun parse(json: String) = RequiredInfo.RequiredInfoParser.parse(json)

    @Test
    fun requiredInfoOfEachType() {
        // A "Date" type yields a DateRequiredInfo that keeps Title and Name.
        val date = (parse("""{"Type":"Date","Title":"Birthday","Name":"dob"}""") as Result.Success).value
        assertTrue(date is DateRequiredInfo)
        assertEquals("Birthday", date.getTitle())
        assertEquals("dob", date.getName())
        val set = (parse("""{"Type":"SingleSelectSet","Title":"Gender","Name":"g",
            "Values":[{"Label":"Female","Value":"f"},{"Label":"Male","Value":"m"}]}""") as Result.Success).value
        // Select values keep the order of the JSON array.
        assertEquals(listOf("f", "m"), (set as ValuesRequiredInfo).values.map { it.value })
        assertEquals("g", set.getName())
        // With only a max given, min becomes 0, and the message is built from both bounds.
        val number = (parse("""{"Type":"NaturalNumber","Title":"Age","Name":"age","max":120}""") as Result.Success).value
        number as NaturalNumberRequiredInfo
        assertEquals(0, number.min)
        assertEquals("Please enter a number between 0 and 120.", number.invalidAnswerMsg)
    }

    @Test
    fun badRequiredInfoIsAFailure() {
        // Type names match case-sensitively, so "date" fails.
        assertTrue(parse("""{"Type":"date","Title":"t","Name":"n"}""") is Result.Failure)
        assertTrue(parse("""{"Type":"Date","Title":"t"}""") is Result.Failure)
        // A select value without "Value" makes the whole entry fail.
        assertTrue(parse("""{"Type":"SingleSelectSet","Title":"t","Name":"n","Values":[{"Label":"x"}]}""") is Result.Failure)
        assertTrue(parse("not json") is Result.Failure)
    }

    @Test
    fun repeatRuleParsedWithTruncationAndWrapping() {
        // Numbers are cut to shorts. Interval 2.7 becomes 2 and day 3.9 becomes 3, while 40000
        // wraps to 40000 − 65536 = −25536. A non-number in monthsInYear leaves that array empty.
        val rule = (CalendarRepeatRule.PARSER.parse("""{"frequency":"weekly","interval":2.7,
            "daysInWeek":[1,3.9],"daysInMonth":[40000],"monthsInYear":[1,"x"]}""") as Result.Success).value
        assertEquals("weekly", rule.frequency)
        assertEquals(2.toShort(), rule.interval)
        assertArrayEquals(shortArrayOf(1, 3), rule.daysInWeek)
        assertArrayEquals(shortArrayOf((-25536).toShort()), rule.daysInMonth)
        assertEquals(0, rule.monthsInYear.size)
        // A rule without "expires" has a null expiry.
        assertEquals(null, rule.expires)
        // Null input and a top-level array both fail.
        assertTrue(CalendarRepeatRule.PARSER.parse(null) is Result.Failure)
        assertTrue(CalendarRepeatRule.PARSER.parse("[1]") is Result.Failure)
    }
}
