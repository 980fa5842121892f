/*
 * Lists the feature names a service version can offer. ClientFeature is sealed and has one
 * subclass per enum entry, each holding the version code and an optional description. A when over
 * ClientFeature can therefore cover every feature without an else branch.
 */
package app.feature

/** The features a service version can offer, by their names in the version's JSON. */
enum class SdkFeature { InAppBrowser, Viewable, Indexable, Installable, Favoritable, Homeable, Preloadable, Loggable, CrossPost }

/** A feature the service offers, at its version. */
sealed class ClientFeature(val versionCode: Int, val description: String?)

/**
 * The subclasses add nothing to ClientFeature; only the type tells which feature a value stands
 * for.
 */
class InAppBrowser(versionCode: Int, description: String?) : ClientFeature(versionCode, description)
class Viewable(versionCode: Int, description: String?) : ClientFeature(versionCode, description)
class Indexable(versionCode: Int, description: String?) : ClientFeature(versionCode, description)
class Installable(versionCode: Int, description: String?) : ClientFeature(versionCode, description)
class Favoritable(versionCode: Int, description: String?) : ClientFeature(versionCode, description)
class Homeable(versionCode: Int, description: String?) : ClientFeature(versionCode, description)
class Preloadable(versionCode: Int, description: String?) : ClientFeature(versionCode, description)
class Loggable(versionCode: Int, description: String?) : ClientFeature(versionCode, description)
class CrossPost(versionCode: Int, description: String?) : ClientFeature(versionCode, description)
