/*
 * Holds one anonymous Key subclass instance typed for BlockingIssue.
 */
package app.alerts

import keys.Keys.Key

val typeToken: Key<BlockingIssue> = object : Key<BlockingIssue>() {}
