/**
 * A quest-chain driver run step by step like AutoQuestTask2, for a character class (jobType).
 * AutoPlayer lets it buff even without Player.autoBuff.
 */
abstract class FighterClass extends AutoQuestTask2 {
	protected final int jobType;

	FighterClass(int jobType) {
		this.jobType = jobType;
	}
}
