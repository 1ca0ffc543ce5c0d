/**
 * Short-lived sprite effect kept in Screen.effects; each kind removes itself from that list when
 * it finishes.
 */
public final class Effect2
{
	// Effect types: 1=homing/float, 2=rising rain
	private int posX;
	private int posY;
	private int originX;
	private int originY;
	private int phase;
	private int timer;
	private int kind;
	private Player target;
	/**
	 * xs, ys and dirs hold the five particles that only kind 2 uses.
	 */
	private int[] xs;
	private int[] ys;
	private int[] dirs;

	public Effect2(int x, int y, Player p)
	{
		posX = x;
		posY = y;
		originX = posX;
		// The rise target is a random distance of 20 px or more above the spawn point.
		originY = posY - (MathUtil.randomInt(40) + 20);
		phase = 1;
		kind = 1;
		target = p;
	}

	public Effect2(int x, int y)
	{
		phase = 1;
		kind = 2;
		originX = x;
		originY = y;
		xs = new int[5];
		ys = new int[5];
		dirs = new int[5];
		timer = 300;
		for(int i = 0; i < xs.length; i++)
		{
			xs[i] = MathUtil.randomRange(x - 20, x + 20);
			ys[i] = y - 10;
			// Even-indexed particles start drifting right and odd ones left.
			dirs[i] = (i % 2 == 0) ? 1 : -1;
		}
	}

	public final void update()
	{
		if(kind == 1)
		{
			if(target == null)
			{
				Screen.effects.removeElement(this);
				return;
			}
			if(phase == 1)
			{
				if(posY > originY)
				{
					posY -= 2;
					// frameCount % 3 is 0, 1 or 2, so x shifts by +1, 0 or -1 and the effect
					// wobbles as it rises.
					posX += 1 - (Config.frameCount % 3);
				}
				else
				{
					phase = 2;
				}
				// Reset on every rising frame, so the 100-update homing countdown effectively
				// starts when phase 2 begins.
				timer = 100;
				return;
			}
			timer--;
			// Only when far off on both axes does it close a tenth of the gap per update;
			// otherwise a quarter, so a 40 px gap shrinks by 10.
			if(MathUtil.abs(target.x - posX) >= 50 && MathUtil.abs(target.y - posY) >= 50)
			{
				posX += (target.x - posX) / 10;
				posY += (target.y - posY) / 10;
			}
			else
			{
				posX += (target.x - posX) / 4;
				posY += (target.y - posY) / 4;
			}
			// Once the countdown passes zero the effect snaps to the target's middle and stays 5
			// more updates before removal.
			if(timer < 0)
			{
				posX = target.x;
				posY = target.y - target.height / 2;
				if(timer < -5)
					Screen.effects.removeElement(this);
			}
			else if(MathUtil.abs(target.x - posX) < 10 && MathUtil.abs(target.y - posY) < 10)
			{
				Screen.effects.removeElement(this);
			}
		}
		else if(kind == 2)
		{
			for(int i = 0; i < xs.length; i++)
			{
				// Each particle rises frameCount % 5 px per update, 0 to 4.
				ys[i] -= Config.frameCount % 5;
				if(dirs[i] == -1) xs[i]--; else xs[i]++;
				// Particles bounce between originX - 20 and originX + 20.
				if(xs[i] <= originX - 20 || xs[i] >= originX + 20) dirs[i] = -dirs[i];
				// The whole effect is removed as soon as any one particle passes the top (y < 0).
				if(ys[i] < 0)
				{
					Screen.effects.removeElement(this);
					return;
				}
			}
		}
	}

	public final void render(Graphics2 g)
	{
		if(kind == 1)
		{
			// Remainders 3 and 4 draw one sprite and 0 to 2 the other, a 2:3 flicker over five
			// frames.
			if(Config.frameCount % 5 > 2)
				Draw.drawSprite(g, 1433, posX, posY, 0, 3);
			else
				Draw.drawSprite(g, 1434, posX, posY, 0, 3);
		}
		else
		{
			for(int i = 0; i < xs.length; i++)
			{
				if(Config.frameCount % 5 > 2)
					Draw.drawSprite(g, 1433, xs[i], ys[i], 0, 3);
				else
					Draw.drawSprite(g, 1434, xs[i], ys[i], 0, 3);
			}
		}
	}
}
