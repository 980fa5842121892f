/*
 * Built through Builder. Each named method creates a fresh section, runs its block on it and
 * stores it under a fixed key. build then copies the map into the config.
 */
package config

import android.content.Context
import app.session.InstallSettings
import ignite.IgniteServiceApi

/**
 * A session's configuration: for each section the mode and level it runs at and the service
 * callback it uses.
 */
class SessionConfig(val sections: Map<String, Section>) {

    /**
     * mode and level start at 0 and callback at null until a block sets them.
     */
    open class Section {
        var mode = 0
        var level = 0
        var callback: IgniteServiceApi? = null
    }

    class AuthSection : Section() {
        var context: Context? = null
        var settings: InstallSettings.Settings? = null
        var userId: String? = null
        var authToken: String? = null
    }

    class Builder {
        /**
         * linkedMapOf keeps the order in which sections were first added. Calling the same method
         * twice replaces that key's section but keeps its first position.
         */
        private val sections = linkedMapOf<String, Section>()

        private fun <S : Section> section(name: String, section: S, block: S.() -> Unit) {
            sections[name] = section.apply(block)
        }

        fun logger(block: Section.() -> Unit) = section("logger", Section(), block)
        /**
         * Only auth gets an AuthSection, so only its block can set the context, settings, user id
         * and token.
         */
        fun auth(block: AuthSection.() -> Unit) = section("auth", AuthSection(), block)
        fun taskInfo(block: Section.() -> Unit) = section("taskInfo", Section(), block)
        fun inventory(block: Section.() -> Unit) = section("inventory", Section(), block)
        fun cancel(block: Section.() -> Unit) = section("cancel", Section(), block)
        fun getApplications(block: Section.() -> Unit) = section("getApplications", Section(), block)
        fun applicationDetails(block: Section.() -> Unit) = section("applicationDetails", Section(), block)
        fun install(block: Section.() -> Unit) = section("install", Section(), block)
        fun performAction(block: Section.() -> Unit) = section("performAction", Section(), block)

        /**
         * toMap copies the map, so sections added to the builder afterwards do not change a config
         * already built.
         */
        fun build() = SessionConfig(sections.toMap())
    }
}
