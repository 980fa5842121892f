package analytics

/** The session an install request handler checks: [app.session.InstallSettings] under its callers' name. */
typealias Analyzer = app.session.InstallSettings
