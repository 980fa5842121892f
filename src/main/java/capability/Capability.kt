package capability

/**
 * A capability of a session with the level it is granted at, one per session section.
 */
sealed class Capability(val level: Int) {
    /**
     * These are plain classes carrying only a level, so equality is by identity, not by level.
     */
    class Logger(level: Int) : Capability(level)
    class TaskInfo(level: Int) : Capability(level)
    class Inventory(level: Int) : Capability(level)
    class Cancel(level: Int) : Capability(level)
    class GetApplications(level: Int) : Capability(level)
    class ApplicationDetails(level: Int) : Capability(level)
    class Install(level: Int) : Capability(level)
    class PerformAction(level: Int) : Capability(level)
}

/** The authentication capability. */
class AuthCapability(level: Int) : Capability(level)
