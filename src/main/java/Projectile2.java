/**
 * A projectile kept in Screen.entities in one of two modes. Mode 0 steers toward a Player and
 * calls receiveHit on arrival; mode 1 steers toward a monster entry and sets its enabled flag.
 * Each update turns the heading at most 15 degrees toward the goal and moves. Arrival within 16 px
 * on both axes, or an age over 60, ends the shot. Trail effects chosen by power are added on each
 * update, but only non-player shots draw them, along with a sprite frame picked from the travel
 * direction.
 */
public final class Projectile2 extends Screen
{
	private int angle;
	private int velX;
	private int velY;
	/**
	 * setAngle multiplies speed by MathUtil.cos and MathUtil.sin, then shifts right 10 bits to get
	 * velX and velY.
	 */
	private short speed = 256;
	private int posX;
	private int posY;
	private int age;
	private boolean fromPlayer = false;
	private int damage;
	private int manaDamage;
	private int mode;
	private Player target;
	private ShortPairEntry monster;
	private boolean playerOwned;
	private int spriteId;
	private static int burstCount = 1;
	private int power;
	private final SyncVector trail = new SyncVector();
	private int transform = 0;
	private int frameRow = 0;
	/**
	 * Band 0 to 15 from the last move's direction, used to index frameRows and transforms.
	 */
	private int directionIndex;
	// Animation frame row per direction index
	private static byte[] frameRows = {0,1,2,1,0,1,2,1,0,1,2,1,0,1,2,1,0,1,2,1,0,1,2,1,0};
	// Sprite transform per direction index
	private static int[] transforms = {0,0,0,7,6,6,6,2,2,3,3,4,5,5,5,1};
	// Angle boundaries for sprite direction lookup
	private static int[] angleBounds = {0,15,37,52,75,105,127,142,165,195,217,232,255,285,307,322,345,370};

	private void setAngle(int a)
	{
		angle = a;
		velX = speed * MathUtil.cos(a) >> 10;
		velY = speed * MathUtil.sin(a) >> 10;
	}

	public static void spawn(int x, int y, boolean fromPlayer, short power, int spriteId, int damage, int manaDamage, Player target)
	{
		Screen.entities.addElement(new Projectile2(x, y, fromPlayer, power, spriteId, damage, manaDamage, target));
	}

	public static void spawnHoming(int x, int y, ShortPairEntry monster)
	{
		Screen.entities.addElement(new Projectile2(x, y, monster));
	}

	private Projectile2(int x, int y, boolean fromPlayer, short power, int spriteId, int damage, int manaDamage, Player target)
	{
		super();
		mode = 0;
		posX = x;
		posY = y;
		playerOwned = fromPlayer;
		this.power = power;
		this.spriteId = spriteId;
		this.damage = damage;
		this.manaDamage = manaDamage;
		this.target = target;
		if(fromPlayer)
		{
			// burstCount is shared by all shots, so a player's shots start at 90, 180, 270 in turn.
			setAngle(burstCount * 90);
			burstCount++;
			if(burstCount > 3) burstCount = 1;
			return;
		}
		// Enemy shots start at 240 when spawned right of the target, otherwise at 300.
		if(x > target.x)
			setAngle(240);
		else
			setAngle(300);
	}

	private Projectile2(int x, int y, ShortPairEntry monster)
	{
		super();
		mode = 1;
		posX = x;
		posY = y;
		this.monster = monster;
		if(x > monster.x)
			setAngle(240);
		else
			setAngle(300);
		// This overrides the heading just set: a homing shot always starts at 180, with velocity
		// recomputed directly.
		speed = 256;
		angle = 180;
		velX = speed * MathUtil.cos(angle) >> 10;
		velY = speed * MathUtil.sin(angle) >> 10;
	}

	public final void update()
	{
		// Spawn trail particles based on power level
		if(power > 100)
		{
			// Power above 100, 51 to 100, 31 to 50 and 1 to 30 picks effect kinds 2, 5, 4 and 3;
			// power 0 or less adds no trail.
			trail.addElement(new AnimatedEffect(posX, posY, 2));
		}
		else if(power > 50 && power <= 100)
		{
			trail.addElement(new AnimatedEffect(posX, posY, 5));
		}
		else if(power > 30 && power <= 50)
		{
			trail.addElement(new AnimatedEffect(posX, posY, 4));
		}
		else if(power > 0 && power <= 30)
		{
			trail.addElement(new AnimatedEffect(posX, posY, 3));
		}
		int dx, dy, ra;
		if(target != null)
		{
			dx = target.x - posX;
			// Aims at the target's vertical middle, y minus half its height.
			dy = (target.y - (target.height >> 1)) - posY;
			
			age++;
			// Steering stops once within 16 px on both axes or after 60 updates.
			if((MathUtil.abs(dx) >= 16 || MathUtil.abs(dy) >= 16) && age <= 60)
			{
				ra = MathUtil.atan2Angle(dx, dy);
				// Turns only when the goal lies within 90 degrees of the heading or more than 64
				// px away (4096 is 64 squared).
				if(Math.abs(ra - angle) < 90 || dx * dx + dy * dy > 4096)
				{
					if(Math.abs(ra - angle) < 15)
					{
						angle = ra;
					}
					else if(ra - angle >= 0 && ra - angle < 180 || ra - angle < -180)
					{
						angle = MathUtil.normalizeAngle(angle + 15);
					}
					else
					{
						angle = MathUtil.normalizeAngle(angle - 15);
					}
				}
				// Grows by 1024 per update from 256, so after eight steps it stops at 8448, the
				// first value past 8192.
				if(speed < 8192)
					speed += 1024;
				velX = speed * MathUtil.cos(angle) >> 10;
				velY = speed * MathUtil.sin(angle) >> 10;
				// Addition binds tighter than the shift, so the step is (dx + velX) >> 10, mixing
				// the remaining gap with the velocity.
				int vx = dx + velX >> 10;
				posX += vx;
				int vy = dy + velY >> 10;
				posY += vy;
				// Negating vy turns screen-down y into an upward angle for the band lookup.
				int beta = MathUtil.atan2Angle(vx, -vy);
				int band = -1;
				// Finds the angleBounds band holding beta; band 16 (345 and up) and a miss both
				// wrap to 0.
				for (int w = 0; w < angleBounds.length - 1; w++)
				{
					if (beta >= angleBounds[w] && beta <= angleBounds[w + 1])
					{
						if (w >= 16)
						{
							band = 0;
						}
						else
						{
							band = w;
						}
						break;
					}
				}
				if(band == -1)
					band = 0;
				directionIndex = band;
				frameRow = frameRows[directionIndex];
				transform = transforms[directionIndex];
			}
		}
		dx = 0;
		dy = 0;
		if(mode != 0)
		{
			if(mode == 1)
			{
				dx = monster.x - posX;
				dy = monster.y - 10 - posY;
				age++;
				// Mode 1 arrives at 10 px above monster.y; its age counts up only here.
				if((MathUtil.abs(dx) < 16 && MathUtil.abs(dy) < 16) || age > 60)
				{
					monster.enabled = true;
					Screen.entities.removeElement(this);
					return;
				}
			}
		}
		else
		{
			dx = target.x - posX;
			dy = target.y - 10 - posY;
			// While the target is in state 5 or 14, the shot also closes half the gap every
			// update.
			if(target.state == 5 || target.state == 14){
				posX += (target.x - posX) / 2;
				posY += (target.y - posY) / 2;
			}
			// In mode 0, age advances only in the steering block above.
			if((MathUtil.abs(dx) < 16 && MathUtil.abs(dy) < 16) || age > 60)
			{
				target.receiveHit(damage, manaDamage, playerOwned, spriteId);
				Screen.entities.removeElement(this);
				return;
			}
		}
		// A shot with a target was steered and moved above; this steers and moves the homing shot.
		if(target == null)
		{
			// Same turn rule as the targeted path, but applied through setAngle, so speed stays at
			// its starting value.
			if(Math.abs((ra = MathUtil.atan2Angle(dx, dy)) - angle) < 90 || dx * dx + dy * dy > 4096)
			{
				if(Math.abs(ra - angle) < 15)
				{
					angle = ra;
				}
				else if(ra - angle >= 0 && ra - angle < 180 || ra - angle < -180)
				{
					angle = MathUtil.normalizeAngle(angle + 15);
				}
				else
				{
					angle = MathUtil.normalizeAngle(angle - 15);
				}
				setAngle(angle);
			}
			int vx = dx + velX >> 10;
			posX += vx;
			int vy = dy + velY >> 10;
			posY += vy;
		}
		AnimatedEffect effect;
		// Runs backwards so removeElementAt doesn't skip entries; an effect is dropped once its
		// frame passes 3.
		for (int i = trail.size() - 1; i >= 0; i--) {
			effect = (AnimatedEffect) trail.elementAt(i);
			effect.advance();
			if(effect.frame > 3)
				trail.removeElementAt(i);
		}
	}

	public final void render(Graphics2 g)
	{
		// Skips drawing when the shot is more than 60 px outside the camera view.
		if(posX + 60 < Notifier.cameraX || posX - 60 > Notifier.cameraX + Config.screenWidth || posY + 60 < Notifier.cameraY || posY - 60 > Notifier.cameraY + Notifier.viewHeight)
			return;
		if(playerOwned)
		{
			// Only sprite ids 114, 115, 116, 139, 144 and 163 draw; in the 17- and 20-step cycles,
			// ticks 16 and up draw nothing, giving a blink.
			int tick = Config.frameCount % 7;
			if(spriteId == 114)
			{
				if(tick < 4)
				{
					Draw.drawSprite(g, 1299, posX, posY, 0, 3);
				}
				else
				{
					Draw.drawSprite(g, 1307, posX, posY, 0, 3);
				}
				return;
			}
			if(spriteId == 115)
			{
				tick = Config.frameCount % 20;
				if(tick < 4)
					Draw.drawSprite(g, 1379, posX, posY, 0, 3);
				else if(tick < 8)
					Draw.drawSprite(g, 1380, posX, posY, 0, 3);
				else if(tick < 12)
					Draw.drawSprite(g, 1379, posX, posY, 0, 3);
				else if(tick < 16)
					Draw.drawSprite(g, 1382, posX, posY, 0, 3);
				return;
			}
			if (spriteId == 116)
			{
				tick = Config.frameCount % 17;
				if(tick < 4){
					Draw.drawSprite(g, 1399, posX, posY, 0, 3);
				}else if(tick < 8){
					Draw.drawSprite(g, 1400, posX, posY, 0, 3);
				}else if(tick < 12){
					Draw.drawSprite(g, 1401, posX, posY, 0, 3);
				}else if(tick < 16){
					Draw.drawSprite(g, 1402, posX, posY, 0, 3);
				}
			}
			else if(spriteId == 139)
			{
				tick = Config.frameCount % 20;
				if(tick < 4)
					Draw.drawSprite(g, 1459, posX, posY, 0, 3);
				else if(tick < 8)
					Draw.drawSprite(g, 1380, posX, posY, 0, 3);
				else if(tick < 12)
					Draw.drawSprite(g, 1461, posX, posY, 0, 3);
				else if(tick < 16)
					Draw.drawSprite(g, 1382, posX, posY, 0, 3);
				return;
			}else if(spriteId == 144 || spriteId == 163)
			{
				tick = Config.frameCount % 20;
				if(tick < 4)
					Draw.drawSprite(g, 1459, posX, posY, 0, 3);
				else if(tick < 8)
					Draw.drawSprite(g, 1380, posX, posY, 0, 3);
				else if(tick < 12)
					Draw.drawSprite(g, 1461, posX, posY, 0, 3);
				else if(tick < 16)
					Draw.drawSprite(g, 1382, posX, posY, 0, 3);
			}
		}else{
			// Power over 100 draws a 31x23 cell at the row for frameRow; lower powers draw a fixed
			// 14 or 8 px square from the sheet's origin.
			if(power > 100){
				g.drawRegion(Notifier.spriteSheet, 0, (frameRow * 23), 31, 23, transform, posX, posY, 0);
			}else if(power > 50 && power <= 100){
				g.drawRegion(Notifier.spriteSheet, 0, 0, 14, 14, transform, posX, posY, 0);
			}else if(power > 30 && power <= 50){
				g.drawRegion(Notifier.spriteSheet, 0, 0, 8, 8, transform, posX, posY, 0);
			}else if(power > 0 && power <= 30){
				g.drawRegion(Notifier.spriteSheet, 0, 0, 8, 8, transform, posX, posY, 0);
			}
			AnimatedEffect effect;
			for (int i = 0; i < trail.size(); i++) {
				effect = (AnimatedEffect) trail.elementAt(i);
				if(effect != null)
				{
					effect.paint(g);
				}
			}
		}
	}
}
