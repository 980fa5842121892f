package app.install

/** The install queue: [install.InstallerBase] under its callers' name. */
typealias Installer = install.InstallerBase
