/**
 * Draws a short-lived branching line effect between a head position and a set of points. spawn
 * drops points far from the head, builds the branches with layout, and registers the effect in
 * Screen.entities. In each branch a node's level is the index of its parent node in that same
 * branch, and render draws a line from each node to that parent. update rebuilds the branches on
 * odd frames, and an animated ripple moves its head along the points. After a few rebuilds the
 * ripple removes itself.
 */
public final class Ripple extends Screen
{
	/**
	 * 水波颜色
	 */
	private int[] colors = new int[] {
		0xFCFCFD, 0xAAB7FC
	};

	/**
	 * 水波点节点集合
	 */
	private SyncVector points = new SyncVector();

	/**
	 * 水波流动集合.
	 */
	private SyncVector[] branches;

	/**
	 * Time of the last head advance, kept in units of 10 ms. The > 30 test in update therefore
	 * means more than 300 ms.
	 */
	private long last = 0L;

	private boolean animating = false;

	private boolean add_tail = true;

	/**
	 * Counts rebuilds done by update. Once it exceeds 3, the ripple leaves Screen.entities.
	 */
	private int rebuilds = 0;

	/**
	 * Cycles from 0 to 11, advancing once per frame in render.
	 */
	private int tag = 0;

	private int segmentCount = 0;

	/**
	 * Number of segments an animated ripple may draw this frame. It grows by 7 per frame.
	 */
	private int segmentLimit = 7;

	private int lastFrame = -1;

	private Position head;

	/**
	 * Edits the caller's vector in place. With the head at (200,200), a point at x 310 is dropped
	 * because |dx| is 110, and a point at y 260 is dropped because |dy| is 60. Null entries stay.
	 */
	public static void spawn(final SyncVector points, final Position head, final boolean animating, final int targetColor)
	{
		Ripple out;

		(out = new Ripple()).colors[1] = targetColor;

		for(int i = 0; i < points.size(); i++)

			if((points.elementAt(i) != null)
					&& (MathUtil.abs(((Position)points.elementAt(i)).x - head.x) >= 100
							|| MathUtil.abs(((Position)points.elementAt(i)).y - head.y) >= 50))
			{
				points.removeElementAt(i);

				// Steps back so the element shifted into slot i is not skipped.
				i--;
			}

		out.layout(points, head, animating);

		Screen.entities.addElement(out);
	}

	private void layout(final SyncVector points, final Position head, final boolean animating)
	{
		// With no points, head stays null and the branches are not built. render then draws
		// nothing and update hands the ripple to Screen.effects.
		if(points.size() == 0) return;

		int x, y, k;

		Position position;

		this.animating = animating;

		// a still ripple is laid out over the points sorted by x
		if(!this.animating)

			for(int i = 0, j = 0; i < points.size() - 1; i++)
			{
				position = (Position) points.elementAt(j);

				for(int k2 = j + 1; k2 < points.size(); k2++)
				{
					final Position position1 = (Position) points.elementAt(k2);

					if(position.x > position1.x)
					{
						points.setElementAt(position, k2);

						points.setElementAt(position1, j);

						position = position1;
					}
				}

				j++;
			}

		this.points = points;

		this.head = head;

		// Builds one branch per point. Only branch 0 starts with the head, whose level -1 marks a
		// root with no parent.
		branches = new SyncVector[points.size()];

		for(int i = 0; i < branches.length; i++)
		{
			branches[i] = new SyncVector();
		}

		int nCursor = -1;

		head.level = -1;

		branches[0].addElement(head);

		for(int count = 0; count < points.size(); )
		{
			x = head.x;

			y = head.y;

			// an animated ripple starts each branch at the previous point
			if(this.animating && nCursor != -1)
			{
				position = (Position)points.elementAt(nCursor);

				x = position.x;

				y = position.y;
			}

			if(!this.animating)
			{
				// pick a random point that has no branch yet
				int sel = 0;

				for(int j = 0; j < points.size(); j++)

					if(((Position)points.elementAt(j)).slot == -1)

						sel++;

				nCursor = -1;

				if(sel != 0)
				{
					sel = MathUtil.randomInt(sel);

					for(int j = 0, cursor = 0; j < points.size(); j++)

						if(((Position)points.elementAt(j)).slot == -1)
						{
							if(sel == cursor)
							{
								nCursor = j;

								position = (Position) points.elementAt(nCursor);

								position.slot = 0;

								break;
							}

							cursor++;
						}
				}
			}
			else nCursor++;

			// In an empty branch this is -1, so the first chain node is a root. Each following
			// node links to the one before it.
			int level = branches[nCursor].size() - 1;

			position = (Position)points.elementAt(nCursor);

			// y is negated because screen y grows downward. cos and sin are scaled by 1024, hence
			// the >>10; e.g. offset 20 at step 3 with cos 1024 gives stepX = 60.
			final int dir = MathUtil.atan2Angle(position.x - x, -(position.y - y));

			// Step length is between 10 and 24. At j = 0 the angle is 0 and the step is zero, so
			// every chain begins exactly at its start point.
			final int offset = 10 + MathUtil.randomInt(15);

			for(int j = 0; ; j++)
			{
				k = j != 0 ? (dir - 5) + MathUtil.randomInt(10) : 0;

				k = MathUtil.normalizeAngle(k);

				final int stepX = ((offset * j) * MathUtil.cos(k)) >> 10;

				final int stepY = (-(offset * j) * MathUtil.sin(k)) >> 10;

				Position wave = new Position(x + stepX, y + stepY, level++);

				branches[nCursor].addElement(wave);

				// The chain stops within 20 of its target. For a target 100 away with offset 20, j
				// = 4 reaches about 80 and ends the chain.
				if(MathUtil.distance(x, y, x + stepX, y + stepY) >= MathUtil.distance(x, y, position.x, position.y) - 20)
				{
					count++;

					break;
				}
			}
		}

		for(int i = 0; i < branches.length; i++)
		{
			final int size = branches[i].size();

			position = (Position)points.elementAt(i);

			// The final node added below links to the chain's last node. Resetting slot to -1
			// frees the point for the next layout.
			position.level = (byte)(branches[i].size() - 1);

			position.slot = -1;

			final Position wave = new Position(position.x, position.y, position.level);

			// A slot of -1 marks these end nodes for the second-colour line in render.
			wave.slot = -1;

			branches[i].addElement(wave);

			for(int j = 1; j < size; j++)
			{
				final Position node = (Position)branches[i].elementAt(j);

				for(int m = 0, random = MathUtil.randomInt(2); m < random; m++)
				{
					k = 180 + MathUtil.randomInt(180);

					final int offset = 5 + MathUtil.randomInt(10);

					final int offsetX = (offset * MathUtil.cos(MathUtil.normalizeAngle(k))) >> 10;

					final int offsetY = -(offset * MathUtil.sin(MathUtil.normalizeAngle(k))) >> 10;

					// The spur's level j links it to chain node j. Its slot of 0 means it gets
					// only the first colour.
					Position ripple = new Position(node.x + offsetX, node.y + offsetY, j);

					ripple.slot = 0;

					branches[i].addElement(ripple);
				}

			}

		}

	}

	/**
	 *  Rebuilds the ripple on odd frames and removes it after a few rebuilds.
	 */
	public final void update()
	{
		// head is null only when layout found no points.
		if(head == null)
		{
			Screen.effects.addElement(this);

			return;
		}

		try
		{
			if(Config.frameCount % 2 != 1) return;

			// Resets every point so the random selection in layout sees them all as unassigned.
			head.level = -1;

			head.slot = -1;

			for(int i = 0; i < points.size(); i++)
			{
				((Position)points.elementAt(i)).slot = -1;

				((Position)points.elementAt(i)).level = -1;
			}

			if(animating && add_tail)
			{
				// Moves the head to the oldest point at most once every 300 ms, and stops when one
				// point is left.
				if(points.size() > 1 && System.currentTimeMillis() / 10l - last > 30)
				{
					last = System.currentTimeMillis() / 10l;

					head = (Position)points.elementAt(0);

					points.removeElementAt(0);

				}
			}

			layout(points, head, animating);

			// Taking rebuilds from 0, the ripple is removed on its fifth rebuild, once rebuilds
			// reaches 4.
			if(rebuilds > 3)
			{
				segmentLimit = 7;

				Screen.entities.removeElement(this);
			}

			rebuilds++;

		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 渲染.
	 */
	public final void render(final Graphics2 graphics)
	{
		// lastFrame makes tag, segmentLimit and point frames advance once per frame even if render
		// runs more than once.
		boolean canAnim = (lastFrame != Config.frameCount);

		if(canAnim) lastFrame = Config.frameCount;

		segmentCount = 0;

		if(canAnim)
		{
			tag++;

			if(tag >= 12) tag = 0;
		}

		if(branches == null) return;

		for(int k = 0, j = 0; k < branches.length; k++, j = 0)
		{
			for(; j < branches[k].size(); j++)
			{
				// A level of -1 or an out-of-range level yields no parent, so roots draw no line.
				final Position position1 = (Position)branches[k].elementAt(j), position = position1.level >= 0 && position1.level < branches[k].size() ? (Position) branches[k].elementAt(position1.level): null;

				if(position == null) continue;

				if(Config.isOnScreen(position1.x, position1.y) && Config.isOnScreen(position.x, position.y))
				{

					graphics.setColor(colors[0]);
					graphics.drawLine(position1.x, position1.y, position.x, position.y);

					// End nodes get a second line offset to the left; animated ones also get one
					// to the right, which makes the line thicker.
					if(position1.slot == -1)
					{
						graphics.setColor(colors[1]);
						graphics.drawLine(position1.x - 1, position1.y, position.x - 1, position.y);

						if(animating && add_tail)
							graphics.drawLine(position1.x + 1, position1.y, position.x + 1, position.y);

					}
				}

				if(!animating || !add_tail)

					continue;

				// an animated ripple draws a growing number of segments
				if((++segmentCount) < segmentLimit)

					continue;

				if(canAnim)

					segmentLimit = segmentLimit + 7;

				return;

			}

			// Each point's frame cycles from 0 to 11 after its branch is drawn. An early return
			// skips the points of later branches.
			if(canAnim)
			{
				final Position point = (Position)points.elementAt(k);

				point.frame++;

				if(point.frame >= 12) point.frame = 0;
			}
		}

	}

}
