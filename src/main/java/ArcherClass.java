/**
 * A task that walks straight to its point instead of approaching the monster nearest it. None is
 * created in this build.
 */
abstract class ArcherClass extends AutoPlayer {
}
