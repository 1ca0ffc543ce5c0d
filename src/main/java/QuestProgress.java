/**
 * The local player's place in the current main quest: the step being done and the step list.
 */
public final class QuestProgress {
    /**
     * stepIndex is not checked against steps here.
     */
    public int stepIndex;
    public String[] steps;
}
