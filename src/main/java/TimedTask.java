/**
 * A task started for a limited time; an NVHN run queued over one ends after an hour. None is
 * created in this build.
 */
abstract class TimedTask extends AutoPlayer {
}
