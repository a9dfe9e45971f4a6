/*
 * Loads one stage's track, road-side bands, sprite records, tags, markers, palettes, colours and
 * tile cells from a pak stream, then the skyline sheet, and builds pre-scaled road row images. The
 * constructor runs loadStage before buildRoadImages, and updateCamera moves the segment, curve and
 * band cursors and sets baseY and cameraY each step. drawScene then calls computeScanlines, which
 * casts one ray per screen row in the height/distance plane, and updateRacers, which places each
 * car. It then draws sky, skyline, road rows, bands and cars from far to near. Most state is
 * static, and segA to segD are reused by every method as counters and temporaries, so
 * drawSpriteBand reads the values drawScene left in them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class RoadRenderer {
	/**
	 * drawSpriteBand relies on drawScene having left the current row in segA, the horizontal shake
	 * in segC and the vertical shake in segD.
	 */
	public static int segA, segB, segC, segD;		// shared scratch values and loop counters
	public static int spriteIndex;
	public static byte[] scratchBytes;				// scratch buffer for reading track data
	/**
	 * Indexed with &1023, so it repeats every 1024 steps, and an offset of 256 is a quarter of
	 * that period; computeScanlines and updateRacers set it from Game.sineTables[2].
	 */
	public static short[] sineTable;             	// current sine lookup table (1024 entries)
	/**
	 * Reallocated for each frame in buildRoadImages at 4 * sheetWidth ints; it holds one mirrored
	 * row before it becomes an RGB image.
	 */
	public static int[] lineBuffer;					// RGB pixel buffer for one road scanline

	/**
	 * Picks the pair of Game.blendTable[2] entries that buildRoadImages uses to tint its frames.
	 */
	public static int stageIndex;
	/**
	 * Filled by computeScanlines for rows below visibleCount; rowX is the left x of the row image
	 * and rowDistance the track distance the row's ray hit.
	 */
	public static int[] rowImage;  				// per-row image index (or -1)
	public static int[] rowX,rowDistance;

	/**
	 * Lateral offset that computeScanlines scales by screenDistance / depth into each row's x.
	 */
	public static int camOffset;
	/**
	 * Distance along the track in 8.8; updateCamera puts the ray origin 50 units behind it.
	 */
	public static int cameraPos;
	public static int viewAngle;					// angle offset added to the view direction
	/**
	 * Parallel arrays of cumulative distances (times 8) and heights (times 8); an index past the
	 * end wraps to the start with the last distance added, so the track repeats.
	 */
	public static int[] segmentHeights,segmentDistances;
	public static int segmentCursor;				// index into segmentDistances/segmentHeights
	public static int visibleCount;					// number of projected road rows
	/**
	 * Parallel arrays: cumulative breakpoint distances (times 8) and the signed curve amount that
	 * holds from each breakpoint.
	 */
	public static int[] curveValues,curveDistances;
	public static int curveCursor;					// index into curveDistances/curveValues
	public static byte[] spriteData;
	public static int playState;
	public static int[] spriteInfo;
	public static int[] spriteScale;
	public static boolean[] spriteVisible;
	/**
	 * Skyline sheet loaded from /SKYLINE.pak in loadStage; drawScene draws its layer 0 twice, side
	 * by side.
	 */
	public static SpriteSheet renderer;
	public static int trackOffset;
	public static int cameraY;						// 8.8 fixed point
	public static int baseY;
	public static int roadShift;					// horizontal skyline scroll (0-127)
	public static int horizonLevel;
	public static int roadEdge;

	/**
	 * projectionDepth sets the length of each view ray and, shifted, the draw and look-ahead
	 * ranges; screenDistance scales projected sizes; cameraHeight is added to the track height to
	 * give cameraY.
	 */
	public static int projectionDepth = 500;
	public static int screenDistance = 264;
	public static int cameraHeight = 85;

	public static int hitX,hitY;					// result of intersectSegment
	public static int tileCount;					// number of 8-byte tile templates
	public static byte[] tileData;      			// tile template table (8 bytes per entry)
	public static byte[] stageSymbols;
	public static int[] defOffsets;
	public static byte[] defIndices;
	/**
	 * Set to 1 once loadStage has filled stageCells.
	 */
	public static int loaded;
	public static int[] segmentTags;
	public static byte[] segmentKinds;
	public static int rowCounter;
	public int[] markerPositions;
	public byte[] markerKinds;
	public int markerCount;

	public static byte[] paletteIndex;
	public static byte[] paletteA,paletteB;
	public static short[] paletteWeights;
	public static byte[] paletteKind;

	public static byte themeId;
	public static int baseColor;
	public static int skyColor;
	public static int groundColor;
	public static byte roadSheet;
	public static byte stageSymbolCount;
	/**
	 * One 8-byte cell per stage symbol, copied from tileData in loadStage.
	 */
	public static byte[][] stageCells;
	/**
	 * Three ints per symbol; loadStage fills slots 1 and 2 with minus and plus byte 6 of the cell
	 * shifted by 8, and leaves slot 0 at 0.
	 */
	public static int[] stageLimits;
	public static byte[] bonusBytes = new byte[5];
	public static int[] bonusValues = new int[7];
	public static int horizonColor,nearColor,farColor;
	public static int spriteCursor;
	/**
	 * Set by drawSpriteBand when a band with differing outer and inner heights is drawn within
	 * projectionDepth << 3.
	 */
	public static boolean openingAhead;
	public static int[] spriteTable;				// 6 ints per road-side band entry

	/**
	 * Scratch for intersectSegment: (segF,segG) is the first segment's direction, (segE,startDy)
	 * the offset from the second start to the first start, and (segH,edgeDy) the second direction.
	 */
	public int segF,segG,segE,startDy,segH,edgeDy;
	/**
	 * depth also holds the projected depth of a row or car, and ratio also serves as the car loop
	 * counter in updateRacers.
	 */
	public int depth;
	public int ratio;
	public int sineArg;
	public int curveShift;
	public int lastDistance;

	/**
	 * One array of 96 row images per sheet frame; a larger index holds a wider image, and indices
	 * 0 and 1 become imagesNear and imagesFar, so the sheet needs at least two frames.
	 */
	public Image[][] segmentImages;    			// pre-rendered road row images per frame
	public Image[] imagesNear,imagesFar,currentImages;
	public int imageCount;
	public int stageCount = 0;

	/**
	 * loadStage catches every exception, so if the pak read fails, the road build still runs with
	 * whatever roadSheet and skyColor hold.
	 */
	public RoadRenderer(int stage) {
		// loadStage must run first because it sets roadSheet, skyColor and stageIndex, which the
		// road build reads.
		loadStage(stage);
		buildRoadImages(roadSheet);
	}

	// intersects segment (x1,y1)-(x2,y2) with (x3,y3)-(x4,y4); the hit point goes to hitX/hitY
	public boolean intersectSegment(int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4) {
		segF=x2-x1;
		segG=y2-y1;
		segE=x1-x3;
		startDy=y1-y3;
		segH=x4-x3;
		edgeDy=y4-y3;
		// depth is the 2D cross product of the two directions; 0 means they are parallel or one
		// segment has zero length, and then no hit is reported.
		depth=edgeDy*segF-segH*segG;
		if(depth==0) {
			return false;
		}
		// The first ratio is the 8.8 position of the hit along the second segment and the second
		// is along the first; 0..255 counts as a hit, 256 is excluded. Example: (0,0)-(10,0)
		// against (5,-5)-(5,5) gives depth 100, both ratios 128, and a hit at (5,0).
		ratio=(segF*startDy-segG*segE<<8)/depth;
		if(ratio>=0&&ratio<256) {
			ratio=(segH*startDy-edgeDy*segE<<8)/depth;
			if(ratio>=0&&ratio<256) {
				hitX=x1+(ratio*segF>>8);
				hitY=y1+(ratio*segG>>8);
				return true;
			}
			return false;
		}
		return false;
	}

	// casts one view ray per screen row against the track profile
	public void computeScanlines() {
		// Rays run in the plane of track height (x) and track distance (y): they start at the
		// camera height and baseY and meet the height profile segments.
		int eyeX=cameraY>>8;
		int segIdx=segmentCursor;
		int curveIdx=curveCursor;
		// The first row looks 40 table steps below viewAngle, and each later row looks one step
		// further round.
		int angle=1024+viewAngle-40;
		sineArg=0;
		curveShift=0;
		lastDistance=cameraPos>>8;
		sineTable=Game.sineTables[2];
		for(int row=0; row<128; row++) {
			// Wrap example with 10 breakpoints and segIdx 9: the segment runs from heights[9],
			// dist[9] to heights[0], dist[9] + dist[0].
			if(segIdx+1>=segmentDistances.length) {
				if(segIdx>=segmentDistances.length) {
					segA=segmentHeights[segIdx-segmentHeights.length];
					segB=segmentDistances[segmentDistances.length-1]+segmentDistances[segIdx-segmentDistances.length];
				} else {
					segA=segmentHeights[segIdx];
					segB=segmentDistances[segIdx];
				}
				segC=segmentHeights[segIdx+1-segmentHeights.length];
				segD=segmentDistances[segmentDistances.length-1]+segmentDistances[segIdx+1-segmentDistances.length];
			} else {
				segA=segmentHeights[segIdx];
				segB=segmentDistances[segIdx];
				segC=segmentHeights[segIdx+1];
				segD=segmentDistances[segIdx+1];
			}
			// walk along the track until the view ray hits a segment
			while(!intersectSegment(eyeX,baseY,eyeX+projectionDepth*sineTable[angle-256&1023]/4095,baseY+projectionDepth*sineTable[angle&1023]/4095,segA,segB,segC,segD)) {
				// The search gives up once the segment start lies more than projectionDepth << 3
				// (4000 by default) past the cursor segment; rows from this one on are not drawn.
				if(segB-segmentDistances[segmentCursor]>projectionDepth<<3) {
					visibleCount=row;
					return;
				}
				segIdx++;
				if(segIdx+1>=segmentDistances.length) {
					if(segIdx>=segmentDistances.length) {
						segA=segmentHeights[segIdx-segmentHeights.length];
						segB=segmentDistances[segmentDistances.length-1]+segmentDistances[segIdx-segmentDistances.length];
					} else {
						segA=segmentHeights[segIdx];
						segB=segmentDistances[segIdx];
					}
					segC=segmentHeights[segIdx+1-segmentHeights.length];
					segD=segmentDistances[segmentDistances.length-1]+segmentDistances[segIdx+1-segmentDistances.length];
				} else {
					segA=segmentHeights[segIdx];
					segB=segmentDistances[segIdx];
					segC=segmentHeights[segIdx+1];
					segD=segmentDistances[segIdx+1];
				}
			}
			// Scales the forward distance to the hit by sin(angle) / sin(|40 + angle|) from the
			// table; dividing by 32767 after each multiply keeps integer precision.
			depth=(hitY-baseY)*32767/sineTable[Math.abs(40+angle)&1023];
			depth=depth*sineTable[angle&1023]/32767;
			// Scale index for the row: 96 * 264 = 25344, so depth 528 picks image 48 and depth 264
			// or less gives 96 or more, which has no image.
			segA=96*screenDistance/depth;
			if(curveIdx+1>=curveDistances.length) {
				if(curveIdx>=curveDistances.length) {
					segB=curveValues[curveIdx-curveValues.length];
				} else {
					segB=curveValues[curveIdx];
				}
				segC=curveDistances[curveDistances.length-1]+curveDistances[curveIdx+1-curveDistances.length];
			} else {
				segB=curveValues[curveIdx];
				segC=curveDistances[curveIdx+1];
			}
			// accumulate the horizontal curve shift up to the hit distance
			while(hitY>segC) {
				// Each passed curve breakpoint adds a step whose sign follows curve amount times
				// distance covered and whose size is 50/4095 of the isqrt of two table values at
				// that product >> 9.
				sineArg=segB*(segC-lastDistance);
				lastDistance=segC;
				segB=32767-sineTable[sineArg>>9&1023];
				segC=sineTable[(sineArg>>9)-256&1023];
				curveShift+=50*(sineArg>0?1:sineArg<0?-1:0)*Game.isqrt(segB*segB+segC*segC)/4095;
				curveIdx++;
				if(curveIdx+1>=curveDistances.length) {
					if(curveIdx>=curveDistances.length) {
						segB=curveValues[curveIdx-curveValues.length];
					} else {
						segB=curveValues[curveIdx];
					}
					segC=curveDistances[curveDistances.length-1]+curveDistances[curveIdx+1-curveDistances.length];
				} else {
					segB=curveValues[curveIdx];
					segC=curveDistances[curveIdx+1];
				}
			}
			// The last partial step runs from the last breakpoint to the hit, and lastDistance
			// ends at the hit distance.
			sineArg=segB*(hitY-lastDistance);
			lastDistance=hitY;
			segB=32767-sineTable[sineArg>>9&1023];
			segC=sineTable[(sineArg>>9)-256&1023];
			curveShift+=50*(sineArg>0?1:sineArg<0?-1:0)*Game.isqrt(segB*segB+segC*segC)/4095;
			// Rows whose scale reaches 96 get -1, and drawScene stops drawing at the first such
			// row.
			if(segA<imagesNear.length) {
				// buildRoadImages fills only odd indices and leaves some of them null, so this
				// falls back to the nearest smaller index that holds an image.
				while(imagesNear[segA]==null&&segA>0) {
					segA--;
				}
				rowImage[row]=segA;
				// Centres the image on the 128-pixel screen, for example width 60 gives x 34, then
				// adds the projected camOffset and curveShift / 16.
				rowX[row]=(128-imagesNear[segA].getWidth()>>1)+camOffset*screenDistance/depth+(curveShift>>4);
				rowDistance[row]=hitY;
			} else {
				rowImage[row]=-1;
			}
			// The next row's ray is one table step further round.
			angle++;
		}
	}

	// projects every car onto the screen and updates its height, offset and lean
	public void updateRacers(Sprite[] cars,int count) {
		// Works on local copies of the cursors that only move forward, so the cars must come in
		// order of increasing posZ.
		int segIdx=segmentCursor;
		int curveIdx=curveCursor;
		int angle=-1024+viewAngle;
		curveShift=0;
		lastDistance=cameraPos>>8;
		sineTable=Game.sineTables[2];
		ratio=0;
		while(ratio<count) {
			Sprite car=cars[ratio];
			// hitY is reused here as the car's integer distance.
			hitY=car.posZ>>8;
			if(segIdx+1>=segmentDistances.length) {
				segD=segmentDistances[segmentDistances.length-1]+segmentDistances[segIdx+1-segmentDistances.length];
			} else {
				segD=segmentDistances[segIdx+1];
			}
			while(hitY>segD) {
				segIdx++;
				if(segIdx+1>=segmentDistances.length) {
					segD=segmentDistances[segmentDistances.length-1]+segmentDistances[segIdx+1-segmentDistances.length];
				} else {
					segD=segmentDistances[segIdx+1];
				}
			}
			// posY is the track height at the car in 8.8, less 40.0, plus the car's baseline;
			// height 100 with baseline 5 gives 25600 - 10240 + 1280 = 16640.
			segA=(interpolate(segmentDistances,segmentHeights,segIdx,hitY)<<8)-10240+(car.baseline<<8);
			car.posY=segA;
			depth=(hitY-baseY)*32767/sineTable[Math.abs(40+angle)&1023];
			depth=depth*sineTable[angle&1023]/32767;
			// A car at the ray origin would divide by zero in the next line, so depth is kept at
			// least 1.
			if(depth==0) {
				depth=1;
			}
			segA=96*screenDistance/depth;
			if(curveIdx+1>=curveDistances.length) {
				if(curveIdx>=curveDistances.length) {
					segB=curveValues[curveIdx-curveValues.length];
				} else {
					segB=curveValues[curveIdx];
				}
				segC=curveDistances[curveDistances.length-1]+curveDistances[curveIdx+1-curveDistances.length];
			} else {
				segB=curveValues[curveIdx];
				segC=curveDistances[curveIdx+1];
			}
			while(hitY>segC) {
				sineArg=segB*(segC-lastDistance);
				lastDistance=segC;
				// split large angles into steps the sine table can take
				while(Math.abs(sineArg>>7)>1024) {
					segD=sineArg-(sineArg>0?1:sineArg<0?-1:0)*131072;
					sineArg=(sineArg>0?1:sineArg<0?-1:0)*131072;
					segB=32767-sineTable[sineArg>>9&1023];
					segC=sineTable[(sineArg>>9)-256&1023];
					curveShift+=50*(sineArg>0?1:sineArg<0?-1:0)*Game.isqrt(segB*segB+segC*segC)/4095;
					sineArg=segD;
				}
				segB=32767-sineTable[sineArg>>9&1023];
				segC=sineTable[(sineArg>>9)-256&1023];
				curveShift+=50*(sineArg>0?1:sineArg<0?-1:0)*Game.isqrt(segB*segB+segC*segC)/4095;
				curveIdx++;
				if(curveIdx+1>=curveDistances.length) {
					if(curveIdx>=curveDistances.length) {
						segB=curveValues[curveIdx-curveValues.length];
					} else {
						segB=curveValues[curveIdx];
					}
					segC=curveDistances[curveDistances.length-1]+curveDistances[curveIdx+1-curveDistances.length];
				} else {
					segB=curveValues[curveIdx];
					segC=curveDistances[curveIdx+1];
				}
			}
			// Bit 16 of flags is cleared only when the car sits on a straight (curve amount 0) and
			// Game.playerLane is -1; otherwise it is set.
			if(segB==0&&Game.playerLane==-1) {
				car.flags&=-65537;
			} else {
				car.flags|=65536;
			}
			sineArg=segB*(hitY-lastDistance);
			lastDistance=hitY;
			while(Math.abs(sineArg>>7)>1024) {
				segD=sineArg-(sineArg>0?1:sineArg<0?-1:0)*131072;
				sineArg=(sineArg>0?1:sineArg<0?-1:0)*131072;
				segB=32767-sineTable[sineArg>>9&1023];
				segC=sineTable[(sineArg>>9)-256&1023];
				curveShift+=50*(sineArg>0?1:sineArg<0?-1:0)*Game.isqrt(segB*segB+segC*segC)/4095;
				sineArg=segD;
			}
			segB=32767-sineTable[sineArg>>9&1023];
			segC=sineTable[(sineArg>>9)-256&1023];
			curveShift+=50*(sineArg>0?1:sineArg<0?-1:0)*Game.isqrt(segB*segB+segC*segC)/4095;
			// Horizontal screen offset: the curve shift / 16 minus the car's lateral gap from the
			// player, projected by screenDistance / depth; the lean is the shift / 4.
			car.offsetX=(curveShift>>4)-(car.posX-Game.player.posX)*screenDistance/depth;
			car.lean=curveShift>>2;
			ratio++;
		}
	}

	// renders the sky, the road rows, the road-side bands and the cars back to front
	public void drawScene(Graphics graphics,Sprite[] sprites,int count) {
		// The order matters: updateRacers overwrites curveShift and lastDistance, and the next
		// line uses the lastDistance it leaves, which is the last car's distance or, with no cars,
		// cameraPos >> 8.
		computeScanlines();
		updateRacers(sprites,count);
		segA=interpolate(segmentDistances,segmentHeights,segmentCursor,lastDistance)>>8;
		renderer.selectFrame(0);
		// The sky fill starts at a height that follows the track height and never starts below the
		// top of the drawn road rows (128 - visibleCount - 11).
		segB=64+segA-19+3+SpriteSheet.sheetHeight-11;
		if(segB>128-visibleCount-11) {
			segB=128-visibleCount-11;
		}
		graphics.setColor(skyColor);
		graphics.setClip(0,segB,128,128-segB-11);
		graphics.fillRect(0,segB,128,128-segB-11);
		// The skyline is clipped between y 21 and the top of the road; drawing it at roadShift and
		// roadShift - 128 covers the width as it scrolls.
		graphics.setClip(0,21,128,128-visibleCount-32);
		renderer.drawLayer(0,roadShift%256,64+segA+19+3-(Game.player.params[2]&0x1)-11,0,0);
		renderer.drawLayer(0,roadShift%256-128,64+segA+19+3-(Game.player.params[2]&0x1)-11,0,0);
		graphics.setClip(0,21,128,96);
		segB=count-1;
		// screen shake
		if(Game.player.params[2]!=0&&(Game.player.flags&0x100)!=0) {
			// Java's remainder keeps the sign, so nextInt() % 2 is -1, 0 or 1, and the shift gives
			// a shake of -2, 0 or 2 pixels.
			segC=Game.random.nextInt()%2<<1;
			segD=Game.random.nextInt()%2<<1;
		} else {
			segD=0;
			segC=0;
		}
		// Bands are walked downward from spriteCursor, which updateCamera keeps ahead of the car.
		spriteIndex=spriteCursor;
		openingAhead=false;
		segB=count-1;
		// Goes from the farthest row, drawn highest on screen, toward the nearest, and stops at
		// the first row without an image.
		for(segA=visibleCount-1; (segA>=0)&&(rowImage[segA]>=0); segA--) {
			int rowY=128-segA-1+segD-11;
			// Each band farther than this row is drawn first, clipped to the area above the row so
			// that nearer road rows cover it.
			for(; (spriteIndex>0)&&(spriteTable[spriteIndex*6+5]>rowDistance[segA]); spriteIndex--) {
				graphics.setClip(0,21,128,rowY-21);
				drawSpriteBand(graphics);
			}
			graphics.setClip(0,21,128,96);
			// Cars farther than this row are drawn before it; screenRow is moved down to this
			// row's y plus shake when the row lies below it.
			for(; (segB>=0)&&(sprites[segB].posZ>>8>rowDistance[segA]); ) {
				if(128-segA-1-sprites[segB].screenRow>0) {
					sprites[segB].screenRow=128-segA-1+segD;
				}
				sprites[segB--].chase(Game.player);
			}
			// Bit 9 of the distance switches between the two road sets every 512 distance units.
			if((rowDistance[segA]>>9&1)==0) {
				currentImages=imagesNear;
			} else {
				currentImages=imagesFar;
			}
			graphics.drawImage(currentImages[rowImage[segA]],rowX[segA]+segC,128-segA-1+segD-11,Graphics.TOP|Graphics.LEFT);
		}
		// segA is now the row where drawing stopped, or -1; the rest of the screen down to y 116
		// gets the sky colour, for example from y 96 with height 21 when it stopped at row 20.
		graphics.setColor(skyColor);
		graphics.fillRect(0,128-segA-1+segD-11,128,segA+1-segD);
		// Cars nearer than every drawn row are drawn last, over the road.
		while(segB>=0) {
			sprites[segB--].chase(Game.player);
		}
		// Each car of kind 4 is drawn once more with flag bit 8 set only for that call.
		for(segB=count-1; segB>=0; segB--) {
			if(sprites[segB].kind==4) {
				sprites[segB].flags|=256;
				sprites[segB].chase(Game.player);
				sprites[segB].flags&=-257;
			}
		}
	}

	// draws the road-side band spriteTable[spriteIndex] at the current road row
	public void drawSpriteBand(Graphics graphics) {
		// Band sizes shrink with distance from the player: an outer width of 100 at distance 384
		// gives 100 * 192 / 384 = 50.
		int dist=spriteTable[spriteIndex*6+5]-(Game.player.posZ>>8);
		int outerW=spriteTable[spriteIndex*6+0]*192/dist;
		int outerH=spriteTable[spriteIndex*6+1]*192/dist;
		int innerW=spriteTable[spriteIndex*6+2]*192/dist;
		int innerH=spriteTable[spriteIndex*6+3]*192/dist;
		// The band is centred on the current road row, plus the horizontal shake.
		int centerX=rowX[segA]+segC+(imagesNear[rowImage[segA]].getWidth()>>1);
		if(outerH!=innerH&&dist<projectionDepth<<3) {
			openingAhead=true;
		}
		graphics.setColor(spriteTable[spriteIndex*6+4]);
		int baseRow=128-segA-1+segD-11;
		// The top bar spans between the inner edges, from outerH above the row down to innerH
		// above it.
		graphics.fillRect(centerX-innerW,baseRow-outerH,innerW<<1,outerH-innerH);
		// Bands in the horizon colour get side pillars only above the row, and a sky-coloured
		// block 2 * outerW wide under the row; other bands get pillars 2 * outerH tall.
		if(spriteTable[spriteIndex*6+4]!=horizonColor) {
			graphics.fillRect(centerX-outerW,baseRow-outerH,outerW-innerW,outerH<<1);
			graphics.fillRect(centerX+innerW,baseRow-outerH,outerW-innerW,outerH<<1);
		} else {
			graphics.fillRect(centerX-outerW,baseRow-outerH,outerW-innerW,outerH);
			graphics.fillRect(centerX+innerW,baseRow-outerH,outerW-innerW,outerH);
			graphics.setColor(skyColor);
			graphics.fillRect(centerX-outerW,baseRow,outerW<<1,outerH);
		}
	}

	// for position i, return linear interpolation; interpolate x which aligns with y (pass arrays for x and y)
	public int interpolate(int[] x,int[] y,int i,int pos) {
		int y0,x0,y1,x1;
		// Same wrap as the track arrays: past the end, indices restart at 0 and the last x is
		// added to their positions.
		if(i+1>=x.length) {
			if(i>=x.length) {
				y0=y[i-y.length];
				x0=x[x.length-1]+x[i-x.length];
			} else {
				y0=y[i];
				x0=x[i];
			}
			y1=y[i+1-y.length];
			x1=x[x.length-1]+x[i+1-x.length];
		} else {
			y0=y[i];
			x0=x[i];
			y1=y[i+1];
			x1=x[i+1];
		}
		// Integer division truncates; x 80..160 and y 400..480 at pos 100 give 400 + 80 * 20 / 80
		// = 420.
		return(y0+(y1-y0)*(pos-x0)/(x1-x0));
	}

	// for position i, return linear slope of interpolation scaled by pos; interpolate x which aligns with y (pass arrays for x and y)
	public int interpolateSlope(int[] x,int[] y,int i,int pos) {
		int y0,x0,y1,x1;
		if(i+1>=x.length) {
			if(i>=x.length) {
				y0=y[i-y.length];
				x0=x[x.length-1]+x[i-x.length];
			} else {
				y0=y[i];
				x0=x[i];
			}
			y1=y[i+1-y.length];
			x1=x[x.length-1]+x[i+1-x.length];
		} else {
			y0=y[i];
			x0=x[i];
			y1=y[i+1];
			x1=x[i+1];
		}
		// Two equal positions would divide by zero, so x1 is nudged up by one.
		if(x1==x0) {
			x1++;
		}
		// Rise over run times pos: a rise of 80 over 80 with pos 256 gives 256.
		return((y1-y0)*pos/(x1-x0));
	}

	// builds the scaled road row images, fading into the sky colour, for every frame of the given sheet
	public void buildRoadImages(int sheetIndex) {
		SpriteSheet ss = Game.sheets[sheetIndex];
		int frameCount = ss.frames.length;
		int color1[] = ss.palettes[0];
		int color2[] = ss.palettes[1];

		// release images of a previous stage
		if (segmentImages != null) {
			for (segA=0; segA<imageCount; segA++)
				segmentImages[segA] = null;
			segmentImages = null;
		}

		imageCount = frameCount;
		segmentImages = new Image[frameCount][];
		for (segA=0; segA<frameCount; segA++) {
			ss.bindFrame(segA);

			lineBuffer = new int[SpriteSheet.sheetWidth*2*2];
			// Only odd slots 95 - segB get images; even slots stay null.
			segmentImages[segA] = new Image[96];

			currentImages = segmentImages[segA];

			// Same length as palette 0, so palette 1 must be at least that long.
			int sizeBuffer[] = new int[ss.palettes[0].length]; 		// blended palette for the current scanline
			// every second scanline of 96 gets an image
			for (segB=0; segB<96; segB+=2) {

				for (segC=SpriteSheet.sheetWidth*2-1; segC>=0; segC--) {
					lineBuffer[segC] = 0;
				}

				// blend sky to color1 over first 48 scanlines
				int pctBlend;
				// segB from 0 to 48 blends sky to colour 1; at 24 the mix is 50 percent.
				if (segB <= 48) {
					// Multiples of 4 leave slots 95, 91, ... 47 null; computeScanlines then walks
					// down, for example from 95 past 94 to 93.
					if ((segB&3) == 0) {
						// every other image stays empty here
						currentImages[96-segB-1] = null;
						continue;
					}
					pctBlend = (100 * segB) / 48;
					if (pctBlend > 100)
						pctBlend = 100;
					for (segC=0; segC<sizeBuffer.length; segC++) {
						sizeBuffer[segC] = Game.blendColor(skyColor, color1[segC], pctBlend);
					}

				// blend color1 to color2 over next 28 scanlines
				} else if (segB <= 76) {
					// For example, segB 62 gives (14 * 100) / 28 = 50 percent.
					pctBlend = (100 * (segB-48)) / 28;
					if (pctBlend > 100)
						pctBlend = 100;
					for (segC = 0; segC < sizeBuffer.length; segC++) {
						sizeBuffer[segC] = Game.blendColor(color1[segC], color2[segC], pctBlend);
					}

				// blend color2 to sky color over remaining area
				} else {
					// Over 19 rows, so segB 94 gives 94 percent.
					pctBlend = (100 * (segB-76)) / 19;
					if (pctBlend > 100)
						pctBlend = 100;
					for (segC = 0; segC < sizeBuffer.length; segC++) {
						sizeBuffer[segC] = Game.blendColor(color2[segC], skyColor, pctBlend);
					}
				}

				// frames after the first blend towards white, the first towards black
				if (segA!=0) {
					for (segC=0; segC<sizeBuffer.length; segC++) {
						// Each stage has two blendTable[2] entries: the even one sets the blend
						// toward white (-1 is 0xFFFFFFFF), the odd one the blend toward black.
						sizeBuffer[segC] = Game.blendColor(sizeBuffer[segC], -1, Game.blendTable[2][stageIndex*2]);
					}
				} else {
					for (segC=0; segC<sizeBuffer.length; segC++) {
						sizeBuffer[segC] = Game.blendColor(sizeBuffer[segC], 0, Game.blendTable[2][stageIndex*2+1]);
					}
				}

				// set buffer as palette and decode the frame
				ss.setPalette(sizeBuffer, null);
				// The frame is decoded with this row's palette, and its sampled colours are read
				// from SpriteSheet.scanColors below.
				ss.setFrame(segA, SpriteSheet.sheetWidth * SpriteSheet.sheetHeight);

				// horizontal step (8.8 fixed point) for this scanline
				segC = (SpriteSheet.sheetWidth << 8) / ((SpriteSheet.sheetWidth * (96-segB) + 1 * segB) / 96);

				int size2 = segC * ((8 * segB) / 480);
				if (size2 >= 256)
					segC = size2;

				// mirror the sampled colors around the center
				int step = 0;
				// With width 64 and step 512, half is 31: 32 samples from source 63 down to 1 fill
				// indices 31 to 0 and 31 to 62.
				int half = (SpriteSheet.sheetWidth << 8) / segC - 1;
				for(int src=(SpriteSheet.sheetWidth-1)<<8; src>=0; src-=segC) {
					lineBuffer[half-step] = SpriteSheet.scanColors[src>>8];
					lineBuffer[half+step] = SpriteSheet.scanColors[src>>8];
					step++;
				}

				for(int copy=1; copy<1; copy++) {
					System.arraycopy(lineBuffer,0,lineBuffer,half*2*copy,half<<1);
				}

				// The image is half * 2 pixels wide and one row high; segB 0 goes in slot 95 and
				// is the widest.
				currentImages[96-segB-1] = Image.createRGBImage(lineBuffer, half*2, 1, false);
			}
		}

		// the first two frames are the two alternating road sets
		imagesNear = segmentImages[0];
		imagesFar = segmentImages[1];
	}

	// load stage from /STAGE.pak and the skyline from /SKYLINE.pak
	public void loadStage(int stage) {
		stageIndex=stage;
		// Row arrays are created once, or again after releaseStage sets them to null.
		if(rowImage==null) {
			rowImage=new int[128];
			rowX=new int[128];
			rowDistance=new int[128];
		}

		try {
			Game.openPak("/STAGE.pak", stage);

			// read stage header data
			stageSymbolCount = (byte)Game.dataStream.read();
			stageSymbols = new byte[stageSymbolCount];
			for (segA=0; segA<stageSymbolCount; segA++)
				stageSymbols[segA] = (byte)Game.dataStream.read();

			// read tile templates
			tileCount = Game.dataStream.read()&255;
			tileData = new byte[tileCount*8];
			Game.dataStream.read(tileData);

			// base height added to every track height
			depth = Game.dataStream.read()&255;

			// read track data; distances and heights are stored as deltas
			segA = (Game.dataStream.read()&255) | ((Game.dataStream.read()&255)<<8);
			segmentHeights = new int[segA];
			segmentDistances = new int[segA];
			scratchBytes = new byte[segA];
			segC = 0;
			Game.dataStream.read(scratchBytes); // read distances
			for(segB=0; segB<segA; segB++) {
				// Distance deltas are unsigned, for example 10 and 20 give 80 and 240 after the
				// times-8 scale.
				segC += (scratchBytes[segB]&255);
				segmentDistances[segB] = segC<<3;
			}
			segC = 0;
			Game.dataStream.read(scratchBytes); // read heights
			for(segB=0; segB<segA; segB++) {
				// Height deltas are signed, and + binds before <<: base 50 with deltas 4 and -2
				// gives 432 and then 416.
				segC += scratchBytes[segB];
				segmentHeights[segB] = depth + segC << 3;
			}

			// read curve data
			segA = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8;
			curveDistances = new int[segA];
			curveValues = new int[segA];
			scratchBytes = new byte[segA];

			segC = 0;
			Game.dataStream.read(scratchBytes);// read distances
			for(segB=0; segB<segA; segB++) {
				segC += scratchBytes[segB] & 255;
				curveDistances[segB] = segC << 3;
			}
			Game.dataStream.read(scratchBytes);// read curve amounts
			for (segB=0; segB<segA; segB++) {
				// Curve amounts are signed bytes and are not accumulated.
				curveValues[segB] = scratchBytes[segB];
			}

			int entry[] = new int[5];
			int tableIdx = 0;
			// Colours are 32-bit little-endian values.
			horizonColor = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8|(Game.dataStream.read()&255)<<16|(Game.dataStream.read()&255)<<24;
			nearColor = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8|(Game.dataStream.read()&255)<<16|(Game.dataStream.read()&255)<<24;
			farColor = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8|(Game.dataStream.read()&255)<<16|(Game.dataStream.read()&255)<<24;

			// read road-side band table size (word)
			segA = ((Game.dataStream.read()&255)|((Game.dataStream.read()&255)<<8))*5*2;
			spriteTable = new int[segA];

			// read band record count (word)
			segA = (Game.dataStream.read()&255)|((Game.dataStream.read()&255)<<8);
			segC = 0;
			segB = 0;
			spriteIndex = 0;
			readRecords:
			while (segB < segA) {
				// Record type 0 is a gap whose 32-bit length, times 8, only moves the distance; a
				// run of gaps is read in the inner loop, and reaching the record count ends the
				// table.
				segD = Game.dataStream.read();
				if (segD == 0) {
					// gap records only advance the distance
					while (true) {
						segB++;
						segC += (Game.dataStream.read()&255 | (Game.dataStream.read()&255)<<8 | (Game.dataStream.read()&255)<<16 | (Game.dataStream.read()&255)<<24) << 3;
						if (segB < segA) {
							segD = Game.dataStream.read();
							if (segD == 0) {
								continue;
							}
						}
						if (segB >= segA) {
							break readRecords;
						}
						break;
					}
				}

				// Type 1 gives the entry about to be written the horizon colour, overriding the
				// colour set ahead for it.
				if (segD == 1) {
					spriteTable[tableIdx+4] = horizonColor;
				}

				// total length, then spacing and the four band sizes
				segD = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8|(Game.dataStream.read()&255)<<16|(Game.dataStream.read()&255)<<24;

				entry[0] = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8;
				entry[1] = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8;
				entry[2] = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8;
				entry[3] = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8;
				entry[4] = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8;

				// Repeats the band every entry[0] units until the remaining length is shorter;
				// length 100 with spacing 30 gives entries at start, +240 and +480, and the
				// distance then moves 80 further.
				while (true) {
					spriteTable[tableIdx+5] = segC;
					spriteTable[tableIdx+0] = entry[1];
					spriteTable[tableIdx+1] = entry[2];
					spriteTable[tableIdx+2] = entry[3];
					spriteTable[tableIdx+3] = entry[4];

					tableIdx+=6;

					// The colour goes into the slot after the one just written and alternates
					// near/far with the running entry count.
					if ((spriteIndex&1)==0) {
						spriteTable[tableIdx+4] = nearColor;
					} else {
						spriteTable[tableIdx+4] = farColor;
					}

					spriteIndex++;

					segD -= entry[0];

					if (segD < entry[0]) {
						segC += segD << 3;
						segB++;
						break;
					}

					segC += entry[0] << 3;
				}
			}

			// read sprite data (7 bytes per entry)
			segA = Game.dataStream.read()&255;

			segA *= 7;

			spriteData = new byte[segA];
			Game.dataStream.read(spriteData);

			segA = Game.dataStream.read()&255;

			// Five ints per sprite: three unsigned bytes, a signed byte times 2 and an unsigned
			// byte times 2; the scale is a 32-bit value shifted left by 11.
			spriteInfo = new int[segA * 5];
			spriteScale = new int[segA];
			spriteVisible = new boolean[segA];
			for (segB=0; segB<segA; segB++) {
				spriteInfo[segB*5+0] = Game.dataStream.read()&255;
				spriteInfo[segB*5+1] = Game.dataStream.read()&255;
				spriteInfo[segB*5+2] = Game.dataStream.read()&255;
				spriteInfo[segB*5+3] = (byte)Game.dataStream.read()<<1;
				spriteInfo[segB*5+4] = (Game.dataStream.read()&255)<<1;

				spriteScale[segB] = (Game.dataStream.read()&255) | ((Game.dataStream.read()&255) << 8) | ((Game.dataStream.read()&255) << 16) | ((Game.dataStream.read()&255) << 24);
				spriteScale[segB] <<= 8+3;
			}

			// read segment tags (positions stored as deltas)
			segA = (Game.dataStream.read()&255)|(Game.dataStream.read()&255)<<8;
			segmentTags = new int[segA];
			segmentKinds = new byte[segA];
			segC = 0;
			for (segB=0; segB<segA; segB++) {
				// Positions are cumulative unsigned 16-bit deltas; one kind byte per tag follows
				// them.
				segC += (Game.dataStream.read()&255) | ((Game.dataStream.read()&255)<<8);
				segmentTags[segB] = segC;
			}
			Game.dataStream.read(segmentKinds);
			rowCounter = 0;

			// read markers (positions stored as deltas)
			segA = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8;
			markerPositions = new int[segA];
			markerKinds = new byte[segA];
			segC = 0;
			for (segB=0; segB<segA; segB++) {
				// Markers use the same delta scheme as the tags, and markerCount restarts at 0.
				segC += (Game.dataStream.read()&255) | ((Game.dataStream.read()&255)<<8);
				markerPositions[segB] = segC;
			}
			Game.dataStream.read(markerKinds);
			markerCount = 0;

			// read map palettes (4 bytes per entry)
			segA = (Game.dataStream.read()&255)|(Game.dataStream.read()&255)<<8;
			if(segA>0) {
				paletteIndex = new byte[segA];
				paletteA = new byte[segA];
				paletteB = new byte[segA];
				paletteWeights = new short[segA];
				paletteKind = new byte[segA];
				scratchBytes = new byte[segA * 4];
				Game.dataStream.read(scratchBytes);
				for(segB=0; segB<segA; segB++) {
					// Byte 0 holds the index in its low 6 bits and the kind in its top 2; byte 1
					// holds A in its low nibble and B in its high nibble, so 0x5A gives A 10 and B
					// 5; bytes 2 and 3 form the weight.
					paletteIndex[segB]=(byte)(scratchBytes[segB*4+0]&63);
					paletteA[segB]=(byte)(scratchBytes[segB*4+1]&15);
					paletteB[segB]=(byte)((scratchBytes[segB*4+1]&240)>>4);
					paletteWeights[segB]=(short)((scratchBytes[segB*4+2]&255)+((scratchBytes[segB*4+3]&255)<<8));
					paletteKind[segB]=(byte)((scratchBytes[segB*4+0]&192)>>6);
				}
			}

			// read map colors
			themeId = (byte)Game.dataStream.read();
			baseColor = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8|(Game.dataStream.read()&255)<<16|(Game.dataStream.read()&255)<<24;
			skyColor = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8|(Game.dataStream.read()&255)<<16|(Game.dataStream.read()&255)<<24;
			groundColor = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8|(Game.dataStream.read()&255)<<16|(Game.dataStream.read()&255)<<24;

			// read map params
			roadSheet = (byte)Game.dataStream.read();
			horizonLevel = Game.dataStream.read()&255;
			roadEdge = (Game.dataStream.read()&255) * 100;

			// read map bonus values
			Game.dataStream.read(bonusBytes);
			for(segA=0; segA<7; segA++) {
				bonusValues[segA] = Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8;
			}
			if(Game.playMode==1) {
				// In play mode 1, bonus value 5 is halved.
				bonusValues[5]/=2;
			}

			// allocate stage cells
			if(stageCells!=null) {
				for(segA=0; segA<stageCount; segA++) {
					stageCells[segA] = null;
				}
				stageCells=null;
			}
			stageCount=stageSymbolCount;
			stageCells=new byte[stageSymbolCount][];
			for(segA=0; segA<stageSymbolCount; segA++) {
				stageCells[segA]=new byte[8];
			}
			stageLimits=new int[stageSymbolCount*3];

			// read definitions
			segB = Game.dataStream.read();
			defOffsets=new int[segB];
			for(segA=0; segA<segB; segA++) {
				defOffsets[segA]=Game.dataStream.read()&255|(Game.dataStream.read()&255)<<8|(Game.dataStream.read()&255)<<16|(Game.dataStream.read()&255)<<24;
			}
			defIndices=new byte[segB*stageSymbolCount];
			Game.dataStream.read(defIndices);

			// debug text, built but not used
			for(segA=0; segA<segB; segA++) {
				String defLog = "Def at "+defOffsets[segA]+" ";
				for(segC=0; segC<stageSymbolCount; segC++) {
					defLog = defLog+defIndices[segC+segA*stageSymbolCount]+" ";
				}
			}

			// copy 8 bytes of tile data to each cell
			for (segA=0; segA<stageSymbolCount; segA++) {
				if (defIndices[segA] != -1) {
					System.arraycopy(tileData,(defIndices[segA]&0xFF)*8, stageCells[segA],0, 8);
					stageCells[segA][0] = stageSymbols[stageCells[segA][0]];
				} else {
					stageCells[segA][1] = -1;
				}
			}
			loaded = 1;

			scratchBytes = null;

			// fill stage limits
			for (segA=0; segA<stageSymbolCount; segA++) {
				// Byte 6 of 20 gives limits of -5120 and 5120.
				stageLimits[segA*3+2] = (stageCells[segA][6]&255) << 8;
				stageLimits[segA*3+1]= -(stageCells[segA][6]&255) << 8;
			}

			// Closing errors are ignored so the skyline load still goes ahead.
			try {
				Game.dataStream.close();
				Game.dataStream = null;
			} catch (Exception ex) { }

			// load sky data
			Game.openPak("/SKYLINE.pak", themeId);

			renderer = new SpriteSheet();
			renderer.load(Game.dataStream);

			try {
				Game.dataStream.close();
				Game.dataStream = null;
			} catch (Exception ex) { }

			renderer.init();
			return;

		} catch(Exception ex) {
		}
	}

	// moves the camera with the player's car and handles jumps and landings
	public void updateCamera(Sprite car) {
		// The ray origin sits 50 distance units behind the camera.
		segA = (cameraPos >> 8) - 50;

		// Advances the height cursor while the origin has passed the next breakpoint, keeping
		// cursor + 2 within the array.
		while (segmentCursor + 2 < segmentDistances.length  &&  segA > segmentDistances[segmentCursor + 1] ) {
			segmentCursor++;
		}
		baseY = segA;

		// Keeps the band cursor ahead of the car by up to projectionDepth << 4 (8000 by default);
		// a zero distance, as in table slots never filled, stops the walk.
		while ((spriteTable[(spriteCursor + 1) * 6 + 5] != 0) && (spriteTable[(spriteCursor + 1) * 6 + 5] <= ((car.posZ >> 8) + (projectionDepth << 4)))) {
			spriteCursor++;
		}

		// track height at the car and at the camera
		segB = interpolate(segmentDistances, segmentHeights, segmentCursor, car.posZ >> 8) << 8;
		segC = interpolate(segmentDistances, segmentHeights, segmentCursor, segA) << 8;

		Sprite.groundY = segB;

		if ((car.flags & 0x20000) == 0) {
			if(segmentCursor-1>=0) {
				// On the road, vertical speed follows the previous segment's slope over half the
				// car's speed.
				car.velocityY = interpolateSlope(segmentDistances, segmentHeights, segmentCursor-1, car.speed >> 1);
			}
			// Rising more than 1920 (7.5 in 8.8) above the road makes the car airborne.
			if (car.posY + car.velocityY > segB + 1920) {
				// leaves the road
				car.flags |= 0x20000;
				car.flags &= ~0x40000;
			} else {
				car.posY = segB;
				cameraY = segC + (cameraHeight << 8);
			}
		}

		// The fall grows with speed and gravity, and the camera follows upward movement by 3/4.
		car.velocityY -= 4 * (1 + car.speed) * Sprite.gravity / 100 >> 8;
		car.posY += car.velocityY;

		if (car.velocityY > 0) {
			cameraY += car.velocityY * 3 / 4;
		} else {
			// Downward movement is followed by 19 * gravity / 2000, which is 0.95 when gravity is
			// 100.
			cameraY += car.velocityY * 19 * Sprite.gravity / 2000;
		}

		// in the air: keep moving forward and keep the camera above the road
		if ((car.flags & 0x20000) != 0) {
			// An airborne car moves forward by 1.0 (8.8) per call.
			car.posZ += 256;

			if (cameraY < segC + (cameraHeight << 8)) {
				cameraY = segC + (cameraHeight << 8);
			}
		}

		// Within 15.0 of the road, bit 0x40000 is set; at or below the road the car is snapped to
		// it and its fall stops.
		if (car.posY - segB < 3840) {
			car.flags |= 0x40000;

			if (car.posY <= segB) {
				cameraY = segC + (cameraHeight << 8);
				car.posY = segB;
				car.velocityY = 0;
				if ((car.flags & 0x20000) != 0) {
					car.flags |= 0x4000;	// landed
				}
				car.flags &= ~0x20000;
			}
		}

		// scroll the skyline with the road curvature
		while (segA > curveDistances[curveCursor + 1]) {
			curveCursor++;
		}
		if (curveValues[curveCursor] > 0) {
			// The >> 20 floors, so curve 10, lastInput 0 and speed >> 8 of 100 give -240000 >> 20
			// = -1.
			roadShift += -curveValues[curveCursor] * ((240 + Sprite.lastInput) * (car.speed >> 8)) >> 20;
		} else {
			roadShift += curveValues[curveCursor] * ((Sprite.lastInput - 240) * (car.speed >> 8)) >> 20;
		}

		// One correction each way keeps roadShift in 0..127 for a change of less than 128.
		if (roadShift < 0) {
			roadShift += 128;
		}
		if(roadShift>=128) {
			roadShift-=128;
		}

		// The view angle is reset to 0 each update, and the car's lean is set to match.
		viewAngle = 0;
		car.lean = viewAngle;
	}

	/**
	 * After this, loadStage reallocates the row arrays because rowImage is null, and
	 * buildRoadImages must run again before drawing.
	 */
	public void releaseStage() {

		// arrays
		scratchBytes=null;
		sineTable=null;
		lineBuffer=null;
		segmentImages=null;
		paletteIndex=null;
		paletteA=null;
		paletteB=null;
		paletteWeights=null;
		paletteKind=null;
		curveValues=null;
		curveDistances=null;
		spriteTable=null;
		segmentDistances=null;
		segmentHeights=null;
		rowImage=null;
		rowX=null;
		rowDistance=null;

		// objects
		renderer=null;
		spriteData=null;
		tileData=null;
		stageSymbols=null;
		defOffsets=null;
		defIndices=null;
		markerPositions=null;
		markerKinds=null;
		stageCells=null;
		stageLimits=null;
		spriteInfo=null;
		spriteScale=null;
		spriteVisible=null;

		// primitives
		playState=
		camOffset=
		cameraPos=
		viewAngle=
		segmentCursor=
		visibleCount=
		curveCursor=
		trackOffset=
		cameraY=
		baseY=
		roadShift=
		horizonLevel=
		roadEdge=
		hitX=
		hitY=
		tileCount=
		loaded=
		rowCounter=
		markerCount=
		spriteCursor=
		0;
	}
}
