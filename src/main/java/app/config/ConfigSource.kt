/*
 * Contract for a component that supplies the application's Settings.
 */
package app.config

import common.Source
import core.Component
import core.Settings

interface ConfigSource : Component, Source {
    fun getSettings(): Settings
}
