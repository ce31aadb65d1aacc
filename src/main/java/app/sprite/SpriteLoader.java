package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Parses a sprite resource into short tables. Each part and frame row starts with its own length
 * and counts, followed by the packed entries that the accessors index into.
 */
public final class SpriteLoader {

    private short[][] frameTable;
    private int frameCount;
    private short[][] partTable;
    private int partCount;
    private short[][] boxTable;
    private int boxCount;

    public SpriteLoader(MediaResource resource) {
        load(resource);
    }

/// <summary>
/// Loads the sprite data from the specified resource; errors are logged.
/// </summary>
/// <param name="resource">The resource.</param>
    void load(MediaResource resource) {
        // Any failure is only logged. Fields assigned before the failure keep their new values,
        // and the rest keep their earlier ones, which are null or 0 on a first load.
        try
        {
        	DataInputStream reader = null;
            try {
            	// DataInputStream reads big-endian, so the resource must store every int most
            	// significant byte first.
            	reader = new DataInputStream(new ByteArrayInputStream(resource.getData()));
                if (reader.readInt() != 1397772888) //SpriteX identifier
                    throw new Exception("invalid SpriteX format\n");
                if (reader.readByte() != 33) //version identifier
                    throw new Exception("version no matching\n");
                if (reader.readByte() != 1) //byte sequence identifier
                    throw new Exception("byte sequence error\n"); 
                
                //reading the sprite boxes
                boxCount = reader.readInt();
                // A negative count throws here and leaves boxCount set to that negative value.
                boxTable = new short[boxCount][4];
                for (int i = 0; i < boxCount; i++)
                {
                    // Every value is read as an int but kept as a short, so anything outside
                    // -32768..32767 wraps.
                    boxTable[i][0] = (short)reader.readInt();
                    boxTable[i][1] = (short)reader.readInt();
                    boxTable[i][2] = (short)reader.readInt();
                    boxTable[i][3] = (short)reader.readInt();
                }

                //reading the sprite parts
                partCount = reader.readInt();
                partTable = new short[partCount][];
                for (int i = 0; i < partCount; i++)
                {
                    int j;
                    int size1 = reader.readInt();
                    int size2 = reader.readInt();
                    int size3 = reader.readInt();
                    // Row layout: 8 header shorts, size1 quads, size2 quads, then size3 pairs. For
                    // example, sizes 2, 1 and 3 give 8+8+4+6 = 26.
                    int count = 8 + size1 * 4 + size2 * 4 + size3 * 2;
                    partTable[i] = new short[count];
                    partTable[i][0] = (short)count;
                    partTable[i][1] = (short)size1;
                    partTable[i][2] = (short)size2;
                    partTable[i][3] = (short)size3;
                    partTable[i][4] = (short)reader.readInt();
                    partTable[i][5] = (short)reader.readInt();
                    partTable[i][6] = (short)reader.readInt();
                    partTable[i][7] = (short)reader.readInt();
                    // Reused from here on as the write cursor, starting just past the header.
                    count = 8;
                    for (j = 0; j < size1; j++)
                    {
                        partTable[i][0 + count] = (short)reader.readInt();
                        partTable[i][1 + count] = (short)reader.readInt();
                        partTable[i][2 + count] = (short)reader.readInt();
                        partTable[i][3 + count] = (short)reader.readInt();
                        count += 4;
                    }
                    for (j = 0; j < size2; j++)
                    {
                        partTable[i][0 + count] = (short)reader.readInt();
                        partTable[i][1 + count] = (short)reader.readInt();
                        partTable[i][2 + count] = (short)reader.readInt();
                        partTable[i][3 + count] = (short)reader.readInt();
                        count += 4;
                    }
                    for (j = 0; j < size3; j++)
                    {
                        partTable[i][0 + count] = (short)reader.readInt();
                        partTable[i][1 + count] = (short)reader.readInt();
                        count += 2;
                    }
                }

                //reading the sprite frames
                frameCount = reader.readInt();
                frameTable = new short[frameCount][];
                for (int i = 0; i < frameCount; i++)
                {
                    int j;
                    // Row layout: length, entry count, flag and one more value, then the entries.
                    // With flag 1 each entry takes two shorts, so size 3 gives 4+6 = 10.
                    int size = reader.readInt();
                    byte bitFlag = reader.readByte();
                    int count;
                    if (bitFlag == 1)
                        count = 4 + size * 2;
                    else
                        count = 4 + size;
                    frameTable[i] = new short[count];
                    // The length is held as a short and wraps when a row exceeds 32767 entries.
                    frameTable[i][0] = (short)count;
                    frameTable[i][1] = (short)size;
                    frameTable[i][2] = (short)bitFlag;
                    frameTable[i][3] = (short)reader.readInt();
                    count = 4;
                    if (bitFlag == 1)
                    {
                        for (j = 0; j < size; j++)
                        {
                            frameTable[i][0 + count] = (short)reader.readInt();
                            frameTable[i][1 + count] = (short)reader.readInt();
                            count += 2;
                        }
                    }
                    else
                    {
                        for (j = 0; j < size; j++)
                        {
                            frameTable[i][0 + count] = (short)reader.readInt();
                            count++;
                        }
                    }
                }
            }
            finally  {
            	if (reader!=null) {
            		reader.close();
            		reader = null;
                }
            }
        }
        catch (Exception ex) 
        {       
			GameUtils.logException(ex);
        }
    }

    /**
     * Collects the fourth header value of every frame, in frame order.
     */
    int[] getFrameOrientations() {
    	int count = getFrameCount();
    	int[] orientations = new int[count];
    	for (int i=0; i<count; i++) {
    		orientations[i] = getFrameOrientation(i);
        }
        return orientations;
    }

    /// <summary>
    /// Gets the frame count.
    /// </summary>
    /// <value>The frame count.</value>
    int getFrameCount() {
        return frameCount;
    }

    /// <summary>
    /// Gets the entry count of the frame.
    /// </summary>
    /// <param name="index">The index of frame.</param>
    int getFrameSize(int index) {
        return frameTable[index][1];
    }

    int getFrameOrientation(int index) {
        return frameTable[index][3];
    }

    /// <summary>
    /// Gets a value indicating whether the frame is extended.
    /// </summary>
    /// <param name="index">The index of frame.</param>
    /// <returns>
    /// <c>true</c> if the specified index is extended; otherwise, <c>false</c>.
    /// </returns>
    boolean isExtended(int index) {
    	if (frameTable[index][2] == 1) {
    		return true;
        }
        return false;
    }

    /// <summary>
    /// Gets the frame entry.
    /// </summary>
    /// <param name="index">The index of frame.</param>
    /// <param name="slot">The slot in the frame.</param>
    public int getFrameEntry(int index, int slot) {
        if (isExtended(index)) {
            // Extended frames store pairs, and only the first short of each pair is returned here.
            return frameTable[index][4 + slot * 2];
        }
        return frameTable[index][4 + slot];
    }

    /// <summary>
    /// Gets the box x.
    /// </summary>
    /// <param name="index">The index.</param>
    int getBoxX(int index) {
        return boxTable[index][0];
    }

    /// <summary>
    /// Gets the box y.
    /// </summary>
    /// <param name="index">The index.</param>
    int getBoxY(int index) {
        return boxTable[index][1];
    }

    /// <summary>
    /// Gets the width of the box.
    /// </summary>
    /// <param name="index">The index.</param>
    int getBoxWidth(int index) {
        return boxTable[index][2];
    }

    /// <summary>
    /// Gets the height of the box.
    /// </summary>
    /// <param name="index">The index.</param>
    int getBoxHeight(int index) {
        return boxTable[index][3];
    }

    /// <summary>
    /// Gets the size of the part.
    /// </summary>
    /// <param name="index">The index.</param>
    int getPartSize(int index) {
        return partTable[index][1];
    }

    /// <summary>
    /// Gets the box index of the sprite part.
    /// </summary>
    /// <param name="index">The index of part.</param>
    /// <param name="spriteIndex">Index of the sprite.</param>
    int getPartBoxIndex(int index, int spriteIndex) {
        // Index 8 skips the header, and each sprite index advances one quad of the first group.
        return partTable[index][8 + (spriteIndex << 2)];
    }

    /// <summary>
    /// Gets the sprite part x.
    /// </summary>
    /// <param name="index">The index of part.</param>
    /// <param name="spriteIndex">Index of the sprite.</param>
    int getPartLocalX(int index, int spriteIndex) {
        return partTable[index][8 + (spriteIndex << 2) + 1];
    }

    /// <summary>
    /// Gets the sprite part y.
    /// </summary>
    /// <param name="index">The index of part.</param>
    /// <param name="spriteIndex">Index of the sprite.</param>
    int getPartLocalY(int index, int spriteIndex) {
        return partTable[index][8 + (spriteIndex << 2) + 2];
    }

    /// <summary>
    /// Gets the orientation of the sprite part.
    /// </summary>
    /// <param name="index">The index of part.</param>
    /// <param name="spriteIndex">Index of the sprite.</param>
    int getPartOrientation(int index, int spriteIndex) {
        return partTable[index][8 + (spriteIndex << 2) + 3];
    }

    /// <summary>
    /// Gets the sprite part anchor.
    /// </summary>
    /// <param name="index">The index of part.</param>
    /// <param name="anchorIndex">Index of the anchor.</param>
    public Point2 getAnchor(int index, int anchorIndex) {
    	// Anchors come after both quad groups. For example, size1 2 and size2 1 with anchor 1 give
    	// 8+8+4+2 = 22.
    	int offset = 8+getPartSize(index)*4+getPartBoundCount(index)*4+anchorIndex*2;
    	short x = partTable[index][offset];
    	short y = partTable[index][offset+1];
    	return new Point2(x, y);
    }

    int getPartBoundCount(int index) {
        return partTable[index][2];
    }

    /// <summary>
    /// Gets the sprite part bounds.
    /// </summary>
    /// <param name="index">The index of part.</param>
    /// <param name="spriteIndex">Index of the sprite.</param>
    public Rect getPartBounds(int index, int spriteIndex) {
    	int x = getPartBoundX(index, spriteIndex);
    	int y = getPartBoundY(index, spriteIndex);
    	int width = getPartBoundWidth(index, spriteIndex);
    	int height = getPartBoundHeight(index, spriteIndex);
    	return new Rect(x,y,width,height);
    }

    /// <summary>
    /// Gets the sprite part bound x.
    /// </summary>
    /// <param name="index">The index of part.</param>
    /// <param name="spriteIndex">Index of the sprite.</param>
    int getPartBoundX(int index, int spriteIndex) {
        // The bound quads follow the size1 quads of the first group.
        int loc = 8 + getPartSize(index) * 4 + spriteIndex * 4;
        return partTable[index][loc];
    }

    /// <summary>
    /// Gets the sprite part bound y.
    /// </summary>
    /// <param name="index">The index of part.</param>
    /// <param name="spriteIndex">Index of the sprite.</param>
    int getPartBoundY(int index, int spriteIndex) {
        int loc = 8 + getPartSize(index) * 4 + spriteIndex * 4 + 1;
        return partTable[index][loc];
    }

    /// <summary>
    /// Gets the width of the sprite part bound.
    /// </summary>
    /// <param name="index">The index of part.</param>
    /// <param name="spriteIndex">Index of the sprite.</param>
    int getPartBoundWidth(int index, int spriteIndex) {
        int loc = 8 + getPartSize(index) * 4 + spriteIndex * 4 + 2;
        return partTable[index][loc];
    }

    /// <summary>
    /// Gets the height of the sprite part bound.
    /// </summary>
    /// <param name="index">The index of part.</param>
    /// <param name="spriteIndex">Index of the sprite.</param>
    int getPartBoundHeight(int index, int spriteIndex) {
        int loc = 8 + getPartSize(index) * 4 + spriteIndex * 4 + 3;
        return partTable[index][loc];
    }

    /// <summary>
    /// Gets the sprite top.
    /// </summary>
    /// <param name="index">The index.</param>
    public int getSpriteTop(int index) {
        return partTable[index][4];
    }

    /// <summary>
    /// Gets the sprite bottom.
    /// </summary>
    /// <param name="index">The index.</param>
    public int getSpriteBottom(int index) {
        return partTable[index][5];
    }

    /// <summary>
    /// Gets the sprite left.
    /// </summary>
    /// <param name="index">The index.</param>
    public int getSpriteLeft(int index) {
        return partTable[index][6];
    }

    /// <summary>
    /// Gets the sprite right.
    /// </summary>
    /// <param name="index">The index.</param>
    public int getSpriteRight(int index) {
        return partTable[index][7];
    }

    public int getSpriteWidthDiff(int index) {
    	return getSpriteRight(index)-getSpriteLeft(index);
    }

    public int getSpriteHeightDiff(int index) {
    	return getSpriteBottom(index)-getSpriteTop(index);
    }

	public Rect getSpriteBounds(int index) {
		int left = getSpriteLeft(index);
		int top = getSpriteTop(index);
		int widthDiff = getSpriteWidthDiff(index);
		int heightDiff = getSpriteHeightDiff(index);
		return new Rect(left, top, widthDiff, heightDiff);
	}
}
