/**
 * A task that follows the party; BeastHuntTask takes the group-follow path when one is queued
 * under it. None is created in this build.
 */
abstract class FollowTask extends AutoPlayer {
}
