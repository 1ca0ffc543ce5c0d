/**
 * Loads a layered frame animation from cached or requested bytes, then steps and paints it. The
 * constructors call loadData, which looks up the effect's RawData in IconCache and, when there is
 * none, registers an empty entry and requests the data from the network. parseData fills regions,
 * frames, frameIndices and, in the full format, the header and layer arrays. Every paint method
 * goes through ensureLoaded, so painting keeps retrying the load until the bytes are there;
 * advanceFrame walks frameIndices according to playMode.
 */
public final class SkillEffect
{
  public short effectId = 0;
  public boolean looping = false;
  private boolean paused;
  public int pauseDuration;
  private long pauseEnd;
  public long timestamp;
  /**
   * Modes 0 and 1 loop and flag finished at the end of frameIndices, mode 2 stops by wall-clock
   * deadline, and mode 3 pauses at each wrap; only setTimeMode and the timed constructor set modes
   * 1 to 3.
   */
  private byte playMode = 0;
  public byte unitY;
  public byte unitX;
  public byte frameSize;
  public byte layer4[];
  public byte layer1[];
  public byte layer0[];
  public byte layer2[];
  public byte layer5[];
  public byte layer3[];
  public byte layer6[];
  /**
   * Position within frameIndices; currentFrame is the frames entry that this position names.
   */
  private int frameCursor;
  private byte currentFrame;
  public byte frameIndices[];
  public SyncVector frames = new SyncVector();
  /**
   * The fourth offset always ends up as a copy of the third.
   */
  private byte offsets[] = new byte[4];
  /**
   * parseData never fills slot 2; the third table read goes into slot 3.
   */
  private byte auxTables[][] = new byte[4][];
  private Draw regions[];
  private boolean fullFormat;
  public boolean loaded;
  public boolean finished;
  /**
   * The timed constructor turns a positive duration into an absolute deadline in milliseconds.
   */
  public long duration;

  public SkillEffect()
  {
  }

  /**
   * Gives mode 3 for -1, mode 1 for 0 and mode 2 otherwise; unlike the timed constructor it leaves
   * duration unchanged, so mode 2 then compares the clock against whatever duration already holds.
   */
  public void setTimeMode(long time) {
    if (time == -1L) {
      this.playMode = 3;
    } else if (time == 0L) {
      this.playMode = 1;
    } else {
      this.playMode = 2;
    }
  }

  /**
   * The elements come from String.valueOf of bytes, so each one parses back to the same byte.
   */
  private static byte[] toByteArray(SyncVector values) {
    byte[] bytes = new byte[values.size()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = Byte.parseByte((String)values.elementAt(i));
    }
    return bytes; }

   /**
    * This constructor sets no duration, so playMode stays 0.
    */
   public SkillEffect(short effectId, boolean full)
   {
	    this.effectId = effectId;
	    this.fullFormat = full;
	    loadData(null);
  }

	 public SkillEffect(short effectId, long duration, int delay, boolean loop)
	  {
	    this.effectId = effectId;
	    this.duration = duration;
	    this.pauseDuration = delay;
	    this.looping = loop;
	    loadData(null);
	    // Example: a duration of 500 becomes the current time plus 500, and mode 2 flags finished
	    // once that moment passes.
	    if (duration == -1L) {
	      this.playMode = 3;
	    } else if (duration == 0L) {
	      this.playMode = 1;
	    } else {
	      this.duration += System.currentTimeMillis();
	      this.playMode = 2;
	    }
  }

  /**
   * The rawBytes argument is replaced by the cached bytes whenever the cache entry holds data;
   * every caller here passes null.
   */
  private void loadData(byte[] rawBytes) {
    try {
      RawData rawData;
      if ((rawData = (RawData)IconCache.effectCache.get(effectId)) != null && rawData.data != null) {
        rawBytes = rawData.data;
      }
      // The empty placeholder means later calls find an entry with null data and return without
      // sending another request.
      if (rawData == null) {
        rawData = new RawData();
        IconCache.effectCache.put(effectId, rawData);
        NetworkManager.getInstance().requestEffectData(effectId);
      }
      if (rawBytes == null || rawBytes.length <= 0) {
        return;
      }
      // Exceptions are swallowed, so a failed parse just leaves loaded false and the next paint
      // call tries again.
      parseData(rawBytes);
    } catch (Exception ex) {
    }
  }

  private void parseData(byte[] rawBytes) {
      if (rawBytes == null) {
          return;
      }
      java.io.DataInputStream dis = null;
      try {
          // Clearing frames and regions first lets a repeated parse replace the earlier data
          // instead of appending to it.
          this.frames.removeAllElements();
          this.regions = null;
          dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rawBytes));
          // Read Draw array
          int regionCount = dis.readByte();
          // The count is a signed byte, so a value above 127 reads as negative, the allocation
          // throws, and the parse ends with loaded false.
          this.regions = new Draw[regionCount];
          for (int i = 0; i < regionCount; i++) {
              // Each region is five unsigned bytes passed to Draw in order; the paint methods read
              // srcX, srcY, width and height from it.
              this.regions[i] = new Draw(
                  dis.readUnsignedByte(),
                  dis.readUnsignedByte(),
                  dis.readUnsignedByte(),
                  dis.readUnsignedByte(),
                  dis.readUnsignedByte());
          }
          // Read frame parts
          short frameCount = dis.readShort();
          // Each frame becomes a VectorPair whose first list holds the layer-0 parts and whose
          // second holds the rest; the bottom paint methods draw first and the top ones draw
          // second.
          for (int k = 0; k < frameCount; k++) {
              // Each part is two shorts, then region index, kind and layer bytes. Layer 0 goes to the
              // bottom list and every other value goes to the top list.
              byte partCount = dis.readByte();
              SyncVector bottomParts = new SyncVector();
              SyncVector topParts = new SyncVector();
              for (int i1 = 0; i1 < partCount; i1++) {
                  ActionEntry actionEntry;
                  short offsetX = dis.readShort();
                  short offsetY = dis.readShort();
                  byte regionIndex = dis.readByte();
                  actionEntry = new ActionEntry(offsetX, offsetY, regionIndex);
                  actionEntry.kind = dis.readByte();
                  actionEntry.layer = dis.readByte();
                  if (actionEntry.layer == 0) {
                      bottomParts.addElement(actionEntry);
                  } else {
                      topParts.addElement(actionEntry);
                  }
              }
              this.frames.addElement(new VectorPair(bottomParts, topParts));
          }
          // Read frame indices and layer data
          short indexCount = (short) dis.readUnsignedByte();
          // The count is one unsigned byte, so there are at most 255 indices.
          this.frameIndices = new byte[indexCount];
          SyncVector[] tempLayers = new SyncVector[7];
          int layerIndex = 0;
          // Without the full format no layer lists are built, and the header fields and layer
          // arrays keep their earlier values.
          if (!this.fullFormat) {
              tempLayers = null;
          } else {
              for (int l = 0; l < tempLayers.length; l++) {
                  tempLayers[l] = new SyncVector();
              }
          }
          // Example: indices 8, -1, 0, -1, 4, 5, -1 put 4 and 5 into layer 0, since only the third
          // section onward is kept.
          for (int idx = 0; idx < indexCount; idx++) {
              // Each index is read as a short but narrowed to a byte, so only values from -128 to
              // 127 keep their value.
              this.frameIndices[idx] = (byte) dis.readShort();
              if (this.fullFormat) {
                  // Sections 2 to 8, separated by -1 markers, fill layers 0 to 6
                  if (layerIndex >= 2 && layerIndex <= 8 && this.frameIndices[idx] != -1) {
                      tempLayers[layerIndex - 2].addElement(String.valueOf(this.frameIndices[idx]));
                  }
                  // A -1 marker ends a section and is never itself added to a layer.
                  if (this.frameIndices[idx] == -1) {
                      layerIndex++;
                  }
              }
          }
          if (this.fullFormat) {
              // The header is read from fixed positions, so the full format needs at least four
              // indices; with fewer, indexing throws and parsing ends before loaded is set.
              this.frameSize = this.frameIndices[0];
              this.unitX = this.frameIndices[2];
              this.unitY = this.frameIndices[3];
              this.layer0 = toByteArray(tempLayers[0]);
              this.layer1 = toByteArray(tempLayers[1]);
              this.layer2 = toByteArray(tempLayers[2]);
              this.layer3 = toByteArray(tempLayers[3]);
              this.layer4 = toByteArray(tempLayers[4]);
              this.layer5 = toByteArray(tempLayers[5]);
              if (this.layer5 == null || this.layer5.length == 0) {
                  // An empty section 7 or 8 becomes frameSize zero bytes instead; a negative
                  // frameSize throws here and the parse fails.
                  this.layer5 = new byte[this.frameSize];
              }
              this.layer6 = toByteArray(tempLayers[6]);
              if (this.layer6 == null || this.layer6.length == 0) {
                  this.layer6 = new byte[this.frameSize];
              }
          }
          // Read auxTables
          dis.readByte(); // skip 1 byte
          // Each table is a signed length byte followed by that many bytes.
          byte aux0len = dis.readByte();
          this.auxTables[0] = new byte[aux0len];
          for (int x = 0; x < aux0len; x++) {
              this.auxTables[0][x] = dis.readByte();
          }
          byte aux1len = dis.readByte();
          this.auxTables[1] = new byte[aux1len];
          for (int y = 0; y < aux1len; y++) {
              this.auxTables[1][y] = dis.readByte();
          }
          byte aux2len = dis.readByte();
          this.auxTables[3] = new byte[aux2len];
          for (int z = 0; z < aux2len; z++) {
              this.auxTables[3][z] = dis.readByte();
          }
          // Read offsets
          this.loaded = true;
          // These computed offsets are overwritten by the reads below whenever those reads
          // succeed.
          try { this.offsets[0] = (byte) (this.auxTables[0].length - 7); } catch (Exception e) {}
          try { this.offsets[1] = (byte) (this.auxTables[1].length - 7); } catch (Exception e) {}
          try { this.offsets[2] = (byte) (this.auxTables[3].length - 7); } catch (Exception e) {}
          try { this.offsets[3] = (byte) (this.auxTables[3].length - 7); } catch (Exception e) {}
          this.offsets[0] = dis.readByte();
          this.offsets[1] = dis.readByte();
          this.offsets[2] = dis.readByte();
          this.offsets[3] = this.offsets[2];
      } catch (Exception e) {
      } finally {
          // dis is still null if an exception came before it was created, and the inner catch
          // absorbs the resulting failure.
          try { dis.close(); } catch (Exception e) {}
      }
  }

  /**
   * Returns false on the call that starts a load even when the load succeeds, so the paint call
   * skips that one draw and draws from the next call on.
   */
  private boolean ensureLoaded() {
    if (this.loaded) {
      return true;
    }
    loadData(null);
    return false;
  }

  /**
   * Draws the top list of a frame the caller chooses, ignoring currentFrame and the pause state.
   * Flip modes 2 and 6 mirror each part: the transform toggles between 0 and 2 and the x offset
   * becomes -(offsetX + width), so a part at offset 5 and width 10 moves to -15.
   */
  public final void paintTopFlipped(Graphics2 g, int x, int y, int frameIndex, int flipMode)
  {
	    if ((!ensureLoaded()) || (frameIndex >= this.frames.size()))
	      return;
	    VectorPair fbPair = (VectorPair)this.frames.elementAt(frameIndex);
	    try {
	      SyncVector vector = fbPair.second;
	      if (vector.size() == 0)
	        return;
	      IconEntry iconEntry = IconCache.getIcon(this.effectId);
	      if ((iconEntry == null) || (iconEntry.image == null))
	        return;
	      int imgWidth = iconEntry.image.getWidth();
	      int imgHeight = iconEntry.image.getHeight();
	      for (int i = 0; i < vector.size(); i++) {
	        ActionEntry actionEntry = (ActionEntry)vector.elementAt(i);
	        // Parts index regions by regionIndex, so regionIndex must be below the region count.
	        Draw draw = this.regions[actionEntry.regionIndex];
	        int drawX = actionEntry.offsetX;
	        int width = draw.width;
	        int height = draw.height;
	        short srcX = draw.srcX;
	        short srcY = draw.srcY;
	        // A source coordinate past the image edge falls back to 0, and width and height are
	        // cut to what remains: srcX 30 with width 20 on a 40-wide image draws 10 columns.
	        if (srcX > imgWidth) srcX = 0;
	        if (srcY > imgHeight) srcY = 0;
	        if (srcX + width > imgWidth) width = imgWidth - srcX;
	        if (srcY + height > imgHeight) height = imgHeight - srcY;
	        // Kind 1 selects transform 2; every other kind draws untransformed.
	        int transform = actionEntry.kind == 1 ? 2 : 0;
	        if ((flipMode == 2) || (flipMode == 6)) {
	          transform = transform == 2 ? 0 : 2;
	          drawX = -(drawX + width);
	        }
	        g.drawRegion(iconEntry.image, srcX, srcY, width, height, transform, x + drawX, y + actionEntry.offsetY, 0);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
  }

  /**
   * Same as paintTopFlipped, but draws the layer-0 list of the chosen frame.
   */
  public final void paintBottomFlipped(Graphics2 g, int x, int y, int frameIndex, int flipMode)
  {
	    if ((!ensureLoaded()) || (frameIndex >= this.frames.size()))
	      return;
	    VectorPair fbPair = (VectorPair)this.frames.elementAt(frameIndex);
	    try {
	      SyncVector vector = fbPair.first;
	      if (vector.size() == 0)
	        return;
	      IconEntry iconEntry = IconCache.getIcon(this.effectId);
	      if ((iconEntry == null) || (iconEntry.image == null))
	        return;
	      int imgWidth = iconEntry.image.getWidth();
	      int imgHeight = iconEntry.image.getHeight();
	      for (int i = 0; i < vector.size(); i++) {
	        ActionEntry actionEntry = (ActionEntry)vector.elementAt(i);
	        Draw draw = this.regions[actionEntry.regionIndex];
	        int drawX = actionEntry.offsetX;
	        int width = draw.width;
	        int height = draw.height;
	        short srcX = draw.srcX;
	        short srcY = draw.srcY;
	        if (srcX > imgWidth) srcX = 0;
	        if (srcY > imgHeight) srcY = 0;
	        if (srcX + width > imgWidth) width = imgWidth - srcX;
	        if (srcY + height > imgHeight) height = imgHeight - srcY;
	        int transform = actionEntry.kind == 1 ? 2 : 0;
	        if ((flipMode == 2) || (flipMode == 6)) {
	          transform = transform == 2 ? 0 : 2;
	          drawX = -(drawX + width);
	        }
	        g.drawRegion(iconEntry.image, srcX, srcY, width, height, transform, x + drawX, y + actionEntry.offsetY, 0);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
  }

  /**
   * Draws the layer-0 parts of currentFrame at (x, y) without mirroring, using the same edge
   * clamping as the flipped variants.
   */
  public final void paintBottom(Graphics2 g, int x, int y) {
	    try {
	      if (!ensureLoaded()) {
	        return;
	      }
	      // Nothing is drawn while paused, so a mode-3 pause hides the effect until it resumes.
	      if (this.paused) {
	        return;
	      }
	      if (this.currentFrame >= this.frames.size()) {
	        return;
	      }
	      VectorPair fbPair = (VectorPair)this.frames.elementAt(this.currentFrame);
	      SyncVector vector = fbPair.first;
	      if (vector.size() == 0) {
	        return;
	      }
	      IconEntry iconEntry = IconCache.getIcon(this.effectId);
	      if ((iconEntry == null) || (iconEntry.image == null))
	        return;
	      int imgWidth = iconEntry.image.getWidth();
	      int imgHeight = iconEntry.image.getHeight();
	      for (int i = 0; i < vector.size(); i++) {
	        ActionEntry actionEntry = (ActionEntry)vector.elementAt(i);
	        Draw draw = this.regions[actionEntry.regionIndex];
	        int drawX = actionEntry.offsetX;
	        int width = draw.width;
	        int height = draw.height;
	        short srcX = draw.srcX;
	        short srcY = draw.srcY;
	        if (srcX > imgWidth) srcX = 0;
	        if (srcY > imgHeight) srcY = 0;
	        if (srcX + width > imgWidth) width = imgWidth - srcX;
	        if (srcY + height > imgHeight) height = imgHeight - srcY;
	        g.drawRegion(iconEntry.image, srcX, srcY, width, height, actionEntry.kind == 1 ? 2 : 0, x + drawX, y + actionEntry.offsetY, 0);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	      System.err.println("Err DataSkillEff  paintBottomEff:" + this.effectId);
	    }
  }

  /**
   * Counterpart of paintBottom that draws the second list of currentFrame.
   */
  public final void paintTop(Graphics2 g, int x, int y) {
	    try {
	      if (!ensureLoaded()) {
	        return;
	      }
	      if (this.paused) {
	        return;
	      }
	      if (this.currentFrame >= this.frames.size()) {
	        return;
	      }
	      VectorPair fbPair = (VectorPair)this.frames.elementAt(this.currentFrame);
	      SyncVector vector = fbPair.second;
	      if (vector.size() == 0) {
	        return;
	      }
	      IconEntry iconEntry = IconCache.getIcon(this.effectId);
	      if ((iconEntry == null) || (iconEntry.image == null)) {
	        return;
	      }
	      int imgWidth = iconEntry.image.getWidth();
	      int imgHeight = iconEntry.image.getHeight();
	      for (int k = 0; k < vector.size(); k++) {
	        ActionEntry actionEntry = (ActionEntry)vector.elementAt(k);
	        Draw draw = this.regions[actionEntry.regionIndex];
	        int drawX = actionEntry.offsetX;
	        int width = draw.width;
	        int height = draw.height;
	        short srcX = draw.srcX;
	        short srcY = draw.srcY;
	        if (srcX > imgWidth) srcX = 0;
	        if (srcY > imgHeight) srcY = 0;
	        if (srcX + width > imgWidth) width = imgWidth - srcX;
	        if (srcY + height > imgHeight) height = imgHeight - srcY;
	        g.drawRegion(iconEntry.image, srcX, srcY, width, height, actionEntry.kind == 1 ? 2 : 0, x + drawX, y + actionEntry.offsetY, 0);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	      System.err.println("Err DataSkillEff  paintBottomEff:" + this.effectId);
	    }
  }

  /**
   * A pause only takes effect when pauseDuration is positive and then lasts pauseDuration
   * milliseconds; otherwise the effect never pauses, so mode 3 simply loops.
   */
  private void setPaused(boolean pause) {
    if (this.pauseDuration > 0) {
      this.paused = pause;
      if (this.paused)
        this.pauseEnd = (System.currentTimeMillis() + this.pauseDuration);
    }
    else {
      this.paused = false;
    }
  }

  /**
   * Moves frameCursor forward one step and sets currentFrame from frameIndices; finished is set
   * here but never cleared.
   */
  public final void advanceFrame() {
	    try {
	      // An unparsed effect has no frames, so stepping does nothing until loading succeeds.
	      if (this.frames.size() <= 0)
	        return;
	      if (!this.paused) {
	        switch (this.playMode) {
	        // Modes 0 and 1 behave the same: they wrap to the start and flag finished on the wrap.
	        case 0:
	          this.frameCursor = this.frameCursor + 1;
	          if (this.frameCursor >= this.frameIndices.length) {
	            this.finished = true;
	            this.frameCursor = 0;
	          }
	          this.currentFrame = this.frameIndices[this.frameCursor];
	          return;
	        case 1:
	          this.frameCursor = this.frameCursor + 1;
	          if (this.frameCursor >= this.frameIndices.length) {
	            this.frameCursor = 0;
	            this.finished = true;
	          }
	          this.currentFrame = this.frameIndices[this.frameCursor];
	          return;
	        case 2:
	          this.frameCursor = this.frameCursor + 1;
	          // Mode 2 keeps looping and flags finished once the deadline has passed, whatever the
	          // cursor position.
	          if (this.duration - System.currentTimeMillis() < 0L) {
	            this.finished = true;
	          }
	          if (this.frameCursor >= this.frameIndices.length) {
	            this.frameCursor = 0;
	          }
	          this.currentFrame = this.frameIndices[this.frameCursor];
	          return;
	        // Mode 3 restarts at the first index and starts a pause each time it wraps.
	        case 3:
	          this.frameCursor = this.frameCursor + 1;
	          if (this.frameCursor >= this.frameIndices.length) {
	            this.frameCursor = 0;
	            setPaused(true);
	          }
	          this.currentFrame = this.frameIndices[this.frameCursor];
	          return;
	        default:
	          return;
	        }
	      }
	      else if (this.pauseEnd - System.currentTimeMillis() >= 0L)
	      {
	        return;
	      }
	      // Reached only when paused and pauseEnd has passed; this call only lifts the pause, so
	      // the frame moves on the next call.
	      setPaused(false);
	    }
	    catch (Exception e) {
	    }
  }
}
