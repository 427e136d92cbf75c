/*
 * Reads a binary sprite description from a resource, resolves its PNG images through a
 * process-wide cache, and draws animation frames built from image regions. The load method fills a
 * shared table of coordinate pairs, a set of entry groups (image slices), a per-group bounding
 * size, and a frame table whose parts point at entry groups and whose sub-items point at
 * coordinates. Callers must run load before any query or draw, since every other method indexes
 * those arrays. Frames are addressed by id; an id may alias another frame, and drawing combines
 * the frame's, part's and entry's mirror flags into one transform.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {
  private String[] imagePaths;
  /**
   * Flat list of (x, y) pairs; a pair index i is stored at [i*2] and [i*2+1], so a count of 3
   * gives 6 shorts.
   */
  private short[] points;
  /**
   * Two pair indices read from the file; getCurrentValue 1 and 2 use the first as the origin that
   * part positions are made relative to.
   */
  private short[] currentIndices = new short[2];
  /**
   * One array per entry group, five shorts per entry: flags, image index, then pair indices for
   * source position, size and draw offset.
   */
  private short[][] groups;
  private short[] groupSizes;
  /**
   * Per frame: [0][0] holds flags, id and alias id; when the alias is -1, [1] holds parts of four
   * shorts (flags, a byte value, position pair index, entry group) and [2] holds each part's
   * sub-items as triples.
   */
  private short[][][][] frames;
  private Image[] images;
  /**
   * Shared by all instances and keyed by image path, so sets naming the same PNG reuse one Image
   * until clearCache runs.
   */
  private static Hashtable imageCache = new Hashtable();

  public static void clearCache() {
    imageCache.clear();
  }

  /**
   * Fields are read in a fixed order that must match the file layout; any exception is printed and
   * leaves later fields unset.
   */
  public final void load(String name) {
    try {
      DataInputStream in = new DataInputStream(GameCanvas.openResource(getClass(), "/" + name + ".j10"));
      try {
        // Skips a 9-byte header before the image count.
        in.skip(9L);
      } catch (Exception skipException) {
        skipException.printStackTrace();
      }
      // Counts and indices read with readByte are unsigned 0 to 255.
      int imageCount = readByte(in);
      this.imagePaths = new String[imageCount];
      String imageName = null;
      for (int j = 0; j < imageCount; j++) {
        imageName = "";
        int nameLength = readByte(in);
        // Six bytes after each name length are skipped unread.
        in.skip(6L);
        // each character of the image name is stored as a 16-bit value
        for (int n = 0; n < nameLength; n++) {
          int character = readShort(in);
          imageName = imageName + (char) character;
        }
        this.imagePaths[j] = "/" + imageName + ".png";
      }
      // The file stores the pair count, doubled here because each pair takes two slots.
      this.points = new short[readShort(in) << 1];
      for (int j = 0; j < this.points.length; j++) {
        this.points[j] = readShort(in);
      }
      for (int j = 0; j < currentIndices.length; j++) {
        currentIndices[j] = readShort(in);
      }
      this.groups = new short[readShort(in)][];
      for (int j = 0; j < this.groups.length; j++) {
        // An entry count of n gives 5*n shorts, matching the five-field layout walked by
        // getEntryValue.
        this.groups[j] = new short[readByte(in) * 5];
        for (int n = 0; n < this.groups[j].length / 5; n++) {
          this.groups[j][(n * 5)] = readByte(in);
          this.groups[j][(n * 5 + 1)] = readByte(in);
          this.groups[j][(n * 5 + 2)] = readShort(in);
          this.groups[j][(n * 5 + 3)] = readShort(in);
          this.groups[j][(n * 5 + 4)] = readShort(in);
        }
      }
      // largest extent (offset + size) of the entries of each group
      this.groupSizes = new short[this.groups.length << 1];
      for (int j = 0; j < this.groups.length; j++) {
        short maxWidth = 0;
        short maxHeight = 0;
        // getEntryValue reads points, so groupSizes can only be built after points and groups are
        // both loaded.
        for (short s = 0; s < getEntryCount(j); s = (short)(s + 1)) {
          short offsetX = getEntryValue(j, s, (byte) 7);
          short offsetY = getEntryValue(j, s, (byte) 8);
          short width = getEntryValue(j, s, (byte) 5);
          short height = getEntryValue(j, s, (byte) 6);
          if (offsetX + width > maxWidth) {
            maxWidth = (short)(offsetX + width);
          }
          if (offsetY + height > maxHeight) {
            maxHeight = (short)(offsetY + height);
          }
        }
        this.groupSizes[(j << 1)] = maxWidth;
        this.groupSizes[(j << 1 | 0x1)] = maxHeight;
      }
      this.frames = new short[readShort(in)][3][][];
      for (int j = 0; j < this.frames.length; j++) {
        this.frames[j][0] = new short[1][3];
        this.frames[j][0][0][0] = readByte(in);
        this.frames[j][0][0][1] = readShort(in);
        this.frames[j][0][0][2] = readShort(in);
        int partCount = readShort(in);
        // Only frames with no alias (-1, read from bytes 0xFF 0xFF) carry parts; aliased frames
        // leave [1] and [2] null and are never indexed directly, because findFrameIndex resolves
        // them first.
        if (this.frames[j][0][0][2] == -1) {
          this.frames[j][1] = new short[partCount][4];
          this.frames[j][2] = new short[partCount][];
          for (int n = 0; n < this.frames[j][1].length; n++) {
            this.frames[j][1][n][0] = readByte(in);
            this.frames[j][1][n][1] = readByte(in);
            this.frames[j][2][n] = new short[readByte(in) * 3];
            this.frames[j][1][n][2] = readShort(in);
            this.frames[j][1][n][3] = readShort(in);
            for (int k = 0; k < this.frames[j][2][n].length / 3; k++) {
              this.frames[j][2][n][(k * 3)] = readByte(in);
              this.frames[j][2][n][(k * 3 + 1)] = readShort(in);
              this.frames[j][2][n][(k * 3 + 2)] = readShort(in);
            }
          }
        }
      }
      in.close();
      // Images are fetched last, once every path is known.
      loadImages();
    } catch (Exception loadException) {
      loadException.printStackTrace();

      System.out.println("fuck, call ZT, too");
    }
  }

  /**
   * Returns the part count of the frame reached after alias resolution, or -1 for an unknown id.
   */
  public final short getPartCount(int id) {
    int index;
    if ((index = findFrameIndex(id)) == -1) {
      return -1;
    }
    return getFrameValue(index, (byte) 4);
  }

  /**
   * Attribute 1 is the sub-item's first value, 2 and 3 a point relative to the origin, 4 and 5 a
   * raw point; -1 for an unknown id, a part out of range or a part without an entry group.
   */
  public final short getPartAttribute(int id, int part, int sub, byte attribute) {
    int index;
    if (((index = findFrameIndex(id)) == -1) || (getPartValue(index, part, (byte) 6) == -1)) {
      return -1;
    }
    switch (attribute) {
    case 1:
      return this.frames[index][2][part][(sub * 3)];
    case 2:
      return (short)(this.points[(this.frames[index][2][part][(sub * 3 + 1)] << 1)] - getCurrentValue((byte) 1));
    case 3:
      return (short)(this.points[(this.frames[index][2][part][(sub * 3 + 1)] << 1 | 0x1)] - getCurrentValue((byte) 2));
    case 4:
      return this.points[(this.frames[index][2][part][(sub * 3 + 2)] << 1)];
    case 5:
      return this.points[(this.frames[index][2][part][(sub * 3 + 2)] << 1 | 0x1)];
    }
    return -1;
  }

  /**
   * Sub-items are stored as triples, so the count is the array length divided by 3.
   */
  public final short getSubCount(int id, int part) {
    if (GameCanvas.checkStringIntegrity19()) {
      return 0;
    }
    int index;
    if (((index = findFrameIndex(id)) == -1) || (getPartValue(index, part, (byte) 6) == -1)) {
      return -1;
    }
    return (short)(this.frames[index][2][part].length / 3);
  }

  /**
   * Attributes 1 and 2 give the part position relative to the origin; 3 and 4 give its entry
   * group's width and height from groupSizes.
   */
  public final int getBound(int id, int part, byte attribute) {
    int index;
    if ((index = findFrameIndex(id)) == -1) {
      return -1;
    }
    int entryGroup = getPartValue(index, part, (byte) 6);
    switch (attribute) {
    case 1:
      return getPartValue(index, part, (byte) 4) - getCurrentValue((byte) 1);
    case 2:
      return getPartValue(index, part, (byte) 5) - getCurrentValue((byte) 2);
    // When entryGroup is -1, case 3 falls into case 4 and both end at return -1.
    case 3:
      if (entryGroup != -1) {
        return this.groupSizes[(entryGroup << 1)];
      }
    case 4:
      if (entryGroup != -1) {
        return this.groupSizes[(entryGroup << 1 | 0x1)];
      }
    }
    return -1;
  }

  /**
   * Draws every entry of the part's entry group with its top-left corner placed from x, y, the
   * part position and the origin.
   */
  public final void draw(Graphics graphics, int x, int y, int id, int part) {
    int index;
    if (((index = findFrameIndex(id)) == -1) || (getPartValue(index, part, (byte) 6) == -1)) {
      return;
    }
    // Flags come from the frame whose own id matches, not the alias target, so an alias frame can
    // mirror the frame it points to.
    short frameFlags = getFrameValue(findRawIndex(id), (byte) 1);
    short partFlags = getPartValue(index, part, (byte) 1);
    short entryGroup = getPartValue(index, part, (byte) 6);
    short originX = getCurrentValue((byte) 1);
    short originY = getCurrentValue((byte) 2);
    // Mirroring flips each entry inside this group bounding box; e.g. x=100, originX=10, partX=4,
    // offsetX=3, width=8, boundWidth=20 gives drawX 97 unmirrored and 100-6+(20-3-8)=103 mirrored.
    int boundWidth = getBound(id, part, (byte) 3);
    int boundHeight = getBound(id, part, (byte) 4);
    short entryCount = getEntryCount(entryGroup);
    for (short entry = 0; entry < entryCount; entry = (short)(entry + 1)) {
      short partX = getPartValue(index, part, (byte) 4);
      short partY = getPartValue(index, part, (byte) 5);
      short offsetX = getEntryValue(entryGroup, entry, (byte) 7);
      short offsetY = getEntryValue(entryGroup, entry, (byte) 8);
      short sourceX = getEntryValue(entryGroup, entry, (byte) 3);
      short sourceY = getEntryValue(entryGroup, entry, (byte) 4);
      short width = getEntryValue(entryGroup, entry, (byte) 5);
      short height = getEntryValue(entryGroup, entry, (byte) 6);
      short entryFlags = getEntryValue(entryGroup, entry, (byte) 1);
      Image image = this.images[getEntryValue(entryGroup, entry, (byte) 2)];
      int drawX;
      int drawY;
      // bit 0 mirrors horizontally, bit 1 mirrors vertically
      switch (frameFlags ^ partFlags) {
      case 0:
        drawX = x - (originX - partX) + offsetX;
        drawY = y - (originY - partY) + offsetY;
        break;
      case 1:
        drawX = x - (originX - partX) + (boundWidth - offsetX - width);
        drawY = y - (originY - partY) + offsetY;
        break;
      case 2:
        drawX = x - (originX - partX) + offsetX;
        drawY = y - (originY - partY) + (boundHeight - offsetY - height);
        break;
      case 3:
        drawX = x - (originX - partX) + (boundWidth - offsetX - width);
        drawY = y - (originY - partY) + (boundHeight - offsetY - height);
        break;
      default:
        drawX = 0;
        drawY = 0;
      }
      // Entry flags are folded in only for the region transform, not for the placement above.
      drawRegion(graphics, image, sourceX, sourceY, width, height, frameFlags ^ partFlags ^ entryFlags, drawX, drawY);
    }
  }

  /**
   * For each path the loop only reaches createImage once j passes the cache size without finding
   * the key, so each PNG is loaded once; a path that throws IOException leaves its slot null.
   */
  private void loadImages() {
    for (int i = 0; i < this.imagePaths.length; i++) {
      int j = 0;
      while (true) {
        if (j >= imageCache.size()) {
          try {
            Image image = Image.createImage(this.imagePaths[i]);
            imageCache.put(this.imagePaths[i], image);
          } catch (IOException ioException) {
          }
        } else if (!imageCache.containsKey(this.imagePaths[i])) {
          j++;
          continue;
        }
        break;
      }
    }
    this.images = new Image[this.imagePaths.length];
    for (int i = 0; i < this.imagePaths.length; i++) {
      for (int k = 0; k < imageCache.size(); k++) {
        if (imageCache.containsKey(this.imagePaths[i])) {
          this.images[i] = ((Image)imageCache.get(this.imagePaths[i]));
        }
      }
    }
  }

  /**
   * Attributes 1 and 2 read the first stored pair, 3 and 4 the second; any other value gives -1.
   */
  private short getCurrentValue(byte attribute) {
    switch (attribute) {
    case 1:
      return this.points[(this.currentIndices[0] << 1)];
    case 2:
      return this.points[(this.currentIndices[0] << 1 | 0x1)];
    case 3:
      return this.points[(this.currentIndices[1] << 1)];
    case 4:
      return this.points[(this.currentIndices[1] << 1 | 0x1)];
    }
    return -1;
  }

  /**
   * Returns -1 for a part outside the frame's part array, which the public methods use as their
   * range check.
   */
  private short getPartValue(int index, int part, byte attribute) {
    if ((part < 0) || (part >= this.frames[index][1].length)) {
      return -1;
    }
    switch (attribute) {
    case 1:
      return this.frames[index][1][part][0];
    case 2:
      return this.frames[index][1][part][1];
    case 4:
      return this.points[(this.frames[index][1][part][2] << 1)];
    case 5:
      return this.points[(this.frames[index][1][part][2] << 1 | 0x1)];
    case 6:
      return this.frames[index][1][part][3];
    }
    return -1;
  }

  private short getFrameValue(int index, byte attribute) {
    switch (attribute) {
    case 1:
      return this.frames[index][0][0][0];
    case 2:
      return this.frames[index][0][0][1];
    case 3:
      return this.frames[index][0][0][2];
    // Attribute 4 is the number of parts, read from the array length rather than the file.
    case 4:
      return (short)this.frames[index][1].length;
    }
    return -1;
  }

  /**
   * Attributes 3 to 8 dereference pair indices into points; 1 and 2 return the stored flags and
   * image index as they are.
   */
  private short getEntryValue(int group, int entry, byte attribute) {
    if (GameCanvas.checkStringIntegrity18()) {
      return 0;
    }
    switch (attribute) {
    case 1:
      return this.groups[group][(entry * 5)];
    case 2:
      return this.groups[group][(entry * 5 + 1)];
    case 3:
      return this.points[(this.groups[group][(entry * 5 + 2)] << 1)];
    case 4:
      return this.points[(this.groups[group][(entry * 5 + 2)] << 1 | 0x1)];
    case 5:
      return this.points[(this.groups[group][(entry * 5 + 3)] << 1)];
    case 6:
      return this.points[(this.groups[group][(entry * 5 + 3)] << 1 | 0x1)];
    case 7:
      return this.points[(this.groups[group][(entry * 5 + 4)] << 1)];
    case 8:
      return this.points[(this.groups[group][(entry * 5 + 4)] << 1 | 0x1)];
    }
    return -1;
  }

  /**
   * Returns -1 for an index outside groups, so draw loops zero times when the part has no entry
   * group.
   */
  private short getEntryCount(int group) {
    if ((group >= this.groups.length) || (group < 0)) {
      return -1;
    }
    return (short)(this.groups[group].length / 5);
  }

  private short getFrameCount() {
    return (short)this.frames.length;
  }

  // follows the alias chain until a frame that has its own parts
  private int findFrameIndex(int id) {
    int aliasId = 0;
    for (int i = 0; i < getFrameCount(); i++) {
      if (id == getFrameValue(i, (byte) 2)) {
        if ((aliasId = getFrameValue(i, (byte) 3)) == -1) {
          return i;
        }
        return findFrameIndex(aliasId);
      }
    }
    return -1;
  }

  /**
   * Matches the id only, without following aliases.
   */
  private int findRawIndex(int id) {
    for (int i = 0; i < getFrameCount(); i++) {
      if (id == getFrameValue(i, (byte) 2)) {
        return i;
      }
    }
    return -1;
  }

  private static short readByte(DataInputStream in)
    throws Exception
  {
    return (short)in.readUnsignedByte();
  }

  // reads a little-endian 16-bit value
  private static short readShort(DataInputStream in)
    throws EOFException, IOException
  {
    // Low byte first: bytes 0x34, 0x12 give 0x1234; values from 0x8000 up turn negative after the
    // cast.
    int low = in.read();
    int high = in.read();
    if ((low == -1) || (high == -1)) {
      throw new EOFException();
    }
    return (short)(low & 0xFF | high << 8 & 0xFF00);
  }

  /**
   * Flag values map to MIDP transforms: 0 none, 1 TRANS_MIRROR (horizontal), 2 TRANS_MIRROR_ROT180
   * (vertical flip), 3 TRANS_ROT180 (both); other values draw nothing.
   */
  private static void drawRegion(Graphics graphics, Image image, int sourceX, int sourceY, int width, int height, int flags, int x, int y) {
    switch (flags) {
    case 0:
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the region's top-left corner.
      graphics.drawRegion(image, sourceX, sourceY, width, height, 0, x, y, 20);
      break;
    case 1:
      graphics.drawRegion(image, sourceX, sourceY, width, height, 2, x, y, 20);
      break;
    case 2:
      graphics.drawRegion(image, sourceX, sourceY, width, height, 1, x, y, 20);

      break;
    case 3:
      graphics.drawRegion(image, sourceX, sourceY, width, height, 3, x, y, 20);
    }
  }
}
